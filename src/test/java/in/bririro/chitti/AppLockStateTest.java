/*
 * Tests AppLockState as a plain state machine, with no Android runtime. Each test calls
 * foreground(time), begin(), success(token, time), failed(token), background(), invalidate() and
 * signInWithoutDeviceLock() in a set order, then reads the outcome through isUnlocked() and
 * isPrompting(). begin() hands out a prompt token that later outcomes must present. The tests pin
 * which tokens still count after the app leaves the foreground or the state is invalidated.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppLockStateTest {
    /** A prompt that succeeds at 1000 while the app is in the background, judged on foreground at now. */
    private static boolean parkedSuccessCounts(long now) {
        AppLockState state = new AppLockState();
        state.foreground(0);
        long prompt = state.begin();
        state.background();
        // A success reported while in the background returns false; it is held and only takes
        // effect, if at all, on the next foreground.
        assertFalse(state.success(prompt, 1000));
        state.foreground(now);
        return state.isUnlocked();
    }

    @Test public void parkedSuccessCountsOnlyWithinFiveSeconds() {
        assertTrue(parkedSuccessCounts(4000));
        assertFalse(parkedSuccessCounts(7000));
        assertFalse(parkedSuccessCounts(500));
    }

    @Test public void staleTokensAreIgnored() {
        AppLockState state = new AppLockState();
        state.foreground(0);
        long old = state.begin();
        state.failed(old);
        state.background();
        state.foreground(0);
        long current = state.begin();
        // old was issued before the background/foreground cycle, so neither its failure nor its
        // success may touch the prompt started by current.
        state.failed(old);
        assertFalse(state.success(old, 0));
        assertTrue(state.isPrompting());

        // Signing in without a device lock unlocks even while current is outstanding, and a later
        // failure of current does not relock.
        state.signInWithoutDeviceLock();
        state.failed(current);
        assertTrue(state.isUnlocked());

        // last is issued between two invalidations, so after returning to the foreground it
        // neither unlocks nor ends the fresh prompt begun next.
        state.invalidate();
        long last = state.begin();
        state.invalidate();
        state.foreground(0);
        assertFalse(state.success(last, 0));
        assertFalse(state.isUnlocked());
        state.begin();
        state.failed(last);
        assertTrue(state.isPrompting());
    }

    @Test public void beginRefusesInBackgroundWhilePromptingAndWhileUnlocked() {
        AppLockState state = new AppLockState();
        // -1 means refused: first while never foregrounded, then while a prompt runs, then once
        // unlocked; real tokens are positive.
        assertEquals(-1, state.begin());
        state.foreground(0);
        long prompt = state.begin();
        assertTrue(prompt > 0);
        assertEquals(-1, state.begin());
        assertTrue(state.success(prompt, 0));
        assertEquals(-1, state.begin());
    }
}
