/*
 * Drives MainActivity end to end under Robolectric: the splash hand-off, the song list, the
 * playback controls, the seek bar, automatic advance, the options menu links and the service
 * start. Playback state lives in the static LoadingScreen.mp3, which most tests read and the
 * @After method clears, along with any thread still running a MainActivity inner-class frame.
 * Tests build the activity through player(), which stores it in the activity field the view
 * helpers read, then step the paused main looper with idle() so that fake playback time passes.
 */
package com.lannelin.jimmycliff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Length in milliseconds that the media info provider gives every track; 200000 ms is 3:20,
     * and idling this long reaches a track's end.
     */
    private static final int DURATION = 200000;
    /**
     * Expected song names in list order, matched exactly, including the trailing space in one of
     * them; in the assertions, index i goes with raw resource t(i+1), so index 3 is R.raw.t4.
     */
    private static final String[] TITLES = {"I Can See Clearly Now", "Many Rivers To Cross",
            "You Can Get It If You Really Want", "The Harder They Come", "Reggae Night",
            "Sitting In Limbo", "Vietnam", "Wonderful World, Beautiful People", "Rebel in Me ",
            "Hard Road To Travel", "Wild World", "Struggling Man", "Miss Jamaica", "We all are one",
            "I Feel Good"};

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void giveTracksADuration() {
        // ShadowMediaPlayer looks up media info for each data source; this provider gives every
        // track DURATION ms and a zero preparation delay, so seek bar maxima and end-of-track
        // events line up with DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @After
    public void stopPlayerAndPollingThreads() throws InterruptedException {
        // The player is static, so without this the next test would start with the previous test's
        // MediaPlayer.
        LoadingScreen.mp3 = null;
        // Interrupting and joining stops polling threads from touching the static player or an old
        // activity after the test; join has no timeout, so a thread that ignores interrupts would
        // hang teardown.
        for (Thread thread : pollingThreads()) {
            thread.interrupt();
            thread.join();
        }
    }

    /**
     * Finds threads by scanning every live thread's stack for a frame whose class name starts with
     * MainActivity$, meaning an inner or anonymous class; one matching frame is enough, hence the
     * break.
     */
    private static Set<Thread> pollingThreads() {
        Set<Thread> found = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    found.add(thread);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds a fresh activity through create, start, resume and visible, and stores it in the
     * field the view helpers read, so call this before any of them.
     */
    private MainActivity player() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Advances the main looper's fake clock by millis, running posted messages and player events
     * due in that span, such as a track's completion.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tapRow(int position) {
        ListView list = activity.findViewById(R.id.songListView);
        // Goes through the list's item click listener with no row view, passing position as both
        // the position and the id.
        list.performItemClick(null, position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.songTitleTV)).getText().toString();
    }

    /**
     * Returns the resource id the play button's drawable was created from, which tells the play
     * icon from the pause icon.
     */
    private int playIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.mPlay)).getDrawable()).getCreatedFromResId();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.mSeekbar);
    }

    @Test
    public void launcherShowsSplashThenThePlayerWithItsSongs() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingScreen.class.getName(), launch.getComponent().getClassName());
        // The launch intent is passed in so the splash receives the intent the launcher would
        // send.
        LoadingScreen splash = Robolectric.buildActivity(LoadingScreen.class, launch).setup().get();

        // Two seconds of main-looper time; the assertions below expect the splash to have started
        // MainActivity and finished by then.
        idle(2000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = activity.findViewById(R.id.songListView);
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((StationClass) list.getAdapter().getItem(i)).getmSongName());
            // A null convertView exercises WordAdapter's inflate branch for each row.
            assertEquals(TITLES[i], ((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        assertTrue(activity.findViewById(R.id.adViewx) instanceof AdView);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        player();

        tapRow(3);

        assertTrue(LoadingScreen.mp3.isPlaying());
        assertEquals(R.raw.t4, shadowOf(LoadingScreen.mp3).getSourceResId());
        assertEquals(TITLES[3], title());
        assertEquals(R.drawable.ic_media_pause, playIcon());
        assertEquals(DURATION, seekBar().getMax());
    }

    @Test
    public void playButtonPlaysThenPauses() {
        player();

        // With no row tapped yet, play starts the first track; a second press pauses the same
        // player.
        click(R.id.mPlay);
        assertTrue(LoadingScreen.mp3.isPlaying());
        assertEquals(TITLES[0], title());
        assertEquals(R.drawable.ic_media_pause, playIcon());

        click(R.id.mPlay);
        assertFalse(LoadingScreen.mp3.isPlaying());
        assertEquals(R.drawable.ic_media_play, playIcon());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        player();
        MediaPlayer first = LoadingScreen.mp3;

        click(R.id.mNext);
        assertEquals(TITLES[1], title());
        assertEquals(R.raw.t2, shadowOf(LoadingScreen.mp3).getSourceResId());
        // Moving on must release the old player, which ShadowMediaPlayer reports as State.END.
        assertEquals(State.END, shadowOf(first).getState());
        click(R.id.mPrevious);
        assertEquals(TITLES[0], title());
        assertTrue(LoadingScreen.mp3.isPlaying());
    }

    @Test
    public void nextStopsAtTheLastTrackAndPreviousAtTheFirst() {
        player();

        // Previous on the first track stays on it and still loads t1; after tapping row 14, next
        // stays on t15 and keeps playing.
        click(R.id.mPrevious);
        assertEquals(TITLES[0], title());
        assertEquals(R.raw.t1, shadowOf(LoadingScreen.mp3).getSourceResId());

        tapRow(14);
        click(R.id.mNext);
        assertEquals(TITLES[14], title());
        assertEquals(R.raw.t15, shadowOf(LoadingScreen.mp3).getSourceResId());
        assertTrue(LoadingScreen.mp3.isPlaying());
    }

    @Test
    public void seekBarSeeksOnlyOnUserDragsAndShowsThePosition() throws Exception {
        player();
        click(R.id.mPlay);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();

        // The third argument says whether the user made the change; only true should seek, so the
        // false call at 1000 ms must leave the position at 60000.
        listener.onProgressChanged(seekBar(), 60000, true);
        // Idling runs any work posted to the main looper before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, LoadingScreen.mp3.getCurrentPosition());
        listener.onProgressChanged(seekBar(), 1000, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, LoadingScreen.mp3.getCurrentPosition());

        // The private handler is reached by reflection; the message's what is 125000, and the test
        // expects the handler to take it as a position in ms, setting progress 125000 and the
        // label 2:05.
        Field field = MainActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Message.obtain((Handler) field.get(activity), 125000).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(125000, seekBar().getProgress());
        assertEquals("2:05", ((TextView) activity.findViewById(R.id.countdownTimer)).getText().toString());
    }

    @Test
    public void timeLabelPadsSecondsButNotMinutes() {
        MainActivity activity = player();

        // 125000 ms is 125 s, which is 2 minutes and 5 seconds; 60999 ms truncates to 60 s, giving
        // 1:00; 754000 ms is 754 s, giving 12:34 with minutes unpadded.
        assertEquals("0:05", activity.createTimeLabel(5000));
        assertEquals("2:05", activity.createTimeLabel(125000));
        assertEquals("1:00", activity.createTimeLabel(60999));
        assertEquals("12:34", activity.createTimeLabel(754000));
    }

    @Test
    public void theNextTrackPlaysWhenOneEnds() {
        player();
        click(R.id.mPlay);
        MediaPlayer first = LoadingScreen.mp3;

        // One full DURATION reaches the first track's end, so its completion moves on to track 2
        // and releases the first player; another DURATION moves on to track 3.
        idle(DURATION);
        assertEquals(TITLES[1], title());
        assertEquals(R.raw.t2, shadowOf(LoadingScreen.mp3).getSourceResId());
        assertTrue(LoadingScreen.mp3.isPlaying());
        assertEquals(State.END, shadowOf(first).getState());

        idle(DURATION);
        assertEquals(TITLES[2], title());
    }

    @Test
    public void playbackStopsAfterTheLastTrackAndPlayStartsItAgain() {
        player();
        // Row 13 is the second-to-last track; when it ends the last one plays, and when that ends
        // playback stops on it rather than wrapping to the first.
        tapRow(13);
        MediaPlayer ended = LoadingScreen.mp3;

        idle(DURATION);
        assertEquals(TITLES[14], title());
        assertTrue(LoadingScreen.mp3.isPlaying());
        assertEquals(State.END, shadowOf(ended).getState());
        // EMULATE has ShadowMediaPlayer answer calls made in an invalid state the way a device
        // player would, rather than with its default handling.
        shadowOf(LoadingScreen.mp3).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        idle(DURATION);
        assertEquals(TITLES[14], title());
        assertFalse(LoadingScreen.mp3.isPlaying());

        // Play after the end restarts the last track, t15, not the first.
        click(R.id.mPlay);
        assertTrue(LoadingScreen.mp3.isPlaying());
        assertEquals(R.raw.t15, shadowOf(LoadingScreen.mp3).getSourceResId());
    }

    /**
     * Idling lets the toolbar menu be built before its items are looked up; this layout's action
     * bar is an appcompat Toolbar.
     */
    private Menu optionsMenu() {
        player();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /**
     * Selecting an item must report it as handled; the data of the next activity started through
     * the application shows which link was opened.
     */
    private String openedBy(Menu menu, int item) {
        assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void menuItemsOpenTheirLinks() {
        Menu menu = optionsMenu();
        int[] items = {R.id.rateApp, R.id.otherApps, R.id.privacyPol};
        int[] titles = {R.string.rateString, R.string.moreApps, R.string.privacyPolly};
        for (int i = 0; i < items.length; i++) {
            CharSequence shown = menu.findItem(items[i]).getTitle();
            // Each title is a space followed by the string, with one ImageSpan over the first
            // character, which is the space.
            assertEquals(" " + activity.getString(titles[i]), shown.toString());
            ImageSpan[] stars = ((Spanned) shown).getSpans(0, 1, ImageSpan.class);
            assertEquals(1, stars.length);
        }

        // With activity checks off, startActivity does not fail, so the store-scheme intents are
        // the ones recorded.
        assertEquals("market://details?id=com.lannelin.jimmycliff", openedBy(menu, R.id.rateApp));
        assertTrue(openedBy(menu, R.id.otherApps).startsWith("market://search?q="));
        assertEquals("https://privacy.example/policy", openedBy(menu, R.id.privacyPol));
    }

    @Test
    public void menuFallsBackToTheWebWhenNoStoreIsInstalled() {
        Menu menu = optionsMenu();
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // store-scheme intent fails and only the https filter added above matches, forcing the web
        // fallback.
        shadowOf(app).checkActivities(true);

        assertEquals("https://play.google.com/store/apps/details?id=com.lannelin.jimmycliff",
                openedBy(menu, R.id.rateApp));
        assertTrue(openedBy(menu, R.id.otherApps).startsWith("https://play.google.com/store/apps/search?q="));
    }

    @Test
    public void recreatingKeepsTheMusicAndShowsItWithOnePollingThread() throws InterruptedException {
        // The controller is kept so the same activity can be recreated, as on a configuration
        // change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.mNext);
        MediaPlayer playing = LoadingScreen.mp3;

        activity = controller.recreate().get();

        // The static player survives recreation; the new activity must show its duration and the
        // pause icon.
        assertSame(playing, LoadingScreen.mp3);
        assertTrue(playing.isPlaying());
        assertEquals(DURATION, seekBar().getMax());
        assertEquals(R.drawable.ic_media_pause, playIcon());
        // This sleep is real time, giving polling threads from both activities time to run or
        // stop, so the count shows they were not duplicated.
        Thread.sleep(2000);
        assertEquals(1, pollingThreads().size());
    }

    @Test
    public void playerStartsTheNotificationServiceOnce() {
        player();
        assertEquals(JamaicaService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Reporting JamaicaService as already running means the second activity must not start it
        // again, so no further service start is recorded.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, JamaicaService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        player();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
