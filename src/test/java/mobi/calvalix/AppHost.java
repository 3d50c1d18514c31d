/*
 * Base class for the Robolectric tests of the app. Before each test it copies the pictures in
 * stubs/server/data into a fresh temporary folder and starts ApiServer on that copy, so a test may
 * add, move or delete pictures without touching the originals. After each test it tears down
 * ImageLoader and stops the server. Helpers let subclasses run the main looper until a condition
 * holds, switch the network state the app sees, reach the default preferences, and open the home
 * screen once its first request has ended.
 */
package mobi.calvalix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import example.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app as the device runs it, against the server replacement on a copy of its pictures
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File data;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder();
        for (File picture : new File("stubs/server/data").listFiles()) {
            Files.copy(picture.toPath(), new File(data, picture.getName()).toPath());
        }
        server = new ApiServer(data, 0);
        server.setAsProxy();
    }

    @After
    public void stopServer() {
        // ImageLoader.getInstance() returns one object for the whole JVM, so it is destroyed here
        // rather than carried into the next test; the check skips tests that never initialised it.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        server.stop();
    }

    /**
     * Each round runs the queued main-looper tasks, so background work can post its results, and
     * then sleeps 10 ms; after at most 1000 rounds (about 10 s) the final assertion fails the test
     * if the condition never held.
     */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo lets the app see a network, while null as the active
        // network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    // The home screen, once its request has ended
    protected MainActivity home() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = home.findViewById(R.id.activity_internet_layout);
        View info = home.findViewById(R.id.activity_internet_info);
        // The request has ended either on success, when the status panel is hidden, or on failure,
        // when its info text is shown.
        idleUntil(() -> panel.getVisibility() == View.GONE || info.getVisibility() == View.VISIBLE);
        return home;
    }
}
