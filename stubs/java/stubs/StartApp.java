package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (the Android host here) as a phone starts it, on the
 * Wi-Fi around described by the file given as the first argument, and saves the screen as the PNG
 * given as the second. Not a test: the test command does not run it.
 */
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("start.aps", args[0]);
        System.setProperty("start.png", args[1]);
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
