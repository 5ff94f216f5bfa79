/*
 * Tracks whether the app is in the foreground and unlocked, using a generation counter as a token
 * that ties each prompt's success or failure callback to the prompt that issued it. begin() hands
 * out a fresh token, success() and failed() accept only the current one, and background(),
 * signInWithoutDeviceLock() and invalidate() bump the counter to void older tokens. A success that
 * arrives while backgrounded is parked in pendingAt and honoured only by a prompt return to the
 * foreground.
 */
package in.bririro.chitti;

/** Thread-safe foreground/unlock state. */
final class AppLockState {
    private long generation;
    private long pendingAt = -1;
    private boolean foreground;
    private boolean unlocked;
    private boolean prompting;

    synchronized void foreground(long now) {
        foreground = true;
        if (pendingAt >= 0) {
            // A parked success counts only within 5000 ms: success at 1000 then foreground at 4000
            // unlocks (gap 3000), foreground at 7000 stays locked (gap 6000); a clock that went
            // backwards also stays locked.
            unlocked = now >= pendingAt && now - pendingAt <= 5000L;
            pendingAt = -1;
        }
    }

    synchronized void background() {
        foreground = false;
        unlocked = false;
        if (!prompting) {
            pendingAt = -1;
            generation++; // cancel stale callbacks only when no prompt survives
        }
    }

    synchronized long begin() {
        // Returns -1 when no prompt should start, so callers must treat a negative token as "do
        // not prompt".
        if (!foreground || prompting || unlocked) return -1;
        prompting = true;
        pendingAt = -1;
        return ++generation;
    }

    synchronized boolean success(long prompt, long now) {
        if (!prompting || prompt != generation) return false;
        prompting = false;
        unlocked = foreground;
        // Backgrounded success is recorded with its time for foreground() to judge.
        pendingAt = foreground ? -1 : now;
        return unlocked;
    }

    synchronized void failed(long prompt) {
        if (prompt != generation) return;
        prompting = false;
        unlocked = false;
        pendingAt = -1;
    }

    synchronized void signInWithoutDeviceLock() {
        generation++; // cancel any older prompt instead of accepting its late success
        prompting = false;
        unlocked = foreground;
        pendingAt = -1;
    }

    synchronized void invalidate() {
        generation++;
        unlocked = false;
        prompting = false;
        pendingAt = -1;
    }

    synchronized boolean isUnlocked() {
        return foreground && unlocked;
    }

    synchronized boolean isPrompting() {
        return prompting;
    }
}
