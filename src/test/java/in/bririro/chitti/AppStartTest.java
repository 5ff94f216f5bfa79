/*
 * Launches MainActivity through the Phone helpers under Robolectric and checks the lock panel
 * shown at start. With no phone screen lock, the panel explains this, offers to continue sign-in
 * and raises no biometric prompt. With a screen lock, a system prompt is raised at once and the
 * unlock button stays disabled while it is up. In neither case is the workspace shown.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherOpensTheLockPanelAndPromptsOnALockedPhone() {
        // The launcher intent must resolve to MainActivity, so the lock panel is the first thing a
        // user meets.
        assertEquals(MainActivity.class.getName(), Phone.launcher().getComponent().getClassName());
        Activity open = Phone.start(Phone.launcher()).get();
        assertNotNull(Phone.shown(open, R.string.unlock_title));
        assertNotNull(Phone.shown(open, R.string.no_phone_lock));
        assertNotNull(Phone.button(open, R.string.continue_sign_in));
        assertNull(Phone.shown(open, R.string.app_name));
        assertFalse(Phone.workspaceShown(open));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // The screen lock is set before the second launch so that the new activity starts on a
        // locked phone.
        Phone.setScreenLock(true);
        Activity locked = Phone.start(Phone.launcher()).get();
        assertNotNull(Phone.shown(locked, R.string.unlock_title));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(Phone.button(locked, R.string.unlock_button).isEnabled());
        assertFalse(Phone.workspaceShown(locked));
    }
}
