/*
 * Drives the app under Robolectric as a small console: each word of the input property becomes a
 * tap, a time step or a recents swipe. After each word the screen and the notification are
 * printed. launch builds the one MusicPlayerService and keeps it in the static service field, so
 * launch must run before input, deliver or notification. deliver then feeds that service every
 * intent the app queued with startService. The static app and service fields are shared with
 * MusicPlayerTest, which imports them.
 */
package uz.thunder.shahzodaqoshiqlari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app in Robolectric, which stands in for the device: it launches the manifest's launcher
 * activity, hands each service start that the app makes to the one running MusicPlayerService, and
 * prints what the screen and the notification show. Robolectric's MediaPlayer plays in place of the
 * device's, told that each track is TRACK_MS long, as the placeholder tones are.
 * <p>
 * mvn -q test -Dtest=Launcher -Dinput="3 play ivNotificationNext +1000" taps list row 3, the
 * screen's play button and the notification's next button, then lets a second pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Reported as every track's duration. Waiting TRACK_MS + 200 therefore carries any track past
     * its end.
     */
    static final int TRACK_MS = 3000;

    static Application app;
    static ServiceController<MusicPlayerService> service;

    @Test
    public void run() throws Exception {
        Activity screen = launch();
        System.out.println(show(screen));
        // A missing property splits into one empty word, which is skipped, so only the starting
        // state is printed.
        for (String input : System.getProperty("input", "").split(" ")) {
            if (!input.isEmpty()) {
                System.out.println("> " + input);
                input(screen, input);
                System.out.println(show(screen));
            }
        }
    }

    /**
     * A number taps that row of the list, +MS lets that much time pass, an id from the notification
     * clicks that button there, swipe removes the app from recents, and any other word clicks the
     * screen's button with that tag.
     */
    static void input(Activity screen, String input) {
        if (input.startsWith("+")) {
            // Runs every main-looper task due within that time, so the service's scheduled
            // progress updates and track completion fire as they would on a device. For example,
            // +1500 advances 1.5 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(input.substring(1))));
        } else if (input.matches("\\d+")) {
            ListView list = screen.findViewById(R.id.lvMusics);
            int row = Integer.parseInt(input);
            // performItemClick needs a row view, so getView builds one from the adapter. Position
            // and id are both the row number, which reaches MainActivity.onItemClick like a tap.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (input.startsWith("ivNotification")) {
            // The word is looked up as a view id in the app's resources and clicked in a freshly
            // inflated copy of the notification. Whatever intent that click sends is handed on by
            // deliver below.
            notification().findViewById(app.getResources().getIdentifier(input, "id", app.getPackageName())).performClick();
        } else if (input.equals("swipe")) {
            // The activity's own intent is passed as the removed task's intent.
            service.get().onTaskRemoved(screen.getIntent());
        } else {
            screen.getWindow().getDecorView().findViewWithTag(input).performClick();
        }
        // Every input ends here, so the service has handled its commands before the state is
        // printed.
        deliver();
    }

    /**
     * Starts the app as a fresh process would, and opens the manifest's launcher activity.
     */
    static Activity launch() throws Exception {
        // Every data source gets the same TRACK_MS duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The service keeps its player and index in static fields, which outlive a single test.
        // Clearing them makes each launch start with nothing loaded and track 0 selected.
        MusicPlayerService.mediaPlayer = null;
        MusicPlayerService.index = 0;
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only. Intents reach the service solely through deliver.
        service = Robolectric.buildService(MusicPlayerService.class).create();
        // Uses the manifest's launcher intent rather than naming MainActivity, so the run follows
        // whichever activity the app declares.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(start);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component. This works both for the
        // launcher intent and for activity starts the app makes, such as the notification's
        // content intent.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so onStart has
        // registered it on EventBus before any input arrives.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Hands each broadcast and service start on, as Android does, until none is left.
     */
    static void deliver() {
        // Idles first so posted work, such as a broadcast from a notification click, runs and
        // queues its service start before the loop checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each command, since handling one can post events or queue
        // another start. The loop ends only when no start is queued.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            service.get().onStartCommand(start, 0, 0);
        }
    }

    /**
     * The player notification as the system draws it, or null when there is none.
     */
    static View notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(9);
        // Inflates the expanded RemoteViews into a real view tree so its texts, images and buttons
        // can be read and clicked. Each call builds a new tree.
        return n == null ? null : n.bigContentView.apply(app, null);
    }

    static String show(Activity screen) {
        View v = screen.getWindow().getDecorView();
        // Produces four fields joined by " | ", for example "screen: Balki | Shahzoda | 00:00 |
        // ic_pause_2".
        String s = "screen: " + text(v, R.id.tvMusic) + " | " + text(v, R.id.tvMusician) + " | " + text(v, R.id.tvTime) + " | " + image(v, R.id.ivPlay);
        View n = notification();
        return s + "\nnotification: " + (n == null ? "none" : text(n, R.id.tvNotificationMusic) + " | " + text(n, R.id.tvNotificationMusician)
                + " | " + image(n, R.id.ivNotification) + " | " + image(n, R.id.ivNotificationPlay));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String image(View v, int id) {
        // Names the drawable by the resource it was created from, so ic_play or ic_pause_2 is
        // printed. This needs the image to have been set from a resource id.
        return app.getResources().getResourceEntryName(shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
}
