package in.bririro.chitti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app from its launcher entry and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        System.out.println("Chitti started:\n" + Phone.screen(Phone.start(Phone.launcher()).get()));
    }
}
