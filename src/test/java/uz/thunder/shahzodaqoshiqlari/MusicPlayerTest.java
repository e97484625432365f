/*
 * Checks the player end to end through Launcher. Each test starts from a fresh launch, feeds
 * inputs as the console would, and compares the printed screen and notification lines or the
 * service's static state. The playing() helper folds three facts into one string. A single
 * assertion thereby checks the current track, whether it plays, and whether the MediaPlayer was
 * loaded from that track's resource.
 */
package uz.thunder.shahzodaqoshiqlari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uz.thunder.shahzodaqoshiqlari.Launcher.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job from the app's start, through Launcher, which stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private Activity screen;

    @Before
    public void start() throws Exception {
        // launch resets the service's static player and index, so no test sees the track left by
        // another.
        screen = launch();
    }

    /**
     * The track MusicPlayerService is playing, and whether it plays.
     */
    private static String playing() {
        // Needs mediaPlayer to be non-null. When index 0 plays from musics[0], this gives "Balki
        // playing true".
        return MusicPlayerService.musicnames[MusicPlayerService.index] + (MusicPlayerService.changeIcon() == 1 ? " playing " : " paused ")
                + (shadowOf(MusicPlayerService.mediaPlayer).getSourceResId() == MusicPlayerService.musics[MusicPlayerService.index]);
    }

    @Test
    public void launchListsEveryTrack() {
        // Before any input nothing is loaded, so the texts are empty, the time is 00:00 and there
        // is no notification.
        assertEquals("screen:  |  | 00:00 | ic_play\nnotification: none", show(screen));
        ListView list = screen.findViewById(R.id.lvMusics);
        assertEquals(30, list.getCount());
        assertEquals("Balki\nShahzoda  03:52", list.getItemAtPosition(0));
        assertEquals("Ket\nShahzoda & Shoxrux  03:45", list.getItemAtPosition(29));
    }

    @Test
    public void pickingATrackPlaysAndShowsIt() {
        input(screen, "2");
        // The second pick must replace the first player, and only the last pick, row 5, is shown.
        input(screen, "5");
        assertEquals("To'kilib playing true", playing());
        // The notification's image changes with the track: images1 here, images for track 0 and
        // shahzoda for track 29.
        assertEquals("screen: To'kilib | Shahzoda | 00:00 | ic_pause_2\nnotification: To'kilib | Shahzoda | images1 | ic_pause_2", show(screen));
    }

    @Test
    public void playPausesAndResumesFromScreenAndNotification() {
        // With nothing loaded, the first play starts track 0 and the second pauses it. The
        // notification's play button then toggles the same player.
        input(screen, "play");
        assertEquals("Balki playing true", playing());
        input(screen, "play");
        assertEquals("screen: Balki | Shahzoda | 00:00 | ic_play\nnotification: Balki | Shahzoda | images | ic_play", show(screen));
        input(screen, "ivNotificationPlay");
        assertEquals("Balki playing true", playing());
        assertEquals("screen: Balki | Shahzoda | 00:00 | ic_pause_2\nnotification: Balki | Shahzoda | images | ic_pause_2", show(screen));
        input(screen, "ivNotificationPlay");
        assertEquals("Balki paused true", playing());
    }

    @Test
    public void nextAndPreviousWrapFromScreenAndNotification() {
        // From the last row, 29, next wraps to 0 and previous from 0 wraps back to 29. The steps
        // mix the screen's tags and the notification's buttons.
        input(screen, "29");
        input(screen, "next");
        assertEquals("Balki playing true", playing());
        input(screen, "ivNotificationPrev");
        assertEquals("Ket playing true", playing());
        input(screen, "ivNotificationNext");
        assertEquals("Balki playing true", playing());
        input(screen, "previous");
        assertEquals("Ket playing true", playing());
        assertEquals("screen: Ket | Shahzoda & Shoxrux | 00:00 | ic_pause_2\nnotification: Ket | Shahzoda & Shoxrux | shahzoda | ic_pause_2", show(screen));
    }

    @Test
    public void repeatRestartsThePlayingTrackAndNeedsOne() {
        // With no track loaded, repeat leaves mediaPlayer null. After 1.5 seconds into track 1 it
        // restarts that track, so the position drops below 100 ms.
        input(screen, "repeat");
        assertNull(MusicPlayerService.mediaPlayer);
        input(screen, "1");
        input(screen, "+1500");
        input(screen, "repeat");
        assertEquals("Orzular playing true", playing());
        assertTrue(MusicPlayerService.currentPosition() < 100);
    }

    @Test
    public void shufflePlaysATrackPickedAtRandom() {
        // The pick is random, so this checks only that something plays and that the screen names
        // the track at index.
        input(screen, "shuffle");
        assertTrue(playing().endsWith(" playing true"));
        assertEquals(MusicPlayerService.musicnames[MusicPlayerService.index], Launcher.text(screen.getWindow().getDecorView(), R.id.tvMusic));
    }

    @Test
    public void closeStopsPlayerAndRemovesNotification() {
        input(screen, "2");
        // After 1.5 seconds the player is running when close arrives. Closing leaves duration 0
        // and the track's names on screen, but clears time, icon and notification.
        input(screen, "+1500");
        input(screen, "ivNotificationClose");
        assertNull(MusicPlayerService.mediaPlayer);
        assertEquals(0, MusicPlayerService.duration());
        assertEquals("screen: Mayda Mayda | Shahzoda & Nilufar Usmonova | 00:00 | ic_play\nnotification: none", show(screen));
    }

    @Test
    public void progressShowsAndSeekBarMovesThePlayer() {
        input(screen, "0");
        // 2.5 of the 3 seconds pass, so the time reads 00:02 and progress is at least 2000.
        input(screen, "+2500");
        SeekBar bar = screen.findViewById(R.id.sbMusic);
        assertEquals("screen: Balki | Shahzoda | 00:02 | ic_pause_2", show(screen).split("\n")[0]);
        assertEquals(TRACK_MS, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        // Calls the listener directly with fromUser true, as a drag would. The player position
        // must then be exactly 500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        deliver();
        assertEquals(500, MusicPlayerService.currentPosition());
    }

    @Test
    public void theNextTrackStartsWhenOneEnds() {
        input(screen, "29");
        // Waiting 200 ms past the end of track 29 lets completion fire, and the next track wraps
        // to 0, starting again from 00:00.
        input(screen, "+" + (TRACK_MS + 200));
        assertEquals("Balki playing true", playing());
        assertEquals("screen: Balki | Shahzoda | 00:00 | ic_pause_2\nnotification: Balki | Shahzoda | images | ic_pause_2", show(screen));
    }

    @Test
    public void tappingTheNotificationOpensThePlayingTrack() throws Exception {
        input(screen, "4");
        input(screen, "+1500");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent queues an activity start. open builds that activity, and its
        // onStart restores the track from the service.
        shadowOf(nm).getNotification(9).contentIntent.send();
        Activity opened = open(shadowOf(app).getNextStartedActivity());
        assertEquals("screen: Chiko | Shahzoda | 00:00 | ic_pause_2", show(opened).split("\n")[0]);
        // This progress comes from currentPosition in onStart rather than from an event, so it
        // already reflects the 1.5 seconds played.
        assertTrue(((SeekBar) opened.findViewById(R.id.sbMusic)).getProgress() >= 1500);
    }

    @Test
    public void notificationBroadcastIgnoresOtherActions() {
        // The receiver gets ACTION_PAUSE as the intent's action and queues no service start for
        // it.
        new NotificationBroadcast().onReceive(app, new Intent(MusicPlayerService.ACTION_PAUSE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removingTheTaskStopsTheServiceAndThePlayer() {
        input(screen, "0");
        // The swipe must stop the service, release the player and cancel the notification.
        input(screen, "swipe");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(MusicPlayerService.mediaPlayer);
        assertNull(notification());
        // The progress loop is gone too: nothing is left to run.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
