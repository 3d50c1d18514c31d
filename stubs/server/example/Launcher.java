// The host's part of the app's start, with Robolectric standing in for the device: it starts
// ApiServer on stubs/server/data, points the app at it, builds the launcher, MainActivity, as the
// manifest joins it, runs its lifecycle, idles the main looper until its request has ended and
// prints what the home screen shows. Run by the README's start command.
package example;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import mobi.calvalix.MainActivity;
import mobi.calvalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/server/data"), 0);
        server.setAsProxy();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = home.findViewById(R.id.activity_internet_layout);
        TextView info = home.findViewById(R.id.activity_internet_info);
        for (int i = 0; i < 500 && panel.getVisibility() == View.VISIBLE && info.getVisibility() != View.VISIBLE; i++) {
            shadowOf(home.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== Home screen");
        if (panel.getVisibility() == View.VISIBLE) {
            System.out.println("status: " + info.getText());
        }
        for (int id : new int[] {R.id.activity_main_number, R.id.activity_main_new, R.id.activity_main_best,
                R.id.activity_main_liked, R.id.activity_main_site, R.id.activity_main_vk}) {
            System.out.println(home.getResources().getResourceEntryName(id) + ": " + ((TextView) home.findViewById(id)).getText());
        }
        server.stop();
    }
}
