/*
 * Lets the hosted page ask for one device contact through a JavaScript bridge and returns only the
 * chosen name and mobile number. pick() validates the page's request id and starts the system
 * picker on the UI thread. onResult() checks the returned URI and reads it on the io executor,
 * then hops back to the UI thread to finish(). finish() stores the outcome and deliver() sends it
 * once canDeliver() holds. A result held back while the app is locked or the page is away can be
 * sent later by calling deliver() again; resetPage() drops it.
 */
package in.bririro.chitti;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** One-shot device-contact picker: returns only the user-selected contact. */
public final class NativeContactPicker {
    static final int REQUEST = 104;
    private final Activity activity;
    private final WebView webView;
    private final BooleanSupplier unlocked;
    private final Executor io;
    private final boolean supported;
    private String requestId;
    private boolean pickerOpen;
    private String result;
    private String error;

    NativeContactPicker(Activity activity, WebView webView, BooleanSupplier unlocked, Executor io) {
        this.activity = activity;
        this.webView = webView;
        this.unlocked = unlocked;
        this.io = io;
        // Support is probed once at construction; available() and pick() rely on this cached
        // value.
        supported = pickIntent().resolveActivity(activity.getPackageManager()) != null;
    }

    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    }

    @JavascriptInterface
    public boolean available() { return supported; }

    @JavascriptInterface
    public void pick(String id) {
        // Only 32 lowercase hex characters are accepted; anything else is ignored silently with no
        // reply to the page.
        if (id == null || !id.matches("[a-f0-9]{32}")) return;
        activity.runOnUiThread(() -> {
            if (!canDeliver()) return;
            if (!supported) send(id, "", "unavailable");
            else if (pickerOpen || requestId != null) send(id, "", "busy");
            else {
                // Only one request may be active at a time: a second pick while requestId is set,
                // even if the picker has closed but delivery is pending, gets "busy".
                requestId = id; pickerOpen = true;
                try { activity.startActivityForResult(pickIntent(), REQUEST); }
                catch (ActivityNotFoundException | SecurityException e) {
                    pickerOpen = false; finish(id, "", "unavailable");
                }
            }
        });
    }

    /**
     * @param data Intent that provides one content:URI without granting wholesale
     *             read access to the external contacts provider.
     */
    void onResult(int resultCode, Intent data) {
        // A result that does not match an open picker, or that arrives for a dying activity, is
        // dropped, and requestId stays set.
        if (!pickerOpen || activity.isFinishing() || activity.isDestroyed()) return;
        pickerOpen = false;
        String id = requestId;
        if (id == null) return;
        if (resultCode != Activity.RESULT_OK) { finish(id, "", "cancelled"); return; }
        Uri uri = data == null ? null : data.getData();
        // Only a contacts-provider content URI with a numeric row id is read; anything else
        // becomes "unreadable".
        if (uri == null || !NavigationPolicy.isContactItem(uri.getScheme(),
                uri.getAuthority(), uri.getLastPathSegment())) {
            finish(id, "", "unreadable");
            return;
        }
        // The provider query runs off the UI thread; a contact without a non-blank number is
        // reported as "unreadable".
        io.execute(() -> {
            String json = "";
            String failed = "unreadable";
            try (Cursor cr = activity.getContentResolver().query(
                    uri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                if (cr != null && cr.moveToFirst()) {
                    String mobile = bounded(cr.getString(1));
                    if (!mobile.isEmpty()) {
                        json = new JSONObject().put("name", bounded(cr.getString(0)))
                                .put("mobile", mobile).toString();
                        failed = "";
                    }
                }
            } catch (Exception e) {
                // the outcome keeps whatever was read before the failure
            }
            String selected = json;
            String failure = failed;
            activity.runOnUiThread(() -> finish(id, selected, failure));
        });
    }

    private static String bounded(String value) {
        String s = value == null ? "" : value.trim();
        return s.substring(0, Math.min(200, s.length()));
    }

    private void finish(String id, String json, String failed) {
        // A stale completion for an id that was reset or replaced is discarded.
        if (!id.equals(requestId)) return;
        result = json; error = failed; deliver();
    }

    /** Sends a finished selection once the page can receive it. */
    void deliver() {
        // The request state is cleared before sending, so each outcome is delivered at most once.
        if (requestId == null || result == null || !canDeliver()) return;
        String id = requestId, json = result, failed = error;
        resetPage(); send(id, json, failed);
    }

    void resetPage() { requestId = null; result = null; error = null; }

    private boolean canDeliver() {
        // Delivery needs a live activity, an unlocked app, a visible WebView and an internal page
        // URL.
        return !activity.isFinishing() && !activity.isDestroyed()
                && unlocked.getAsBoolean() && webView.isShown()
                && NavigationPolicy.isInternal(webView.getUrl());
    }

    private void send(String id, String json, String failed) {
        if (!canDeliver()) return;
        // Every argument is JSON-quoted, and the optional call does nothing if the page defines no
        // handler.
        webView.evaluateJavascript("window.chittiAndroidContactResult?.("
                + JSONObject.quote(id) + "," + JSONObject.quote(json) + ","
                + JSONObject.quote(failed) + ")", null);
    }
}
