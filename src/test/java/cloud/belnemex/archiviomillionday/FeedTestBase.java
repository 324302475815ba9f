/*
 * Gives each Robolectric test a local feed HTTP server on a free port. The server serves copies of
 * the status and ad JSON files from a temporary directory that tests rewrite through feed. Before
 * each test, the app's config and ad URLs are pointed at that server, and AsyncTasks run inline on
 * the calling thread; after each test the server stops. Helpers switch the simulated network on
 * and off, advance the main looper and read the latest toast.
 */
package cloud.belnemex.archiviomillionday;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import feed.FeedServer;

/* server dei feed su una porta libera, con i dati di stubs/feed modificabili dal test */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {

    Path dir;
    HttpServer server;
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    /**
     * The connected network present at start, kept so setOnline(true) can restore it after going
     * offline.
     */
    NetworkInfo connected = cm.getActiveNetworkInfo();

    @Before
    public void startFeed() throws Exception {
        dir = Files.createTempDirectory("feed");
        for (String file : new String[] {"status.json", "default_adv.json"}) {
            Files.copy(Path.of("stubs", "feed", file), dir.resolve(file));
        }
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = FeedServer.start(0, dir);
        String base = "http://localhost:" + server.getAddress().getPort() + FeedServer.BASE;
        AppConstants.configUrl = base + "?version=" + AppConstants.appVersion;
        AppConstants.defaultAdvUrl = base + "default_adv.asp";
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopFeed() {
        server.stop(0);
    }

    void feed(String file, String json) throws Exception {
        Files.writeString(dir.resolve(file), json);
    }

    void setOnline(boolean online) {
        shadowOf(cm).setActiveNetworkInfo(online ? connected : null);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

}
