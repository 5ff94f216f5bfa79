/*
 * Drives MainActivity's web bridges under Robolectric. File uploads go through the chrome client's
 * file chooser. Export downloads are fetched over HTTPS with the page's cookies and written to a
 * document the user picks. Blob exports are read back by page script through the ChittiExports
 * interface, and contact picks are answered through ChittiContacts. Each test unlocks the app
 * through Phone and plays the system side: picker results, a content provider and a local HTTPS
 * server. It then waits on the main looper with await until toasts, dialogs or evaluated scripts
 * appear. Some tests stop the activity mid-flow to check that results are held until the user
 * returns and passes the lock prompt.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Base of the export path that the local portal serves; every download in these tests is
     * requested under it.
     */
    private static final String EXPORTS = "https://chitti.example/chitti/exports/";
    private static final String CSV = "id,name\n1,Asha\n";
    /**
     * Two distinct 32-character request ids; the contact test derives more ids from REQUEST by
     * replacing its last character.
     */
    private static final String REQUEST = "0123456789abcdef0123456789abcdef";
    private static final String OTHER_REQUEST = "fedcba9876543210fedcba9876543210";

    /**
     * Checks the condition, then drains the main looper and sleeps 10 ms, so that work posted from
     * background threads gets to run; after 15 seconds without success the test fails with "timed
     * out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Phone.idle();
        }
    }

    private static String toast(int text) { return RuntimeEnvironment.getApplication().getString(text); }

    /** Runs the action, waits for the toast it shows and checks that it says the given text. */
    private static void awaitToast(int text, Runnable action) throws InterruptedException {
        // The count is taken before the action, so a toast already shown with the same text cannot
        // satisfy the wait.
        int before = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > before);
        assertEquals(toast(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only the mode and the accept types carry data here; the other members return neutral values
     * because the app is not expected to need them.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean multiple, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Answers the save dialog with a document and returns what the app writes to it. */
    private static ByteArrayOutputStream saveTo(Activity activity, IntentForResult dialog) throws InterruptedException {
        // Putting the request code into the URI gives each dialog its own target, and the shadow
        // resolver captures every byte written to it.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + dialog.requestCode);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // The download_saved toast marks the end of the write, so written holds the whole file
        // once the wait returns.
        awaitToast(R.string.download_saved,
                () -> shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(document)));
        return written;
    }

    private static HttpsServer portal(List<String> cookies) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("portal.keystore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/chitti/exports/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            // The prefix "/chitti/exports/" is 16 characters long, so substring(16) leaves only
            // the requested file name.
            String name = exchange.getRequestURI().getPath().substring(16);
            // "big" yields one byte over MAX_EXPORT_BYTES; every other name yields the CSV.
            byte[] body = switch (name) {
                case "big" -> new byte[NavigationPolicy.MAX_EXPORT_BYTES + 1];
                default -> CSV.getBytes(StandardCharsets.UTF_8);
            };
            if (name.equals("moved")) exchange.getResponseHeaders().add("Location", EXPORTS + "report.csv");
            // "missing" answers 404 and "moved" answers 302 pointing back at report.csv; the test
            // expects both to be refused rather than followed.
            int status = switch (name) { case "missing" -> 404; case "moved" -> 302; default -> 200; };
            // A length of 0 makes the server send "big" chunked, with no Content-Length, so its
            // size only shows while the body is read.
            exchange.sendResponseHeaders(status, name.equals("big") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    @Test public void uploadHandsPickedDocumentsToThePage() throws Exception {
        ActivityController<MainActivity> controller = Phone.unlocked();
        MainActivity activity = controller.get();
        WebView view = Phone.find(activity, WebView.class);
        WebChromeClient chrome = Phone.web(activity).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;

        // Of the accepted types only .png survives as image/png, and application/pdf is dropped,
        // as the policy test also shows.
        assertTrue(chrome.onShowFileChooser(view, page, chooser(true, ".png", "application/pdf")));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"image/png"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri[] docs = new Uri[5];
        for (int i = 0; i < docs.length; i++) docs[i] = Uri.parse("content://docs/document/" + i);
        ClipData clip = ClipData.newRawUri("", docs[0]);
        for (Uri uri : new Uri[]{docs[1], Uri.parse("file:///sdcard/x.png"), docs[1], docs[2], docs[3]}) {
            clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent().setData(docs[0]);
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{docs[0], docs[1], docs[2]}, answers.get(0));

        // A single-file chooser with no accept types; cancelling it answers the page with null.
        chrome.onShowFileChooser(view, page, chooser(false));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // ".pdf" maps to no allowed type, so the page gets null at once, no picker starts and the
        // upload_unavailable toast is shown.
        chrome.onShowFileChooser(view, page, chooser(false, ".pdf"));
        assertNull(answers.get(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(toast(R.string.upload_unavailable), ShadowToast.getTextOfLatestToast());

        chrome.onShowFileChooser(view, page, chooser(false, "image/jpeg"));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker result arrives while the activity is stopped. The answer is held through the
        // return and reaches the page only after the lock prompt passes.
        controller.pause().stop();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(docs[4]));
        assertEquals(3, answers.size());
        Phone.returnTo(controller);
        assertEquals(3, answers.size());
        Phone.passPrompt();
        assertArrayEquals(new Uri[]{docs[4]}, answers.get(3));
    }

    @Test public void exportDownloadIsFetchedWithTheSessionAndSavedToThePickedDocument() throws Exception {
        List<String> cookies = new ArrayList<>();
        HttpsServer server = portal(cookies);
        try {
            MainActivity activity = Phone.unlocked().get();
            // The portal records the cookies it receives, which proves that the app sent the
            // WebView session with the export request.
            CookieManager.getInstance().setCookie(EXPORTS, "session=s1");
            DownloadListener download = Phone.web(activity).getDownloadListener();
            // The title comes from the quoted Content-Disposition name and keeps its space, while
            // the MIME type loses its charset parameter.
            download.onDownloadStart(EXPORTS + "report.csv", "Chitti", "attachment; filename=\"q3 report.csv\"",
                    "text/csv; charset=utf-8", CSV.length());
            // The save dialog opens only after the fetch, which by then has recorded the cookie
            // checked just below.
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(List.of("session=s1"), cookies);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
            assertEquals("text/csv", dialog.intent.getType());
            assertEquals("q3 report.csv", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));

            // A second download while the first dialog is still pending is refused with
            // download_busy, and the first save still completes.
            awaitToast(R.string.download_busy, () -> download.onDownloadStart(EXPORTS + "report.csv", "Chitti", "", "text/csv", 0));
            assertEquals(CSV, saveTo(activity, dialog).toString(StandardCharsets.UTF_8));

            // A declared length one byte over the limit ends in download_too_large.
            awaitToast(R.string.download_too_large, () -> download.onDownloadStart(EXPORTS + "report.csv", "Chitti", "",
                    "text/csv", NavigationPolicy.MAX_EXPORT_BYTES + 1L));
            // Oversized, missing and redirected exports each end in download_failed, and none of
            // them opens a save dialog.
            for (String refused : new String[]{"big", "missing", "moved"}) {
                awaitToast(R.string.download_failed, () -> download.onDownloadStart(EXPORTS + refused, "Chitti", "", "text/csv", 0));
            }
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Captures the id that the injected script passes to ChittiExports.complete: 36 characters of
     * hex digits and dashes.
     */
    private static final Pattern BLOB_REQUEST = Pattern.compile("ChittiExports\\.complete\\(\"([0-9a-f-]{36})\"");

    /** Starts the download of an app blob and returns the request id of the script that reads it. */
    private static String startBlob(ShadowWebView web, int blob) {
        // The blob URL is on the app's own origin, and the evaluated script must fetch exactly
        // that URL as a JSON-quoted string.
        String url = "blob:https://chitti.example/" + blob;
        web.getDownloadListener().onDownloadStart(url, "Chitti", "", "text/csv", 0);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch(" + JSONObject.quote(url) + ")"));
        Matcher matcher = BLOB_REQUEST.matcher(script);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test public void blobExportIsReadByThePageAndSavedOnlyForTheCurrentRequest() throws Exception {
        MainActivity activity = Phone.unlocked().get();
        ShadowWebView web = Phone.web(activity);
        MainActivity.ExportReceiver exports = (MainActivity.ExportReceiver) web.getJavascriptInterface("ChittiExports");
        String data = Base64.getEncoder().encodeToString("a,b\n".getBytes(StandardCharsets.UTF_8));

        // A blob from another origin evaluates no script at all.
        web.getDownloadListener().onDownloadStart("blob:https://other.example/1", "Chitti", "", "text/csv", 0);
        assertNull(web.getLastEvaluatedJavascript());

        String saved = startBlob(web, 0);
        // A complete call with an unknown id is ignored; the matching id opens a dialog named
        // chitti-export.csv, because the blob download supplies no file name.
        exports.complete("not-the-request", data);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        exports.complete(saved, data);
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("chitti-export.csv", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("a,b\n", saveTo(activity, dialog).toString(StandardCharsets.UTF_8));

        String failed = startBlob(web, 1);
        // After failed is reported the request is over, so a later complete call for the same id
        // opens nothing.
        awaitToast(R.string.download_failed, () -> exports.failed(failed));
        exports.complete(failed, data);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String late = startBlob(web, 2);
        // Advancing the main looper 61 seconds lets the pending request time out with
        // download_failed, and its late completion is ignored.
        awaitToast(R.string.download_failed, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)));
        exports.complete(late, data);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String large = startBlob(web, 3);
        // The decoded payload is one byte over the limit, so the app answers download_too_large
        // and opens no dialog.
        String tooLarge = Base64.getEncoder().encodeToString(new byte[NavigationPolicy.MAX_EXPORT_BYTES + 1]);
        awaitToast(R.string.download_too_large, () -> exports.complete(large, tooLarge));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void contactPickReturnsTheChosenNameAndNumber() throws Exception {
        Activity plain = Phone.unlocked().get();
        // No installed activity answers the pick intent yet, so the bridge reports that contacts
        // are unavailable.
        assertFalse(((NativeContactPicker) Phone.web(plain).getJavascriptInterface("ChittiContacts")).available());

        // Registers a phone-picker activity and a contacts provider. Item 42 returns a padded name
        // and a number, and any other item returns a blank number. queried logs each item that is
        // read.
        ComponentName app = new ComponentName("com.android.contacts", "com.android.contacts.PhonePicker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        List<String> queried = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                queried.add(uri.getLastPathSegment());
                MatrixCursor rows = new MatrixCursor(columns);
                rows.addRow(uri.getLastPathSegment().equals("42")
                        ? new Object[]{" Asha Rao ", "+91 98450 12345"} : new Object[]{"Ravi", " "});
                return rows;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });

        ActivityController<MainActivity> controller = Phone.unlocked();
        MainActivity activity = controller.get();
        ShadowWebView web = Phone.web(activity);
        NativeContactPicker contacts = (NativeContactPicker) web.getJavascriptInterface("ChittiContacts");
        assertTrue(contacts.available());
        // This id uses upper-case hex and is dropped silently: no picker starts and no script
        // runs.
        contacts.pick("0123456789ABCDEF0123456789ABCDEF");
        Phone.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(web.getLastEvaluatedJavascript());

        // The expected contact is the trimmed name and number as JSON, quoted again as a
        // JavaScript string argument.
        String asha = JSONObject.quote(new JSONObject().put("name", "Asha Rao").put("mobile", "+91 98450 12345").toString());
        // Each row holds a result code, a returned URI, and the two arguments expected after the
        // id. Media URIs and item 43, whose number is blank, are both unreadable.
        Object[][] answers = {
            {Activity.RESULT_OK, "content://com.android.contacts/data/42", asha + ",\"\""},
            {Activity.RESULT_CANCELED, null, "\"\",\"cancelled\""},
            {Activity.RESULT_OK, "content://media/external/images/42", "\"\",\"unreadable\""},
            {Activity.RESULT_OK, "content://com.android.contacts/data/43", "\"\",\"unreadable\""},
        };
        for (int i = 0; i < answers.length; i++) {
            Object[] answer = answers[i];
            // Replaces the last character of REQUEST with the row index, so each pick has its own
            // id.
            String id = REQUEST.substring(0, 31) + i;
            contacts.pick(id);
            Phone.idle();
            IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.intent.getType());
            // While the first picker is open, another pick is answered busy at once under its own
            // id.
            if (i == 0) {
                contacts.pick(OTHER_REQUEST);
                Phone.idle();
                assertEquals("window.chittiAndroidContactResult?.(\"" + OTHER_REQUEST + "\",\"\",\"busy\")",
                        web.getLastEvaluatedJavascript());
            }
            Intent data = answer[1] == null ? null : new Intent().setData(Uri.parse((String) answer[1]));
            shadowOf(activity).receiveResult(picker.intent, (int) answer[0], data);
            String expected = "window.chittiAndroidContactResult?.(\"" + id + "\"," + answer[2] + ")";
            await(() -> expected.equals(web.getLastEvaluatedJavascript()));
        }

        contacts.pick(REQUEST);
        Phone.idle();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/42")));
        // The third query is a second read of item 42, after items 42 and 43; the media URI is
        // never queried. The page still shows the earlier unreadable answer, so the stopped
        // activity held its result until the prompt passed.
        await(() -> queried.size() == 3);
        for (int i = 0; i < 20; i++, Thread.sleep(10)) Phone.idle();
        assertTrue(web.getLastEvaluatedJavascript().endsWith("\"unreadable\")"));
        Phone.returnTo(controller);
        Phone.passPrompt();
        assertEquals("window.chittiAndroidContactResult?.(\"" + REQUEST + "\"," + asha + ",\"\")",
                web.getLastEvaluatedJavascript());
    }
}
