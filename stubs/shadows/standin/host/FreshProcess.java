/*
 * Part of the host stand-in: Android starts each app in a new process, where the app's
 * Application.onCreate runs once and finds the platform's uncaught-exception handler. The test
 * JVM starts the app again for every test, so before each one this puts back the handler the
 * JVM began with (registered with surefire as a JUnit listener).
 */
package standin.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class FreshProcess extends RunListener {
    private static final Thread.UncaughtExceptionHandler PLATFORM = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM);
    }
}
