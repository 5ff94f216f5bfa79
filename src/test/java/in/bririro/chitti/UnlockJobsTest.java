/*
 * Checks that the app keeps its workspace hidden and loads no page until the device lock is
 * satisfied. Each test drives MainActivity through Phone: it sets or clears the screen lock,
 * starts from the launcher or a link, moves through lifecycle steps, and answers the biometric
 * prompt. Tests assert on the views shown, the WebView's last loaded URL, and the status object
 * the page sees through the JavaScript interface.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class UnlockJobsTest {
    /**
     * Deep-link target on the app's own origin; the foreign links below differ from it in host,
     * scheme or port.
     */
    private static final String BOARD = "https://chitti.example/chitti/board/7";

    private static boolean phoneLockReady(MainActivity activity) {
        // Reads the object registered as a JavaScript interface on the WebView, the same one the
        // page queries.
        return ((MainActivity.DeviceStatus) Phone.web(activity).getJavascriptInterface("ChittiDevice")).isPhoneLockReady();
    }

    @Test public void phoneLockPromptUnlocksTheStartPageAndAnErrorKeepsItHidden() {
        Phone.setScreenLock(true);
        MainActivity activity = Phone.start(Phone.launcher()).get();
        // A user cancel must leave the cancel message, an enabled retry button, a hidden workspace
        // and no loaded page.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        Phone.idle();
        assertNotNull(Phone.shown(activity, R.string.unlock_cancelled));
        assertTrue(Phone.button(activity, R.string.unlock_button).isEnabled());
        assertFalse(Phone.workspaceShown(activity));
        assertNull(Phone.web(activity).getLastLoadedUrl());

        // Clicking retry must open a fresh prompt, which passPrompt then answers successfully.
        Phone.button(activity, R.string.unlock_button).performClick();
        Phone.passPrompt();
        assertTrue(Phone.workspaceShown(activity));
        assertNull(Phone.shown(activity, R.string.unlock_title));
        assertEquals(NavigationPolicy.START, Phone.web(activity).getLastLoadedUrl());
        assertTrue(phoneLockReady(activity));
    }

    @Test public void continueWithoutPhoneLockStartsAFreshSessionThatLastsUntilALockIsSet() {
        // A cookie is seeded so that the null check after continuing shows the old session was
        // cleared before the start page loaded.
        CookieManager.getInstance().setCookie(NavigationPolicy.START, "session=old");
        ActivityController<MainActivity> controller = Phone.start(Phone.launcher());
        MainActivity activity = controller.get();
        Phone.button(activity, R.string.continue_sign_in).performClick();
        Phone.idle();
        assertNull(CookieManager.getInstance().getCookie(NavigationPolicy.START));
        assertEquals(NavigationPolicy.START, Phone.web(activity).getLastLoadedUrl());
        assertTrue(Phone.workspaceShown(activity));
        assertFalse(phoneLockReady(activity));

        // With still no lock set, returning must not interrupt the session with a prompt.
        Phone.relaunch(controller);
        assertTrue(Phone.workspaceShown(activity));

        Phone.setScreenLock(true);
        Phone.relaunch(controller);
        assertFalse(Phone.workspaceShown(activity));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // The prompt is cancelled and the lock is then removed; the next relaunch must offer
        // continue again rather than bring the old workspace back.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "gone");
        Phone.idle();
        Phone.setScreenLock(false);
        Phone.relaunch(controller);
        assertFalse(Phone.workspaceShown(activity));
        assertNotNull(Phone.button(activity, R.string.continue_sign_in));
    }

    @Test public void leavingRelocksAndTheNextResumePromptsAgain() {
        ActivityController<MainActivity> controller = Phone.unlocked();
        MainActivity activity = controller.get();
        // Pausing alone hides the workspace, and stopping clears the readiness the page sees.
        controller.pause();
        assertFalse(Phone.workspaceShown(activity));
        controller.stop();
        assertFalse(phoneLockReady(activity));
        // returnTo leaves the prompt unanswered, so the workspace must stay hidden until
        // passPrompt.
        Phone.returnTo(controller);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(Phone.workspaceShown(activity));
        Phone.passPrompt();
        assertTrue(Phone.workspaceShown(activity));
    }

    @Test public void deepLinksLoadAfterUnlockAndOnlyForTheAppsOwnPages() {
        Phone.setScreenLock(true);
        MainActivity activity = Phone.start(Phone.link(BOARD)).get();
        // Even a link must not load anything before unlock.
        assertNull(Phone.web(activity).getLastLoadedUrl());
        Phone.passPrompt();
        assertEquals(BOARD, Phone.web(activity).getLastLoadedUrl());

        // Each foreign URL varies in a single part of the origin, and each must fall back to the
        // start page; the URL is the assertion message, so a failure names the case.
        for (String foreign : new String[]{"https://other.example/chitti/", "http://chitti.example/chitti/",
                "https://chitti.example:8443/chitti/"}) {
            MainActivity other = Phone.start(Phone.link(foreign)).get();
            Phone.passPrompt();
            assertEquals(foreign, NavigationPolicy.START, Phone.web(other).getLastLoadedUrl());
        }

        ActivityController<MainActivity> controller = Phone.unlocked();
        // While unlocked and resumed, a new link loads at once.
        controller.newIntent(Phone.link(BOARD));
        assertEquals(BOARD, Phone.web(controller.get()).getLastLoadedUrl());
        controller.pause().stop();
        // A link arriving while stopped is held: the old page stays after returning, and the new
        // one loads only once the prompt passes.
        controller.newIntent(Phone.link(BOARD + "/cards"));
        Phone.returnTo(controller);
        assertEquals(BOARD, Phone.web(controller.get()).getLastLoadedUrl());
        Phone.passPrompt();
        assertEquals(BOARD + "/cards", Phone.web(controller.get()).getLastLoadedUrl());
    }

    @Test public void recreatedActivityRestoresThePageOnlyAfterUnlock() {
        ActivityController<MainActivity> before = Phone.unlocked();
        // Gives the WebView a history entry for BOARD before its state is saved.
        Phone.web(before.get()).pushEntryToHistory(BOARD);
        Bundle saved = new Bundle();
        before.pause().stop().saveInstanceState(saved).destroy();

        // setup(saved) hands the bundle to creation and restore, as the system does when it
        // recreates the activity.
        MainActivity after = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup(saved).get();
        Phone.idle();
        assertFalse(Phone.workspaceShown(after));
        // The saved page must not be restored before the prompt passes.
        assertNull(Phone.url(after));
        Phone.passPrompt();
        assertEquals(BOARD, Phone.url(after));
        assertTrue(Phone.workspaceShown(after));
    }
}
