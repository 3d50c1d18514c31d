/*
 * Robolectric tests of the home screen, each run against a fresh server and picture folder from
 * AppHost. They cover the count of pictures newer than the stored LastNewId and the right margin
 * chosen for its digit count. They also cover the status panel for no network and for refused,
 * malformed or unreachable server answers, and the intents sent by the three listing buttons and
 * the two link buttons. The rest check the push registration kept in preferences and sent to the
 * server, and the screen-view hit logged under the Tracker tag.
 */
package mobi.calvalix;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHost {

    /**
     * Preference keys under which the app keeps the push registration id and the version it was
     * registered with.
     */
    private static final String GCM_ID = "mobi.calvalix.preference_GcmRegistrationId";
    private static final String VERSION = "mobi.calvalix.preference_RegisteredVersion";

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSpinnerWhileTheCountLoads() throws Exception {
        // This socket is bound but never accepts or answers, so the count request stays pending
        // and the spinner state can be checked while it waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.VISIBLE, home.findViewById(R.id.activity_internet_layout).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.activity_internet_progress).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.activity_main_content).getVisibility());
        }
    }

    // Starts the home screen with this LastNewId and checks the count and its right margin
    private void assertCount(String lastNewId, String count, int marginRight) throws Exception {
        // Putting null removes the key, so the app behaves as if no picture had been seen yet.
        prefs().edit().putString("mobi.calvalix.preference_LastNewId", lastNewId).commit();
        MainActivity home = home();
        assertEquals(count, text(home, R.id.activity_main_number));
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_main_content).getVisibility());
        // A resource id of 0 skips the margin check, which is used when no count is shown.
        if (marginRight != 0) {
            assertEquals(home.getResources().getDimensionPixelSize(marginRight),
                    ((RelativeLayout.LayoutParams) home.findViewById(R.id.activity_main_number).getLayoutParams()).rightMargin);
        }
    }

    @Test
    public void newCountShowsWithItsMarginByDigitCount() throws Exception {
        // With pictures 1 to 12 in the folder, no stored id gives 12, id 9 gives 12 − 9 = 3 newer
        // pictures, and id 12 leaves the count empty.
        assertCount(null, "12", R.dimen.activity_main_number_marginRight_2_digits);
        assertCount("9", "3", R.dimen.activity_main_number_marginRight_1_digit);
        assertCount("12", "", 0);
        // This adds 1000 copies of picture 1 as ids 13 to 1012 to reach three- and four-digit
        // counts: id 100 gives 1012 − 100 = 912, and no stored id gives 1012.
        for (int id = 13; id <= 1012; id++) {
            Files.copy(new File(data, "1.png").toPath(), new File(data, id + ".png").toPath());
        }
        assertCount("100", "912", R.dimen.activity_main_number_marginRight_3_digits);
        assertCount(null, "1012", R.dimen.activity_main_number_marginRight_4_digits);
    }

    @Test
    public void statusPanelTellsNoInternetAndServerDownAndRefreshRepeats() throws Exception {
        setOnline(false);
        MainActivity home = home();
        assertEquals(home.getString(R.string.activity_internet_info_noInternet), text(home, R.id.activity_internet_info));
        assertEquals(View.GONE, home.findViewById(R.id.activity_internet_progress).getVisibility());
        setOnline(true);
        // The network is back, so refresh repeats the count request, which now succeeds and hides
        // the panel.
        home.findViewById(R.id.activity_internet_refresh).performClick();
        idleUntil(() -> text(home, R.id.activity_main_number).equals("12"));
        assertEquals(View.GONE, home.findViewById(R.id.activity_internet_layout).getVisibility());

        // not 200: an id the server doesn't know
        prefs().edit().putString("mobi.calvalix.preference_LastNewId", "99").commit();
        MainActivity notFound = home();
        // A refused answer shows the server-down text and leaves the refresh button available.
        assertEquals(home.getString(R.string.activity_internet_info_serverDown), text(notFound, R.id.activity_internet_info));
        assertEquals(View.VISIBLE, notFound.findViewById(R.id.activity_internet_refresh).getVisibility());

        // bad JSON
        try (ServerSocket garbage = new ServerSocket(0)) {
            // The proxy port now points at a one-shot socket that answers a well-formed HTTP 200
            // whose four-byte body is not JSON.
            System.setProperty("http.proxyPort", String.valueOf(garbage.getLocalPort()));
            new Thread(() -> {
                try (java.net.Socket s = garbage.accept()) {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\noops".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            assertEquals(home.getString(R.string.activity_internet_info_serverDown), text(home(), R.id.activity_internet_info));
        }

        // unreachable
        server.stop();
        // Calling setAsProxy again undoes the proxy port the bad-JSON step set, and it now leads
        // to the stopped server.
        server.setAsProxy();
        assertEquals(home.getString(R.string.activity_internet_info_serverDown), text(home(), R.id.activity_internet_info));
    }

    @Test
    public void buttonsOpenTheThreeListings() throws Exception {
        MainActivity home = home();
        // Each row pairs a button with the ShowType extra its intent must carry.
        int[][] buttons = {{R.id.activity_main_new, 1}, {R.id.activity_main_best, 31}, {R.id.activity_main_liked, 511}};
        for (int[] button : buttons) {
            home.findViewById(button[0]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(ShowActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(button[1], intent.getIntExtra("mobi.calvalix.ShowActivity.key_ShowType", 0));
        }
    }

    @Test
    public void siteAndVkLinksOpenTheBrowser() throws Exception {
        MainActivity home = home();
        for (int id : new int[] {R.id.activity_main_site, R.id.activity_main_vk}) {
            home.findViewById(id).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://" + text(home, id), intent.getDataString());
        }
    }

    @Test
    public void pushRegistrationIsStoredSentAndNotRepeated() throws Exception {
        // the server unreachable: nothing stored, so the next start registers again
        server.stop();
        home();
        assertNull(prefs().getString(GCM_ID, null));
        // startServer is called by hand here; it copies the pictures into another new temporary
        // folder and starts a server on them.
        startServer();
        home();
        // Registration is sent in the background, so the test waits until the server has received
        // one before reading the stored id.
        idleUntil(() -> !server.registrations.isEmpty());
        String id = prefs().getString(GCM_ID, null);
        assertEquals("", server.registrations.get(id));
        // The stored version is what the next start compares against to decide whether to register
        // again.
        assertEquals(1, prefs().getInt(VERSION, 0));

        // same version: not registered again
        server.registrations.clear();
        home();
        // A negative case has nothing to wait for, so a fixed pause gives a wrongly repeated
        // registration time to arrive before the test checks that none did.
        Thread.sleep(300);
        assertTrue(server.registrations.isEmpty());

        // another version's id: registered again, the old id sent with the new one
        server.registrations.put("old", "7");
        prefs().edit().putString(GCM_ID, "old").putInt(VERSION, 0).commit();
        home();
        idleUntil(() -> !server.registrations.containsKey("old"));
        assertEquals("7", server.registrations.get(id));
        assertEquals(1, prefs().getInt(VERSION, 0));
    }

    @Test
    public void startSendsTheMainScreenView() throws Exception {
        home();
        // The Tracker log lines hold the sent hit parameters; from the home screen only the Main
        // screen view may appear, and no listing's.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(log -> log.msg.contains("&cd=Main") && log.msg.contains("&t=screenview")));
        assertFalse(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&cd=New")));
    }
}
