/*
 * Hosts a locked WebView workspace for the app's portal pages and bridges it to native file,
 * download, contact and device-lock features. onCreate builds the views and configures the WebView
 * but loads nothing; content is loaded or restored only in revealWorkspace, once appLock reports
 * unlocked after a phone-lock prompt or a cookie-clearing sign-in on devices without a lock. Every
 * pause hides the workspace behind the lock panel, and onResume decides whether to reveal it or
 * prompt again. Uploads, exports and contact results that arrive while locked are held in fields
 * and released by revealWorkspace. All WebView, view and field access happens on the main thread;
 * the io executor does network and file work and posts results back.
 */
package in.bririro.chitti;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult also handles
     * NativeContactPicker.REQUEST.
     */
    private static final int PICK_UPLOAD = 101;
    private static final int SAVE_EXPORT = 102;
    private static final int CONFIRM_LOCK = 103;

    /**
     * Holds one export between fetching its bytes and writing them to the document the user picks;
     * the array is kept by reference, not copied.
     */
    private static final class ExportFile {
        final byte[] bytes;
        final String mime;
        final String name;

        ExportFile(byte[] bytes, String mime, String name) {
            this.bytes = bytes;
            this.mime = mime;
            this.name = name;
        }
    }

    /**
     * Registered as ChittiExports and called by the script that download injects for blob URLs.
     * JavascriptInterface methods run on a WebView background thread, so each call hops to the UI
     * thread before touching fields.
     */
    public final class ExportReceiver {
        @JavascriptInterface
        public void complete(String id, String encoded) {
            runOnUiThread(() -> {
                // Only the id of the blob request still outstanding is accepted, and only while an
                // internal page is shown. A late reply after a timeout or navigation has already
                // cleared blobRequest and is dropped.
                if (id == null || !id.equals(blobRequest) || !NavigationPolicy.isInternal(webView.getUrl())) {
                    return;
                }
                blobRequest = null;
                // Base64 length of the 5 MiB export limit
                if (encoded == null || encoded.length() > 6_990_508) {
                    toast(R.string.download_too_large);
                    return;
                }
                try {
                    byte[] bytes = Base64.getDecoder().decode(encoded);
                    // The length cap alone allows one extra byte: 5,242,880 bytes encode to
                    // 1,747,627 four-character groups, or 6,990,508 characters, but that many
                    // unpadded characters decode to 5,242,881 bytes, which this check rejects.
                    if (bytes.length > NavigationPolicy.MAX_EXPORT_BYTES) {
                        toast(R.string.download_too_large);
                        return;
                    }
                    // Blob URLs carry no file name, so fileName gets null and builds one from the
                    // MIME type recorded when the request started.
                    save(new ExportFile(bytes, pendingBlobMime,
                        NavigationPolicy.fileName(null, pendingBlobMime)));
                } catch (IllegalArgumentException ignored) {
                    toast(R.string.download_failed);
                }
            });
        }

        /**
         * Called by the injected script when fetch, the size check or FileReader fails. The id
         * must still match so a stale failure cannot cancel a newer request.
         */
        @JavascriptInterface
        public void failed(String id) {
            runOnUiThread(() -> {
                if (id == null || !id.equals(blobRequest)) return;
                blobRequest = null;
                toast(R.string.download_failed);
            });
        }
    }

    /**
     * Registered as ChittiDevice so page script can check whether the session is protected by a
     * phone lock.
     */
    public final class DeviceStatus {
        @JavascriptInterface
        public boolean isPhoneLockReady() {
            // Runs on the bridge thread; secureDevice is volatile so this read sees the value last
            // written on the UI thread.
            return secureDevice && appLock.isUnlocked();
        }
    }

    private final AppLockState appLock = new AppLockState();
    private LinearLayout contentRoot;
    private WebView webView;
    private ProgressBar progress;
    private LinearLayout statePanel;
    private TextView stateTitle;
    private TextView stateDetail;
    private Button retry;
    private LinearLayout lockPanel;
    private TextView lockDetail;
    private Button unlockButton;
    /**
     * Pending WebView file-chooser callback. It must always receive exactly one onReceiveValue
     * call, even null, or the page's chooser stays stuck.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * Picked URIs held until the app is unlocked; uploadResultReady tells an empty selection,
     * which is null, apart from no result yet.
     */
    private Uri[] pendingUpload;
    private boolean uploadResultReady;
    private NativeContactPicker contacts;
    /**
     * UUID of the blob export in flight, or null. download, the ExportReceiver methods and the
     * 60-second timeout all compare against it, and page loads clear it.
     */
    private String blobRequest;
    private String pendingBlobMime = "application/octet-stream";
    /**
     * Export waiting for the SAVE_EXPORT result; non-null also blocks a second download from
     * starting.
     */
    private ExportFile exportFile;
    /**
     * Set by showState so onPageFinished does not hide the error panel after a failed main-frame
     * load.
     */
    private boolean mainFailed;
    /**
     * False until revealWorkspace first loads or restores content; continueWithoutPhoneLock resets
     * it to force a fresh load.
     */
    private boolean contentStarted;
    private Bundle pendingWebState;
    private String pendingLink;
    /**
     * appLock attempt id waiting on the CONFIRM_LOCK activity result, or -1 when no credential
     * screen is open.
     */
    private long credentialPrompt = -1;
    private CancellationSignal biometricCancellation;
    /**
     * Whether onResume should open the unlock prompt by itself; cleared when a prompt starts and
     * re-armed on onStop unless a prompt is active.
     */
    private boolean autoUnlock = true;
    private volatile boolean secureDevice;
    /**
     * Set after the user signs in without a device lock, so returning to the app keeps that
     * session instead of showing the lock panel again.
     */
    private boolean passwordVisit;
    /**
     * Export finished while locked; save parks it here and revealWorkspace retries it after
     * unlock.
     */
    private ExportFile deferredExport;
    private boolean downloading;
    /**
     * Single thread, so downloads and document writes run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Content loading is postponed: the saved state and incoming link are only stored here and
     * consumed by revealWorkspace after unlock.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording and blanks the task preview in
        // recents.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // API 30 and later use setDecorFitsSystemWindows; older versions use the deprecated layout
        // flags to draw behind the bars. Either way contentRoot pads itself from the insets.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // createLayout must run first because configureWebView uses the webView, progress bar and
        // panels it creates.
        createLayout();
        configureWebView();
        // On API 33 and later back gestures come through this dispatcher; older versions reach
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        pendingWebState = savedInstanceState;
        pendingLink = getIntent().getDataString();
    }

    private void createLayout() {
        contentRoot = new LinearLayout(this);
        contentRoot.setOrientation(LinearLayout.VERTICAL);
        contentRoot.setBackgroundColor(Color.rgb(245, 248, 250));
        // Pads by the system bars and, on API 30 and later, the keyboard, so the page resizes
        // above the IME. Returning the insets unconsumed leaves them for other views.
        contentRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), 0, dp(6), 0);
        bar.setBackgroundColor(Color.WHITE);
        TextView brand = new TextView(this);
        brand.setText(R.string.app_name);
        brand.setTextSize(20);
        brand.setTextColor(Color.rgb(18, 40, 63));
        brand.setTypeface(null, android.graphics.Typeface.BOLD);
        bar.addView(brand, new LinearLayout.LayoutParams(0, dp(52), 1));
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton refresh = icon(android.R.drawable.ic_popup_sync, R.string.refresh);
        // Reload only an internal page; anything else is replaced by the default start page
        // through loadTrusted(null).
        refresh.setOnClickListener(view -> {
            if (NavigationPolicy.isInternal(webView.getUrl())) webView.reload();
            else loadTrusted(null);
        });
        bar.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageButton browser = icon(android.R.drawable.ic_menu_view, R.string.open_browser);
        // Opens the current internal page in a browser, or the start page when the WebView is on
        // anything else.
        browser.setOnClickListener(view -> openExternal(Uri.parse(
            NavigationPolicy.isInternal(webView.getUrl()) ? webView.getUrl()
                : NavigationPolicy.START)));
        bar.addView(browser, new LinearLayout.LayoutParams(dp(48), dp(48)));
        contentRoot.addView(bar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(22, 121, 107)));
        contentRoot.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        FrameLayout content = new FrameLayout(this);
        webView = new WebView(this);
        content.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        statePanel = new LinearLayout(this);
        statePanel.setOrientation(LinearLayout.VERTICAL);
        statePanel.setGravity(Gravity.CENTER);
        statePanel.setPadding(dp(30), dp(30), dp(30), dp(30));
        statePanel.setBackgroundColor(Color.rgb(245, 248, 250));
        TextView mark = new TextView(this);
        mark.setText("c.");
        mark.setTextSize(52);
        mark.setTextColor(Color.rgb(22, 121, 107));
        mark.setTypeface(null, android.graphics.Typeface.BOLD);
        statePanel.addView(mark);
        stateTitle = new TextView(this);
        stateTitle.setTextSize(23);
        stateTitle.setGravity(Gravity.CENTER);
        stateTitle.setTextColor(Color.rgb(18, 40, 63));
        stateTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        statePanel.addView(stateTitle);
        stateDetail = new TextView(this);
        stateDetail.setTextSize(15);
        stateDetail.setGravity(Gravity.CENTER);
        stateDetail.setTextColor(Color.rgb(88, 108, 124));
        stateDetail.setPadding(0, dp(12), 0, dp(22));
        statePanel.addView(stateDetail);
        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(22, 121, 107));
        shape.setCornerRadius(dp(12));
        retry.setBackground(shape);
        // Retries the current URL when it is internal, otherwise the start page.
        retry.setOnClickListener(view -> loadTrusted(
            NavigationPolicy.isInternal(webView.getUrl()) ? webView.getUrl() : null));
        statePanel.addView(retry, new LinearLayout.LayoutParams(dp(170), dp(48)));
        content.addView(statePanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        contentRoot.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        FrameLayout screen = new FrameLayout(this);
        screen.addView(contentRoot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The lock panel sits above contentRoot in the same FrameLayout; being clickable stops
        // touches from reaching the hidden WebView below.
        lockPanel = new LinearLayout(this);
        lockPanel.setOrientation(LinearLayout.VERTICAL);
        lockPanel.setGravity(Gravity.CENTER);
        lockPanel.setPadding(dp(30), dp(40), dp(30), dp(40));
        lockPanel.setBackgroundColor(Color.rgb(245, 248, 250));
        lockPanel.setClickable(true);
        TextView title = new TextView(this);
        title.setText(R.string.unlock_title);
        title.setTextSize(26);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.rgb(18, 40, 63));
        lockPanel.addView(title);
        lockDetail = new TextView(this);
        lockDetail.setText(R.string.unlock_detail);
        lockDetail.setTextSize(15);
        lockDetail.setGravity(Gravity.CENTER);
        lockDetail.setPadding(0, dp(16), 0, dp(24));
        lockPanel.addView(lockDetail);
        unlockButton = new Button(this);
        unlockButton.setText(R.string.unlock_button);
        // The same button unlocks with the phone lock or, when the device has none, starts the
        // cookie-clearing sign-in; hasPhoneLock is checked again on each click because the lock
        // can change while the app runs.
        unlockButton.setOnClickListener(view -> {
            if (hasPhoneLock()) {
                requestPhoneUnlock();
            } else {
                continueWithoutPhoneLock();
            }
        });
        lockPanel.addView(unlockButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        Button close = new Button(this);
        close.setText(R.string.close_app);
        // Closing only sends the task to the background; the activity and lock state stay as they
        // are.
        close.setOnClickListener(view -> moveTaskToBack(true));
        lockPanel.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        screen.addView(lockPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the content laid out, so insets and WebView size are
        // ready when it is revealed.
        contentRoot.setVisibility(View.INVISIBLE);

        setContentView(screen);
        // Asks for insets again now that the listener is attached to a view in the window.
        contentRoot.requestApplyInsets();
        // Starts with the opening message and no retry button until a load fails.
        showState(false);
    }

    private ImageButton icon(int resource, int label) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(resource);
        button.setContentDescription(getString(label));
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; at density 2.75, dp(16)
     * is 44.
     */
    private int dp(int amount) {
        return Math.round(amount * getResources().getDisplayMetrics().density);
    }

    /**
     * Turns on JavaScript and DOM storage, blocks file and content URL access and mixed content,
     * denies third-party cookies, and installs the three JavaScript bridges, the navigation and
     * chrome clients and the download listener.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows are enabled only so onCreateWindow receives window.open calls; it hands
        // back a throwaway view instead of showing a popup.
        settings.setSupportMultipleWindows(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setSaveFormData(false);
        settings.setUserAgentString(settings.getUserAgentString() + " ChittiAndroid/1.1");
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.addJavascriptInterface(new ExportReceiver(), "ChittiExports");
        webView.addJavascriptInterface(new DeviceStatus(), "ChittiDevice");
        // The picker gets appLock::isUnlocked and the io executor, so it can check the lock and
        // run work off the UI thread itself.
        contacts = new NativeContactPicker(this, webView, appLock::isUnlocked, io);
        webView.addJavascriptInterface(contacts, "ChittiContacts");
        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load internal URLs; every other URL is blocked, and
            // only external ones are passed on to openExternal.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (NavigationPolicy.isInternal(url)) return false;
                // Only user-initiated top-level navigations may leave the app
                if (request.isForMainFrame() && request.hasGesture() && NavigationPolicy.isExternal(url)) {
                    // Needing a main-frame request with a user gesture stops scripts and subframes
                    // from launching other apps by themselves.
                    openExternal(request.getUrl());
                }
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Stops any non-internal page that starts loading in the main view, as a second
                // check after shouldOverrideUrlLoading.
                if (!NavigationPolicy.isInternal(url)) {
                    view.stopLoading();
                    return;
                }
                // Each new page gets a fresh contact-picker state, no pending blob export and no
                // error flag.
                contacts.resetPage();
                mainFailed = false;
                blobRequest = null;
                progress.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // A failed main-frame load keeps the error panel up; only a clean internal load
                // hides it.
                if (!mainFailed && NavigationPolicy.isInternal(url)) statePanel.setVisibility(View.GONE);
                // Flushes cookies to storage so the session survives the process being killed.
                CookieManager.getInstance().flush();
            }

            // Subresource errors are ignored; only a main-frame failure replaces the page with the
            // retry panel.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showState(true);
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showState(true);
            }

            // Certificate errors are never bypassed: the request is cancelled and the retry panel
            // is shown.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                showState(true);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }

            // Every camera, microphone or other web permission request is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

            // Always returns true, so the WebView waits for upload to be answered; every path must
            // call onReceiveValue once.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> result,
                FileChooserParams params) {
                // A locked app or a non-internal page gets an empty answer right away.
                if (!appLock.isUnlocked() || !NavigationPolicy.isInternal(view.getUrl())) {
                    result.onReceiveValue(null);
                    return true;
                }
                // Answers any earlier chooser that is still open with null before replacing it.
                if (upload != null) upload.onReceiveValue(null);
                upload = result;
                // An empty list from uploadTypes means the page asked only for types the app does
                // not offer, so the chooser is skipped.
                String[] types = NavigationPolicy.uploadTypes(params.getAcceptTypes());
                if (types.length == 0) {
                    upload.onReceiveValue(null);
                    upload = null;
                    toast(R.string.upload_unavailable);
                    return true;
                }
                // The type is the wildcard while EXTRA_MIME_TYPES lists the allowed types, which
                // is how ACTION_OPEN_DOCUMENT takes more than one MIME type.
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                chooser.putExtra(Intent.EXTRA_MIME_TYPES, types);
                // Multiple selection only when the page asked for it; onActivityResult still keeps
                // at most five files.
                chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(chooser, PICK_UPLOAD);
                } catch (ActivityNotFoundException ignored) {
                    upload.onReceiveValue(null);
                    upload = null;
                    toast(R.string.upload_unavailable);
                }
                return true;
            }

            // Returning false refuses the window; it is allowed only while unlocked, for a user
            // gesture and from an internal page.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user,
                Message message) {
                if (!appLock.isUnlocked() || !user || !NavigationPolicy.isInternal(view.getUrl())) return false;
                // Throwaway view that only captures the popup's target URL
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (NavigationPolicy.isInternal(url)) loadTrusted(url);
                        else if (NavigationPolicy.isExternal(url)) openExternal(request.getUrl());
                        popup.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) message.obj).setWebView(popup);
                // Sending the message is what attaches the popup to the new window so its
                // navigation starts.
                message.sendToTarget();
                return true;
            }
        });
        // Every download request goes through download, which checks the lock, the source page and
        // the size limit.
        webView.setDownloadListener(this::download);
    }

    /**
     * Shows the state panel over the WebView: failed shows the connection error with retry,
     * otherwise the opening message without it.
     */
    private void showState(boolean failed) {
        mainFailed = failed;
        statePanel.setVisibility(View.VISIBLE);
        stateTitle.setText(failed ? R.string.connection_title : R.string.opening);
        stateDetail.setText(failed ? R.string.connection_detail : R.string.opening_detail);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) progress.setVisibility(View.GONE);
    }

    /**
     * Any link that is not internal, including null, is replaced by the start page, so the main
     * view only ever loads internal URLs through this path.
     */
    private void loadTrusted(String link) {
        contacts.resetPage();
        showState(false);
        webView.loadUrl(NavigationPolicy.isInternal(link) ? link : NavigationPolicy.START);
    }

    /**
     * Does nothing while locked; URLs that are not external get a blocked-link toast.
     */
    private void openExternal(Uri uri) {
        if (!appLock.isUnlocked()) return;
        if (!NavigationPolicy.isExternal(uri.toString())) {
            toast(R.string.link_blocked);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits https links to activities that declare they can open web links.
            if ("https".equals(uri.getScheme())) intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            toast(R.string.link_unavailable);
        }
    }

    /**
     * A new link is queued in pendingLink; it loads now when unlocked, otherwise after the next
     * unlock.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (NavigationPolicy.isInternal(intent.getDataString())) {
            pendingLink = intent.getDataString();
            if (appLock.isUnlocked()) revealWorkspace();
        }
    }

    /**
     * While locked, back leaves the app without touching the page.
     */
    private void navigateBack() {
        if (!appLock.isUnlocked()) {
            moveTaskToBack(true);
            return;
        }
        if (!NavigationPolicy.isInternal(webView.getUrl())) {
            nativeBack();
            return;
        }
        // Let the page handle back first; fall back to WebView history
        String script = "(()=>{try{return Boolean(window.chittiAndroidBack&&window.chittiAndroidBack())}"
            + "catch(_){return false}})()";
        // evaluateJavascript returns a JSON string, so a page handler that returned true gives the
        // text true; anything else, including errors or no handler, falls back to WebView history.
        webView.evaluateJavascript(script, value -> {
            if (!"true".equals(value)) nativeBack();
        });
    }

    /**
     * With no history left, back sends the task to the background instead of finishing the
     * activity.
     */
    private void nativeBack() {
        if (webView.canGoBack()) webView.goBack();
        else moveTaskToBack(true);
    }

    @Override public void onBackPressed() { navigateBack(); }

    /**
     * The WebView state is saved only after content has started; before that it holds no page.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        if (contentStarted) webView.saveState(out);
        super.onSaveInstanceState(out);
    }

    /**
     * Hiding here means the content is already covered by the lock panel when the app leaves the
     * foreground.
     */
    @Override protected void onPause() {
        hideWorkspace();
        webView.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override protected void onStop() {
        // While a prompt is showing, the prompt's own screen can stop this activity; keeping
        // autoUnlock cleared stops onResume from opening a second prompt.
        if (!appLock.isPrompting()) autoUnlock = true;
        appLock.background();
        hideWorkspace();
        super.onStop();
    }

    /**
     * Works out on each resume whether a phone lock exists, then either reveals content, keeps a
     * no-lock sign-in session, or shows the lock panel.
     */
    @Override protected void onResume() {
        super.onResume();
        appLock.foreground(SystemClock.elapsedRealtime());
        secureDevice = hasPhoneLock();
        // Once a phone lock exists, the earlier no-lock session no longer bypasses the prompt.
        if (secureDevice) passwordVisit = false;
        if (!secureDevice && passwordVisit) {
            appLock.signInWithoutDeviceLock();
            revealWorkspace();
            return;
        }
        // Content shows only when unlocked and the device still has a lock; if a prompt is already
        // active the panel is left as it is.
        if (appLock.isUnlocked() && secureDevice) revealWorkspace();
        else if (!appLock.isPrompting()) {
            hideWorkspace();
            lockDetail.setText(secureDevice ? R.string.unlock_detail : R.string.no_phone_lock);
            unlockButton.setText(secureDevice ? R.string.unlock_button : R.string.continue_sign_in);
            // Posting defers the prompt until onResume has returned.
            if (secureDevice && autoUnlock) handler.post(this::requestPhoneUnlock);
        }
    }

    /**
     * Answers the pending file chooser, drops held exports and posted timeouts, and removes the
     * bridges before destroying the WebView; shutdownNow interrupts any download or write still
     * running.
     */
    @Override protected void onDestroy() {
        appLock.invalidate();
        if (biometricCancellation != null) biometricCancellation.cancel();
        if (upload != null) upload.onReceiveValue(null);
        pendingUpload = null;
        blobRequest = null;
        exportFile = null;
        deferredExport = null;
        handler.removeCallbacksAndMessages(null);
        webView.removeJavascriptInterface("ChittiExports");
        webView.removeJavascriptInterface("ChittiDevice");
        contacts.resetPage();
        webView.removeJavascriptInterface("ChittiContacts");
        webView.destroy();
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * True only when KeyguardManager reports a PIN, pattern, password or similar device lock.
     */
    private boolean hasPhoneLock() {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    private void hideWorkspace() {
        // Null-guarded for calls made before createLayout has built the panel.
        if (lockPanel == null) return;
        lockPanel.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only when appLock reports unlocked. The first time it restores the saved WebView state
     * or loads pendingLink; later it loads a new internal link or just fires a focus event for the
     * page. Then it delivers uploads, contacts and exports held while locked.
     */
    private void revealWorkspace() {
        if (!appLock.isUnlocked() || isFinishing() || isDestroyed()) return;
        webView.onResume();
        contentRoot.setVisibility(View.VISIBLE);
        lockPanel.setVisibility(View.GONE);
        if (!contentStarted) {
            contentStarted = true;
            // restoreState returns null when the Bundle holds no usable WebView state, which
            // counts as not restored.
            boolean restored = pendingWebState != null && webView.restoreState(pendingWebState) != null;
            pendingWebState = null;
            // A new deep link wins over restored state, and a failed restore or one that ends on a
            // non-internal URL falls back to loadTrusted.
            if (NavigationPolicy.isInternal(pendingLink) || !restored
                || !NavigationPolicy.isInternal(webView.getUrl())) {
                loadTrusted(pendingLink);
            }
        } else if (NavigationPolicy.isInternal(pendingLink)) {
            loadTrusted(pendingLink);
        } else {
            webView.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
        }
        pendingLink = null;
        // Each of these steps checks the lock itself and does nothing when there is nothing
        // pending.
        releaseUploadResult();
        contacts.deliver();
        if (deferredExport != null) {
            ExportFile pending = deferredExport;
            deferredExport = null;
            save(pending);
        }
    }

    /**
     * Starts one unlock attempt: BiometricPrompt with strong biometrics or the device credential
     * on API 30 and later, the confirm-credential activity below that. Both paths end in unlocked
     * or unlockFailed with the same id.
     */
    private void requestPhoneUnlock() {
        if (isFinishing() || isDestroyed()) return;
        secureDevice = hasPhoneLock();
        if (!secureDevice) {
            lockDetail.setText(R.string.no_phone_lock);
            unlockButton.setText(R.string.continue_sign_in);
            return;
        }
        long id = appLock.begin();
        // A negative id from appLock.begin means no attempt was started, so no prompt is shown.
        if (id < 0) return;
        // The button is disabled until unlocked or unlockFailed runs, so a second prompt cannot
        // start.
        autoUnlock = false;
        unlockButton.setEnabled(false);
        if (Build.VERSION.SDK_INT >= 30) {
            biometricCancellation = new CancellationSignal();
            try {
                // Combining BIOMETRIC_STRONG with DEVICE_CREDENTIAL lets the user fall back to the
                // PIN or password inside the same prompt.
                BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.unlock_title))
                    .setSubtitle(getString(R.string.unlock_detail))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();
                // Callbacks arrive on the main executor, so they can touch views directly.
                prompt.authenticate(biometricCancellation, getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlocked(id);
                    }

                    @Override public void onAuthenticationError(int code, CharSequence ignored) {
                        unlockFailed(id, R.string.unlock_cancelled);
                    }
                });
            } catch (RuntimeException ignored) {
                // build or authenticate throwing a RuntimeException is treated as the prompt being
                // unavailable.
                unlockFailed(id, R.string.unlock_unavailable);
            }
            return;
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // createConfirmDeviceCredentialIntent returns null when the device has no secure lock.
        Intent prompt = keyguard == null ? null : keyguard.createConfirmDeviceCredentialIntent(
            getString(R.string.unlock_title), getString(R.string.unlock_detail));
        if (prompt == null) {
            unlockFailed(id, R.string.unlock_unavailable);
            return;
        }
        // The id is kept until onActivityResult, which passes it back with the result.
        credentialPrompt = id;
        try {
            startActivityForResult(prompt, CONFIRM_LOCK);
        } catch (ActivityNotFoundException ignored) {
            unlockFailed(id, R.string.unlock_unavailable);
        }
    }

    /**
     * Hands the attempt id and the current elapsedRealtime to appLock, then reveals content only
     * if appLock now reports unlocked.
     */
    private void unlocked(long id) {
        if (isFinishing() || isDestroyed()) return;
        appLock.success(id, SystemClock.elapsedRealtime());
        unlockButton.setEnabled(true);
        if (appLock.isUnlocked()) revealWorkspace();
    }

    /**
     * Records the failed attempt, re-enables the button, shows why, and keeps the content hidden.
     */
    private void unlockFailed(long id, int message) {
        if (isFinishing() || isDestroyed()) return;
        appLock.failed(id);
        unlockButton.setEnabled(true);
        lockDetail.setText(message);
        hideWorkspace();
    }

    /**
     * If a phone lock has been set in the meantime, the normal prompt is used instead.
     */
    private void continueWithoutPhoneLock() {
        if (hasPhoneLock()) {
            requestPhoneUnlock();
            return;
        }
        // The button stays disabled until cookie removal finishes, since removeAllCookies
        // completes asynchronously.
        unlockButton.setEnabled(false);
        // Without a device lock, start from a clean session and require a fresh sign-in
        CookieManager.getInstance().removeAllCookies(ignored -> {
            CookieManager.getInstance().flush();
            secureDevice = false;
            passwordVisit = true;
            appLock.signInWithoutDeviceLock();
            unlockButton.setEnabled(true);
            pendingWebState = null;
            contentStarted = false;
            pendingLink = NavigationPolicy.START;
            revealWorkspace();
        });
    }

    /**
     * Held back until unlocked, so a pick that returns while the app is locked waits for the next
     * revealWorkspace.
     */
    private void releaseUploadResult() {
        if (!appLock.isUnlocked() || !uploadResultReady) return;
        uploadResultReady = false;
        if (upload != null) upload.onReceiveValue(pendingUpload);
        upload = null;
        pendingUpload = null;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == NativeContactPicker.REQUEST) {
            // The contact picker's result is handed over as is and handled by NativeContactPicker.
            contacts.onResult(result, data);
            return;
        }
        if (request == CONFIRM_LOCK) {
            long id = credentialPrompt;
            credentialPrompt = -1;
            // The device lock is checked again, so RESULT_OK from a device that no longer has one
            // counts as failure.
            if (result == RESULT_OK && hasPhoneLock()) unlocked(id);
            else unlockFailed(id, R.string.unlock_cancelled);
            return;
        }
        if (request == PICK_UPLOAD) {
            // No waiting callback means this result arrives after onDestroy or after a newer
            // chooser replaced it, so it is dropped.
            if (upload == null) return;
            // The LinkedHashSet keeps pick order and removes duplicates; a URI sent both as
            // getData and as clip item 0 is passed once.
            LinkedHashSet<Uri> selected = new LinkedHashSet<>();
            // Files are accepted only if the WebView is still on an internal page when the picker
            // returns.
            if (result == RESULT_OK && data != null && NavigationPolicy.isInternal(webView.getUrl())) {
                if (data.getData() != null) selected.add(data.getData());
                if (data.getClipData() != null) {
                    // Takes at most the first five clip items; with eight picked, indexes 0 to 4
                    // are kept.
                    for (int i = 0; i < Math.min(5, data.getClipData().getItemCount()); i++) {
                        selected.add(data.getClipData().getItemAt(i).getUri());
                    }
                }
            }
            // Only content URIs reach the page; file and other schemes are removed.
            selected.removeIf(uri -> !"content".equals(uri.getScheme()));
            // An empty selection becomes null, which the WebView treats as cancelled.
            pendingUpload = selected.isEmpty() ? null : selected.toArray(new Uri[0]);
            uploadResultReady = true;
            releaseUploadResult();
            return;
        }
        if (request != SAVE_EXPORT) return;
        ExportFile pending = exportFile;
        exportFile = null;
        // exportFile is cleared before any check, so a cancelled save frees the slot for the next
        // download.
        if (pending == null || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri destination = data.getData();
        // Only a content URI is written to; other schemes count as a failed save.
        if (!"content".equals(destination.getScheme())) {
            toast(R.string.download_failed);
            return;
        }
        io.execute(() -> {
            // The write runs on io; the toast is posted back because Toast and the activity must
            // be used on the UI thread.
            try (OutputStream output = getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException();
                output.write(pending.bytes);
                runOnUiThread(() -> toast(R.string.download_saved));
            } catch (Exception ignored) {
                runOnUiThread(() -> toast(R.string.download_failed));
            }
        });
    }

    /**
     * Gets the export bytes into memory, capped at 5 MiB, either by asking the page to read a blob
     * URL or by fetching an internal URL with the WebView's cookies, then passes them to save.
     * Only one download, blob request or pending save can be active at a time.
     */
    private void download(String url, String userAgent, String disposition, String mime, long declaredSize) {
        if (!appLock.isUnlocked() || !NavigationPolicy.isInternal(webView.getUrl())) return;
        if (downloading || blobRequest != null || exportFile != null) {
            toast(R.string.download_busy);
            return;
        }
        // Rejects early when the WebView already knows the size; an unknown size, reported as zero
        // or less, is checked while reading.
        if (declaredSize > NavigationPolicy.MAX_EXPORT_BYTES) {
            toast(R.string.download_too_large);
            return;
        }
        String safeMime = NavigationPolicy.safeMime(mime);
        if (NavigationPolicy.isExportBlob(url)) {
            // Blob URLs are only readable inside the page, so the page sends the data back as Base64
            String id = UUID.randomUUID().toString();
            blobRequest = id;
            pendingBlobMime = safeMime;
            // The page fetches the blob, gives up above 5 MiB, and reads it as a data URL; the
            // part after the first comma is the Base64 body sent to complete.
            String script = "(async()=>{try{const b=await(await fetch(" + JSONObject.quote(url) + ")).blob();"
                + "if(b.size>" + NavigationPolicy.MAX_EXPORT_BYTES + ")throw 0;"
                + "const r=new FileReader();r.onload=()=>ChittiExports.complete(" + JSONObject.quote(id)
                + ",String(r.result).split(',')[1]);r.onerror=()=>ChittiExports.failed("
                + JSONObject.quote(id) + ");r.readAsDataURL(b)}catch(e){ChittiExports.failed("
                + JSONObject.quote(id) + ")}})()";
            webView.evaluateJavascript(script, null);
            // If no reply comes within 60 seconds the request is dropped, unless another request
            // has replaced it.
            handler.postDelayed(() -> {
                if (!id.equals(blobRequest)) return;
                blobRequest = null;
                toast(R.string.download_failed);
            }, 60_000);
            return;
        }
        // Non-blob URLs are fetched natively only from internal addresses.
        if (!NavigationPolicy.isInternal(url)) return;
        downloading = true;
        // The cookie header is read on the UI thread before the work is handed to io.
        String cookies = CookieManager.getInstance().getCookie(url);
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx answer fails the status check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", userAgent);
                // getContentLengthLong is -1 when the server sends no length, which passes here
                // and is caught by the read loop.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > NavigationPolicy.MAX_EXPORT_BYTES) {
                    throw new IOException();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before writing each chunk: at 5,240,000 bytes held, a further
                        // 8,192 would make 5,248,192, which is over 5,242,880, so the download
                        // fails.
                        if (bytes.size() + count > NavigationPolicy.MAX_EXPORT_BYTES) throw new IOException();
                        bytes.write(buffer, 0, count);
                    }
                }
                // guessFileName builds a name from the disposition, URL and MIME type, which
                // fileName then adjusts.
                String name = NavigationPolicy.fileName(URLUtil.guessFileName(url, disposition, safeMime), safeMime);
                byte[] value = bytes.toByteArray();
                // downloading is cleared on the UI thread together with save, so the busy check in
                // download never sees it change on another thread.
                runOnUiThread(() -> {
                    downloading = false;
                    save(new ExportFile(value, safeMime, name));
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    downloading = false;
                    toast(R.string.download_failed);
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Asks the user where to store an export through ACTION_CREATE_DOCUMENT; onActivityResult
     * writes it. Nothing is saved unless an internal page is showing.
     */
    private void save(ExportFile pending) {
        if (isFinishing() || isDestroyed() || !NavigationPolicy.isInternal(webView.getUrl())) return;
        // While locked, the export is parked in deferredExport and a newer one replaces it.
        if (!appLock.isUnlocked()) {
            deferredExport = pending;
            return;
        }
        // exportFile must be set before the chooser opens because onActivityResult reads it for
        // SAVE_EXPORT.
        exportFile = pending;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(pending.mime)
            .putExtra(Intent.EXTRA_TITLE, pending.name);
        try {
            startActivityForResult(create, SAVE_EXPORT);
        } catch (ActivityNotFoundException ignored) {
            exportFile = null;
            toast(R.string.download_failed);
        }
    }

    /**
     * Every message here uses LENGTH_LONG.
     */
    private void toast(int message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
