/*
 * Robolectric tests of the Splash start screen against the local feed. They cover the welcome
 * message and the wait before moving on, the age question and its stored answer, and the
 * UNAVAILABLE and SHUTDOWN statuses. They also cover the new-version toast, and the offline and
 * unreachable-feed errors with their retry button.
 */
package cloud.belnemex.archiviomillionday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import util.AgeVerifier;

public class SplashTest extends FeedTestBase {

    /**
     * Builds the splash through resume, then runs the main-looper messages already due, so the
     * feed result is shown.
     */
    static Splash startSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        idleFor(0);
        return splash;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void ordinaryStatusShowsMessageThenAgeCheckAndYesIsRemembered() {
        Splash splash = startSplash();
        assertEquals("Benvenuto nell'Archivio MillionDay!", text(splash, R.id.messageText));
        // Nothing opens at 3000 ms, but the next screen has started by 3800 ms, so the delay falls
        // between the two.
        idleFor(3000);
        assertNull(nextScreen(splash));
        idleFor(800);
        assertTrue(splash.isFinishing());
        Intent ageCheck = nextScreen(splash);
        assertOpens(ActivityChech18Years.class, ageCheck);

        Activity age = Robolectric.buildActivity(ActivityChech18Years.class, ageCheck).setup().get();
        age.findViewById(R.id.btnYes).performClick();
        assertOpens(MainActivity.class, nextScreen(age));
        assertTrue(age.isFinishing());

        // A second splash, after yes was stored, skips the age question and goes to MainActivity.
        Splash again = startSplash();
        idleFor(3800);
        assertOpens(MainActivity.class, nextScreen(again));
    }

    @Test
    public void ageCheckNoClosesWithNothingStored() {
        Activity age = Robolectric.buildActivity(ActivityChech18Years.class).setup().get();
        age.findViewById(R.id.btnNo).performClick();
        assertTrue(age.isFinishing());
        assertNull(nextScreen(age));
        // Answering no leaves the preference unset, which reads as not adult.
        assertFalse(new AgeVerifier().isAdult(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unavailableStatusStays() throws Exception {
        // With UNAVAILABLE, the splash shows an error and never moves on, even after 5 s.
        feed("status.json", "{\"status\":\"UNAVAILABLE\",\"version\":\"2.0\",\"message\":\"Manutenzione\"}");
        Splash splash = startSplash();
        idleFor(5000);
        assertEquals("APPLICAZIONE NON DISPONIBILE !", text(splash, R.id.errorText));
        assertNull(nextScreen(splash));
    }

    @Test
    public void shutdownStatusClosesTheApp() throws Exception {
        feed("status.json", "{\"status\":\"SHUTDOWN\",\"version\":\"2.0\",\"message\":\"Chiusa\"}");
        // A security manager turns System.exit into an exception, so the test sees exit 0 without
        // the JVM stopping; checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            startSplash();
            fail("System.exit non chiamato");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing it in finally keeps later tests free of the exit check.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void newerVersionToastsThenGoesOn() throws Exception {
        // A feed version of 2.1 yields the new-version toast, and startup still goes on to the age
        // check.
        feed("status.json", "{\"status\":\"OK\",\"version\":\"2.1\",\"message\":\"Ciao\"}");
        Splash splash = startSplash();
        assertTrue(lastToast().contains("nuova versione"));
        idleFor(3800);
        assertOpens(ActivityChech18Years.class, nextScreen(splash));
    }

    @Test
    public void offlineShowsRetryWhichLoadsOnceOnline() {
        // Offline at start, the splash shows an error text and the retry button. Retry only toasts
        // while offline and reloads the status once back online.
        setOnline(false);
        Splash splash = startSplash();
        assertTrue(text(splash, R.id.errorText).startsWith("TRAFFICO DATI NON ATTIVO"));
        View retry = splash.findViewById(R.id.btnRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        assertEquals("Non sei connesso ad internet", lastToast());
        setOnline(true);
        retry.performClick();
        idleFor(0);
        assertEquals("Benvenuto nell'Archivio MillionDay!", text(splash, R.id.messageText));
    }

    @Test
    public void unreachableFeedShowsNetworkErrorAndRetry() {
        // Stopping the server first makes the status request fail, giving the network-error text
        // and retry with no onward navigation.
        server.stop(0);
        Splash splash = startSplash();
        assertEquals("Oops ! si è verificato un errore di rete.", text(splash, R.id.errorText));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnRetry).getVisibility());
        idleFor(5000);
        assertNull(nextScreen(splash));
    }

}
