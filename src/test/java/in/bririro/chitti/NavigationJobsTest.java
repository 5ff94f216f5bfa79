/*
 * Checks how MainActivity's WebView clients treat links, popup windows, page errors, permission
 * requests, the toolbar and the back button. Each test gets an unlocked activity from Phone and
 * calls the client callbacks directly. The requests come from Phone.request, whose two flags the
 * assertions treat as main frame and user gesture. Results are read from started intents, the
 * WebView shadow's reload, load and goBack records, and which strings are shown.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
    /**
     * A page on the app host and a page on another https host.
     */
    private static final String BOARD = "https://chitti.example/chitti/board/7";
    private static final String OTHER = "https://other.example/page";

    /**
     * Pops the next started activity and requires a VIEW intent for exactly url.
     */
    private static void assertOpened(ShadowActivity activity, String url) {
        Intent opened = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    /**
     * Finds a toolbar button by its content description, so the buttons are located through their
     * labels.
     */
    private static ImageButton toolbar(MainActivity activity, int label) {
        for (View view : Phone.views(activity.getWindow().getDecorView())) {
            if (activity.getString(label).equals(String.valueOf(view.getContentDescription()))) return (ImageButton) view;
        }
        throw new AssertionError("no toolbar button");
    }

    /**
     * Wraps the transport in a main-looper message, the form in which onCreateWindow receives it.
     */
    private static Message windowMessage(WebView.WebViewTransport transport) {
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    }

    @Test public void linksStayInsideOpenOutsideOnlyOnAGestureOrAreBlocked() {
        MainActivity activity = Phone.unlocked().get();
        ShadowActivity started = shadowOf(activity);
        WebView view = Phone.find(activity, WebView.class);
        WebViewClient client = Phone.web(activity).getWebViewClient();

        // false means not overridden: an app link in the main frame stays in the WebView even
        // without a gesture.
        assertFalse(client.shouldOverrideUrlLoading(view, Phone.request(BOARD, true, false)));
        // https, upi, tel and mailto links open outside only when both flags hold; without the
        // gesture, or outside the main frame, they are swallowed and nothing opens.
        for (String external : new String[]{OTHER, "upi://pay?pa=shop@bank", "tel:+911234", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, Phone.request(external, true, true)));
            assertOpened(started, external);
        }
        assertNull(started.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, Phone.request(OTHER, true, false)));
        assertTrue(client.shouldOverrideUrlLoading(view, Phone.request(OTHER, false, true)));
        // javascript, intent and plain http links are swallowed whatever the flags.
        for (String blocked : new String[]{"javascript:alert(1)", "intent://x#Intent;end", "http://chitti.example/chitti/"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, Phone.request(blocked, true, true)));
        }
        assertNull(started.getNextStartedActivity());

        // onPageStarted stops a load that reaches an outside URL; a subclass records the
        // stopLoading call.
        boolean[] stopped = {false};
        WebView engine = new WebView(activity) {
            @Override public void stopLoading() { stopped[0] = true; }
        };
        client.onPageStarted(engine, BOARD, null);
        assertFalse(stopped[0]);
        client.onPageStarted(engine, OTHER, null);
        assertTrue(stopped[0]);

        // Camera capture is denied even for the app's own origin, and grant throws so that any
        // grant fails the test.
        boolean[] denied = {false};
        Phone.web(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(BOARD); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test public void windowOpenHandsOverAThrowawayViewOnlyForAGestureWhileUnlocked() {
        ActivityController<MainActivity> controller = Phone.unlocked();
        MainActivity activity = controller.get();
        WebView view = Phone.find(activity, WebView.class);
        WebChromeClient chrome = Phone.web(activity).getWebChromeClient();
        WebView.WebViewTransport transport = view.new WebViewTransport();

        // No window is made without a gesture. With one, a throwaway WebView is put into the
        // transport, whose client sends app links to the main view and destroys itself.
        assertFalse(chrome.onCreateWindow(view, false, false, windowMessage(transport)));
        assertTrue(chrome.onCreateWindow(view, false, true, windowMessage(transport)));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Phone.request(BOARD, true, true));
        assertEquals(BOARD, Phone.web(activity).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        assertTrue(chrome.onCreateWindow(view, false, true, windowMessage(transport)));
        WebView second = transport.getWebView();
        // An outside link from the popup opens in the browser instead.
        shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, Phone.request(OTHER, true, true));
        assertOpened(shadowOf(activity), OTHER);

        // Once stopped, the activity refuses new windows even with a gesture.
        controller.pause();
        controller.stop();
        assertFalse(chrome.onCreateWindow(view, false, true, windowMessage(view.new WebViewTransport())));
    }

    @Test public void toolbarRefreshesOpensInBrowserAndTheLockPanelCloses() {
        MainActivity activity = Phone.unlocked().get();
        ShadowWebView web = Phone.web(activity);
        WebView view = Phone.find(activity, WebView.class);
        toolbar(activity, R.string.refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        toolbar(activity, R.string.open_browser).performClick();
        assertOpened(shadowOf(activity), NavigationPolicy.START);

        // Away from the app, refresh loads START instead of reloading, so the reload count stays
        // 1, and open_browser still opens START rather than the current page.
        view.loadUrl(OTHER);
        toolbar(activity, R.string.refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(NavigationPolicy.START, web.getLastLoadedUrl());
        view.loadUrl(OTHER);
        toolbar(activity, R.string.open_browser).performClick();
        assertOpened(shadowOf(activity), NavigationPolicy.START);

        // A new launch shows the lock panel; close_app moves the task back without finishing the
        // activity.
        MainActivity locked = Phone.start(Phone.launcher()).get();
        Phone.button(locked, R.string.close_app).performClick();
        assertTrue(shadowOf(locked).isTaskMovedToBack());
        assertFalse(locked.isFinishing());
    }

    @Test public void mainFrameFailuresShowTheRetryPanel() {
        MainActivity activity = Phone.unlocked().get();
        WebView view = Phone.find(activity, WebView.class);
        WebViewClient client = Phone.web(activity).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        // A failed image request outside the main frame leaves the connection panel hidden.
        client.onPageFinished(view, NavigationPolicy.START);
        client.onReceivedError(view, Phone.request(BOARD + "/logo.png", false, false), error);
        assertNull(Phone.shown(activity, R.string.connection_title));

        // A main-frame error shows the panel, and finishing the failed page does not clear it.
        client.onReceivedError(view, Phone.request(BOARD, true, false), error);
        assertNotNull(Phone.shown(activity, R.string.connection_title));
        client.onPageFinished(view, BOARD);
        assertNotNull(Phone.button(activity, R.string.retry));

        // The view is given other content first, so the last loaded URL after retry proves that
        // retry loads the failed URL.
        view.loadDataWithBaseURL(BOARD, "", "text/html", null, BOARD);
        Phone.button(activity, R.string.retry).performClick();
        assertEquals(BOARD, Phone.web(activity).getLastLoadedUrl());
        // A clean start and finish of the page clears the panel.
        client.onPageStarted(view, BOARD, null);
        client.onPageFinished(view, BOARD);
        assertNull(Phone.shown(activity, R.string.opening));

        // An HTTP 503 on the main frame also brings back the retry panel.
        client.onReceivedHttpError(view, Phone.request(BOARD, true, false),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertNotNull(Phone.button(activity, R.string.retry));
        client.onPageStarted(view, BOARD, null);
        client.onPageFinished(view, BOARD);

        boolean[] answer = new boolean[2];
        // SSL errors are always cancelled, never proceeded, and show the connection panel; the
        // error object is null, so the app must not need it.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() { answer[0] = true; }
            @Override public void cancel() { answer[1] = true; }
        }, (SslError) null);
        assertFalse(answer[0]);
        assertTrue(answer[1]);
        assertNotNull(Phone.shown(activity, R.string.connection_title));
    }

    @Test public void backAsksThePageThenHistoryThenLeaves() {
        // On the lock panel, back leaves the app without asking the page.
        MainActivity locked = Phone.start(Phone.launcher()).get();
        locked.onBackPressed();
        assertTrue(shadowOf(locked).isTaskMovedToBack());
        assertNull(Phone.web(locked).getLastEvaluatedJavascript());

        MainActivity activity = Phone.unlocked().get();
        ShadowWebView web = Phone.web(activity);
        // Unlocked, back first asks the page through chittiAndroidBack. "true" means the page
        // handled it. Otherwise the WebView goes back if it has history, or the task moves back
        // when it has none.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("chittiAndroidBack"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
