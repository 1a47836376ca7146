package mobi.zalmerix.Zalmerix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app at Launch, under Robolectric, against the stand-in
 * server, and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppDriver.freshInstall();
        final Launch launch = AppDriver.launch();
        final Intent[] next = new Intent[1];
        AppDriver.idleUntil("the first screen", () -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
        System.out.println("Zalmerix started at Launch and landed on " + next[0].getComponent().getShortClassName().substring(1));
    }
}
