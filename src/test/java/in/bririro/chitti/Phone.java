/*
 * Plays the device around the app under Robolectric. It controls the screen lock through the
 * shadow KeyguardManager, builds launcher and link intents from the manifest, and drives an
 * ActivityController through lifecycle steps. After each step that can post work, it drains the
 * main looper so prompt and UI callbacks have run before the test asserts. It also answers the
 * current biometric prompt and walks the view tree to find or print what is on screen. A typical
 * order is start, then passPrompt; unlocked does both with the lock set.
 */
package in.bririro.chitti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device around the app: its screen lock, launcher, system prompt and screen. */
final class Phone {
    private Phone() {}

    /**
     * Sets what KeyguardManager reports as the device-secure state for the rest of the test, so
     * tests can add or remove a lock between launches.
     */
    static void setScreenLock(boolean secure) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setIsDeviceSecure(secure);
    }

    /**
     * Resolves the launcher entry declared for this package; link and start both take the activity
     * class from its component.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.bririro.chitti");
    }

    /** A link as another app sends it, resolved through the manifest. */
    static Intent link(String url) {
        // BROWSABLE is added as a browser adds it to a link it hands to another app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link is addressed explicitly to the launcher activity's class, because start needs a
        // component to know which activity to build.
        return intent.setClassName(RuntimeEnvironment.getApplication(), launcher().getComponent().getClassName());
    }

    /** Starts the activity that the intent names, as the system would, up to resumed. */
    static ActivityController<MainActivity> start(Intent intent) {
        try {
            // asSubclass makes a class that is not an Activity fail here rather than later inside
            // Robolectric.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The cast is unchecked, so the typed controller holds only while the intent names
            // MainActivity.
            @SuppressWarnings("unchecked") ActivityController<MainActivity> controller =
                    (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent);
            // setup runs create, start, postCreate and resume, and makes the activity visible; the
            // idle call that follows runs whatever those steps posted, such as opening the prompt.
            controller.setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** A phone with a screen lock, the app launched and unlocked through the prompt. */
    static ActivityController<MainActivity> unlocked() {
        setScreenLock(true);
        ActivityController<MainActivity> controller = start(launcher());
        passPrompt();
        return controller;
    }

    static void passPrompt() {
        // Draining first lets a prompt that is still queued open before it is answered, and
        // draining afterwards runs the success callback's posted work.
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    /** Leaves the app and comes back to it. */
    static void relaunch(ActivityController<MainActivity> controller) {
        returnTo(controller.pause().stop());
    }

    /** Brings a stopped activity back to the screen, up to where its prompt opens. */
    static void returnTo(ActivityController<MainActivity> controller) {
        // The prompt is left open on purpose; the caller chooses whether to pass it.
        controller.restart().start().resume();
        idle();
    }

    /**
     * Runs every task queued on the main looper up to now.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ShadowWebView web(Activity activity) { return shadowOf(find(activity, WebView.class)); }

    static String url(Activity activity) { return find(activity, WebView.class).getUrl(); }

    static boolean workspaceShown(Activity activity) { return find(activity, WebView.class).isShown(); }

    /** A request as the page engine hands it to the WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Lists the tree depth-first in pre-order, root first, so callers scan views in layout order.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }

    static <T extends View> T find(Activity activity, Class<T> type) {
        // Returns the first match in pre-order and fails the test when no view of that type
        // exists.
        for (View view : views(activity.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The shown button or text view whose text is the given string. */
    static TextView shown(Activity activity, int text) {
        String wanted = activity.getString(text);
        for (View view : views(activity.getWindow().getDecorView())) {
            // isShown also needs every ancestor to be visible; buttons match too, since Button
            // extends TextView. Returns null when nothing matches, which tests use to assert a
            // message is gone.
            if (view.isShown() && view instanceof TextView label && wanted.contentEquals(label.getText())) return label;
        }
        return null;
    }

    /**
     * A null from shown passes through the cast as null; a matching plain TextView throws
     * ClassCastException.
     */
    static Button button(Activity activity, int text) { return (Button) shown(activity, text); }

    static String screen(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.isShown() && view instanceof TextView label) {
                // For example, an enabled button labelled Unlock prints as "[Unlock]", and a
                // disabled label "Wait" prints as "Wait (disabled)".
                out.add((view instanceof Button ? "[" + label.getText() + "]" : label.getText().toString())
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        }
        return String.join("\n", out);
    }
}
