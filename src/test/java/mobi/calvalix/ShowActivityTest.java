/*
 * Robolectric tests of the picture viewer, each listing opened through the home screen's own
 * button intent. They cover paging in batches of five, ordering by likes, and liked state taken
 * from the local likes table and its own listing. They also cover liking and unliking, the save
 * and share panel, the new-pictures dialog and its plural word, failed loads with refresh,
 * double-tap zoom, the ad and the swipe animation. The pager's MPPagerAdapter maps positions to
 * live fragments, which tells the helpers which pages exist and whether each has finished loading.
 * Likes are written straight into the app's SQLite table so the app reads them as its own.
 */
package mobi.calvalix;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import mobi.calvalix.components.MPDialog;
import mobi.calvalix.components.MPItem;
import mobi.calvalix.components.MPPagerAdapter;
import mobi.calvalix.db.DatabaseHelper;
import mobi.calvalix.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowActivityTest extends AppHost {

    /**
     * These fields are set by open for the listing opened last and are read by the helpers and
     * tests below.
     */
    private ShowActivity show;
    private MPPagerAdapter pages;
    private TextView like;

    // Opens a listing with the home screen's button
    private ActivityController<ShowActivity> open(int button) throws Exception {
        MainActivity home = home();
        home.findViewById(button).performClick();
        // The intent the home button started is replayed, so the listing gets the same extras it
        // would get on a device.
        ActivityController<ShowActivity> controller = Robolectric.buildActivity(ShowActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        show = controller.get();
        // The adapter's getMpFragment returns null for positions whose page is not currently
        // created.
        pages = (MPPagerAdapter) ((ViewPager) show.findViewById(R.id.activity_show_pager)).getAdapter();
        like = show.findViewById(R.id.activity_show_like);
        return controller;
    }

    // Opens it and waits for the first picture
    private ActivityController<ShowActivity> loaded(int button) throws Exception {
        ActivityController<ShowActivity> controller = open(button);
        // The like counter is shown only once the current picture has loaded, so its visibility
        // marks the first page as ready.
        idleUntil(() -> like.getVisibility() == View.VISIBLE);
        return controller;
    }

    private void swipeTo(int position) throws InterruptedException {
        ((ViewPager) show.findViewById(R.id.activity_show_pager)).setCurrentItem(position);
        // setCurrentItem alone does not wait for the page. Once its fragment exists and
        // getLoadSuccess is non-null, either true or false, the load has ended either way.
        idleUntil(() -> pages.getMpFragment(position) != null && pages.getMpFragment(position).getLoadSuccess() != null);
    }

    private View view(int position, int id) {
        return pages.getMpFragment(position).getView().findViewById(id);
    }

    private static int likeDrawable(TextView like) {
        // The drawable resource the like background was created from is how the tests tell the
        // like states apart.
        return shadowOf(like.getBackground()).getCreatedFromResId();
    }

    private SQLiteDatabase db() {
        // A new helper on each call opens the app's own database file, so rows written here are
        // the ones the app reads.
        return new DatabaseHelper(app).getWritableDatabase();
    }

    private void insertLike(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("url", "http://api-host.example/pictures/" + id + ".png");
        db().insert("likes", null, values);
    }

    private boolean likeStored(String id) {
        // The check is for exactly one row, so a duplicate insert also counts as not stored.
        return DatabaseUtils.queryNumEntries(db(), "likes", "id=?", new String[] {id}) == 1;
    }

    // Taps the current picture: twice 100 ms apart is a double tap, once a single tap
    private void tap(int position, int times) throws InterruptedException {
        PhotoView image = (PhotoView) view(position, R.id.fragment_mp_image);
        long time = SystemClock.uptimeMillis();
        // Each tap's down and up events are 50 ms apart and the taps start 100 ms apart, so two
        // taps fall within one double-tap window.
        for (int i = 0; i < times; i++, time += 100) {
            image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // Advancing the looper clock by 400 ms lets the delayed gesture callbacks run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void newListingLoadsPagesAndStoresLastNewId() throws Exception {
        loaded(R.id.activity_main_new);
        // The first request brings five pictures, newest first, so the listing opens at id 12 with
        // no likes.
        assertEquals(5, pages.getCount());
        assertEquals("12", show.getCurrentMpItem().getId());
        assertEquals("0", like.getText().toString());
        assertEquals(View.GONE, view(0, R.id.activity_internet_layout).getVisibility());
        // Opening the new listing stores its top id as LastNewId.
        assertEquals("12", prefs().getString("mobi.calvalix.preference_LastNewId", null));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&cd=New")));
        // The push registration is sent again with the new LastNewId as its value.
        idleUntil(() -> "12".equals(server.registrations.get(prefs().getString("mobi.calvalix.preference_GcmRegistrationId", null))));

        // Reaching position 2 of 5 fetches nothing, but position 3 fetches the next five, giving
        // 10 pages that end with id 3. Position 8 of 10 fetches the remaining two of the twelve
        // pictures, and position 11 finds none left, so the count stays at 12.
        swipeTo(2);
        assertEquals(5, pages.getCount());
        swipeTo(3);
        idleUntil(() -> pages.getCount() == 10);
        assertEquals("3", pagesItemId(9));
        swipeTo(8);
        idleUntil(() -> pages.getCount() == 12);
        swipeTo(11);
        Thread.sleep(300);
        assertEquals(12, pages.getCount());
    }

    // The id of the picture at that position, swiped to
    private String pagesItemId(int position) throws InterruptedException {
        swipeTo(position);
        return show.getCurrentMpItem().getId();
    }

    @Test
    public void bestListingLoadsMostLikedFirstAndPages() throws Exception {
        // With these server counts, id 3 (5 likes) comes first and id 8 (2 likes) second, and
        // pictures without likes follow.
        server.likes.put("3", 5);
        server.likes.put("8", 2);
        loaded(R.id.activity_main_best);
        assertEquals("3", show.getCurrentMpItem().getId());
        assertEquals("5", like.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&cd=Best")));
        assertEquals("8", pagesItemId(1));
        swipeTo(3);
        idleUntil(() -> pages.getCount() == 10);
        assertEquals("4", pagesItemId(9));
    }

    @Test
    public void likedPicturesOfAPageShowAsLiked() throws Exception {
        // Id 11 is the second newest, so page 1 shows as liked while page 0 stays off.
        insertLike("11");
        loaded(R.id.activity_main_new);
        assertEquals(R.drawable.activity_show_like_explicit_off, likeDrawable(like));
        swipeTo(1);
        assertEquals(0xFF9988FF, like.getCurrentTextColor());
        assertEquals(R.drawable.activity_show_like_explicit_on, likeDrawable(like));

        // a page's likes read while likes are stored and removed in the background
        DatabaseManager manager = new DatabaseManager(app);
        ArrayList<MPItem> page = new ArrayList<>(Collections.singletonList(show.getCurrentMpItem()));
        // Setting and clearing the like while reading the same page's likes, 100 times, must
        // finish without the shared database throwing.
        for (int i = 0; i < 100; i++) {
            manager.setLike(i % 2 == 0, page.get(0));
            manager.getLikeIds(page);
        }
    }

    @Test
    public void likedListingComesFromTheTableNewestFirst() throws Exception {
        // The liked listing reads only the local table, so it must work with the server stopped;
        // an empty table shows the empty-view text in the status panel.
        server.stop();
        open(R.id.activity_main_liked);
        idleUntil(() -> ((TextView) show.findViewById(R.id.activity_internet_info)).getText().length() > 0);
        assertEquals(show.getString(R.string.activity_internet_info_emptyView),
                ((TextView) show.findViewById(R.id.activity_internet_info)).getText().toString());
        assertEquals(View.VISIBLE, show.findViewById(R.id.activity_internet_layout).getVisibility());

        insertLike("4");
        insertLike("9");
        // Ids 4 and 9 were inserted in that order, and the listing shows the later one first.
        open(R.id.activity_main_liked);
        idleUntil(() -> pages.getCount() == 2 && pages.getMpFragment(0).getLoadSuccess() != null);
        assertEquals("9", show.getCurrentMpItem().getId());
        // In the liked listing the counter text is empty and the implicit-on drawable is used.
        assertEquals("", like.getText().toString());
        assertEquals(R.drawable.activity_show_like_implicit_on, likeDrawable(like));
        // The liked listing sends no screen view of its own; only Main appears.
        assertFalse(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> !log.msg.contains("&cd=Main")));
        assertEquals("4", pagesItemId(1));
    }

    @Test
    public void likeAndUnlikeTheCurrentPicture() throws Exception {
        loaded(R.id.activity_main_new);
        // The count and the drawable change at once on click, while the table row and the server's
        // count follow in the background, hence the waits.
        like.performClick();
        assertEquals("1", like.getText().toString());
        assertEquals(R.drawable.activity_show_like_explicit_on, likeDrawable(like));
        idleUntil(() -> likeStored("12") && server.likes.getOrDefault("12", 0) == 1);

        like.performClick();
        assertEquals("0", like.getText().toString());
        assertEquals(R.drawable.activity_show_like_explicit_off, likeDrawable(like));
        idleUntil(() -> !likeStored("12") && server.likes.get("12") == 0);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&ea=Like")));
    }

    @Test
    public void singleTapSlidesSaveAndShareInAndOut() throws Exception {
        loaded(R.id.activity_main_new);
        // One tap shows the save and share buttons and the next tap hides them again.
        tap(0, 1);
        assertEquals(View.VISIBLE, show.findViewById(R.id.activity_show_save).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.activity_show_share).getVisibility());
        tap(0, 1);
        assertEquals(View.GONE, show.findViewById(R.id.activity_show_save).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.activity_show_share).getVisibility());
    }

    @Test
    public void saveWritesTheJpegAndToasts() throws Exception {
        loaded(R.id.activity_main_new);
        tap(0, 1);
        // Saving follows the reported external-storage state: mounted writes a non-empty JPEG
        // named after the picture's id, and removed ends in the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        show.findViewById(R.id.activity_show_save).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(show.getString(R.string.activity_show_saveSuccess), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.example/12.jpg");
        assertTrue(saved.length() > 0);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&ea=Save")));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        show.findViewById(R.id.activity_show_save).performClick();
        idleUntil(() -> show.getString(R.string.activity_show_saveFail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsThePageLinkToTheAppOrItsWebPage() throws Exception {
        loaded(R.id.activity_main_new);
        tap(0, 1);
        // This is the page link of picture 12. Each share button opens the browser at its site's
        // share address with the link appended.
        String link = "http://api-host.example/n/12.html";
        int[] buttons = {R.id.share_panel_vk, R.id.share_panel_ok, R.id.share_panel_tw, R.id.share_panel_gp, R.id.share_panel_fb};
        String[] pages = {"http://vk.com/share.php?url=", "http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=",
                "https://twitter.com/share?url=", "https://plus.google.com/share?url=", "https://www.facebook.com/sharer/sharer.php?u="};
        for (int i = 0; i < buttons.length; i++) {
            show.findViewById(buttons[i]).performClick();
            Intent browser = shadowOf(show).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(pages[i] + link, browser.getDataString());
        }

        // Once an installed app accepts text/plain ACTION_SEND, the same button sends the link to
        // that package through a chooser instead of a browser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        show.findViewById(R.id.share_panel_tw).performClick();
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private DialogFragment dialog() {
        return (DialogFragment) show.getSupportFragmentManager().findFragmentByTag(MPDialog.TAG);
    }

    @Test
    public void newPicturesDialogOffersToReloadTheNewListing() throws Exception {
        ActivityController<ShowActivity> controller = loaded(R.id.activity_main_new);
        Files.copy(new File(data, "1.png").toPath(), new File(data, "13.png").toPath());
        // Picture 13 is added and the activity restarted, which makes it check for new pictures
        // and show the dialog for one of them.
        controller.pause().stop().restart().resume();
        idleUntil(() -> dialog() != null);
        assertTrue(((TextView) dialog().getDialog().findViewById(R.id.dialog_mp_text)).getText().toString()
                .contains("1 новое изображение"));
        dialog().getDialog().findViewById(R.id.dialog_mp_yes).performClick();
        // Yes dismisses the dialog and reloads the new listing, which now opens at 13 and stores
        // 13 as LastNewId.
        idleUntil(() -> dialog() == null && pages.getCount() > 0 && show.getCurrentMpItem().getId().equals("13"));
        idleUntil(() -> "13".equals(prefs().getString("mobi.calvalix.preference_LastNewId", null)));

        // not again within 30 minutes
        Files.copy(new File(data, "1.png").toPath(), new File(data, "14.png").toPath());
        controller.pause().stop().restart().resume();
        // A fixed pause followed by draining the looper gives the check time to show a dialog it
        // must not show.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());

        // No closes it; stopping the screen dismisses it
        prefs().edit().putLong("mobi.calvalix.preference_DialogTime", 0).commit();
        // DialogTime was just set to 0, so the last dialog lies far in the past and no longer
        // blocks a new one.
        controller.pause().stop().restart().resume();
        idleUntil(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.dialog_mp_no).performClick();
        idleUntil(() -> dialog() == null);
        assertEquals("13", show.getCurrentMpItem().getId());
        // DialogTime is reset again so the next restart shows the dialog even though No was just
        // chosen.
        prefs().edit().putLong("mobi.calvalix.preference_DialogTime", 0).commit();
        controller.pause().stop().restart().resume();
        idleUntil(() -> dialog() != null);
        // Stopping the activity must dismiss the dialog, and draining the looper lets the removal
        // finish.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
    }

    @Test
    public void dialogWordFollowsTheRussianPluralRule() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each pair is a count and its expected word form. Form 1 takes 1, 21, 31 and 101. Form 2
        // takes counts ending in 2 to 4: 2, 4, 32 and 54. Form 3 takes 5, 20, the teens 11 to 14,
        // and 111 and 112.
        int[][] cases = {{1, 1}, {21, 1}, {31, 1}, {101, 1}, {2, 2}, {4, 2}, {32, 2}, {54, 2}, {5, 3}, {11, 3}, {12, 3},
                {14, 3}, {20, 3}, {111, 3}, {112, 3}};
        int[] words = {0, R.string.dialog_mp_text_item_1, R.string.dialog_mp_text_item_2, R.string.dialog_mp_text_item_3};
        for (int[] c : cases) {
            MPDialog dialog = MPDialog.newInstance(c[0]);
            // Each dialog gets its own tag, and executePendingTransactions shows it at once so its
            // view can be read.
            dialog.show(activity.getSupportFragmentManager(), "n" + c[0]);
            activity.getSupportFragmentManager().executePendingTransactions();
            String text = ((TextView) dialog.getDialog().findViewById(R.id.dialog_mp_text)).getText().toString();
            // The count and the word must appear together, followed by a full stop.
            assertTrue(text, text.contains(" " + c[0] + " " + activity.getString(words[c[1]]) + "."));
        }
    }

    @Test
    public void failedPictureShowsImageFailAndRefreshLoadsIt() throws Exception {
        loaded(R.id.activity_main_new);
        tap(0, 1);
        // Position 2 holds id 10. Moving its file out of the folder makes that picture fail to
        // load, while the file is kept aside to put back.
        File picture = new File(data, "10.png"), away = new File(tmp.getRoot(), "10.png");
        Files.move(picture.toPath(), away.toPath());
        swipeTo(2);
        // The failed page hides like, save and share, even though the tap above had shown save and
        // share.
        assertFalse(pages.getMpFragment(2).getLoadSuccess());
        assertEquals(show.getString(R.string.activity_internet_info_imageFail), ((TextView) view(2, R.id.activity_internet_info)).getText().toString());
        assertEquals(View.GONE, like.getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.activity_show_save).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.activity_show_share).getVisibility());

        Files.move(away.toPath(), picture.toPath());
        // The file is back, so the page's own refresh button loads it and restores like and save.
        view(2, R.id.activity_internet_refresh).performClick();
        idleUntil(() -> like.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, show.findViewById(R.id.activity_show_save).getVisibility());
        assertEquals(View.GONE, view(2, R.id.activity_internet_layout).getVisibility());

        // Position 4 holds id 8. With its file gone and the network off, the page reports no
        // Internet rather than an image failure.
        Files.delete(new File(data, "8.png").toPath());
        setOnline(false);
        swipeTo(4);
        assertEquals(show.getString(R.string.activity_internet_info_noInternet), ((TextView) view(4, R.id.activity_internet_info)).getText().toString());
    }

    @Test
    public void doubleTapZoomsToFullWidthThenMaximumThenMinimum() throws Exception {
        loaded(R.id.activity_main_new);
        PhotoView image = (PhotoView) view(0, R.id.fragment_mp_image);
        // The view width divided by the fitted picture width is the scale that fills the width. It
        // must lie strictly between 1 and the maximum so that the three double-tap steps differ.
        float fullWidth = image.getWidth() / image.getDisplayRect().width();
        assertTrue(fullWidth > 1 && fullWidth < image.getMaximumScale());
        float[] expected = {fullWidth, image.getMaximumScale(), image.getMinimumScale()};
        for (float scale : expected) {
            tap(0, 2);
            idleUntil(() -> Math.abs(image.getScale() - scale) < 0.01f);
        }
    }

    @Test
    public void adShowsWhenLoadedAndHidesForThreeDaysOnceOpened() throws Exception {
        ActivityController<ShowActivity> controller = loaded(R.id.activity_main_new);
        View ad = show.findViewById(R.id.activity_show_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Opening the ad hides it and records the current time as AdTime.
        ad.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(prefs().getLong("mobi.calvalix.preference_AdTime", 0) > System.currentTimeMillis() - 60000);
        // A resume within the three-day window keeps the ad hidden.
        controller.pause().resume();
        assertEquals(View.GONE, ad.getVisibility());
        // An AdTime moved 4 × 24 × 3600 × 1000 = 345,600,000 ms into the past is outside the
        // window, so the next resume shows the ad again.
        prefs().edit().putLong("mobi.calvalix.preference_AdTime", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void swipeFadesAndShrinksThePageToTheRight() throws Exception {
        loaded(R.id.activity_main_new);
        ViewPager pager = show.findViewById(R.id.activity_show_pager);
        View right = pages.getMpFragment(1).getView();
        pager.beginFakeDrag();
        // Dragging left by half the width brings the right page halfway in. It is then at alpha
        // 0.5 and scale 0.75, while the page leaving keeps full alpha.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertEquals(0.5f, right.getAlpha(), 0.05f);
        assertEquals(0.75f, right.getScaleX(), 0.05f);
        assertEquals(1f, pages.getMpFragment(0).getView().getAlpha(), 0.01f);
        pager.endFakeDrag();
    }
}
