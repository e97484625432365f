/*
 * Plays a fixed list of raw audio tracks in a started service and mirrors the playback state in an
 * ongoing notification and on the EventBus. Commands arrive as an "action" extra in
 * onStartCommand. Each one adjusts the shared static index and usually calls playAudio, which
 * replaces the single static MediaPlayer, restarts the 100 ms progress loop and rebuilds the
 * notification. The static fields index, mediaPlayer, nm and nc are shared by instance methods and
 * static helpers, so setContent and the paused/playing branch of processPlayRequest need
 * createNotification to have run first. The arrays musics, images, musicnames, musicians and
 * musictime are all read with the same index, so they must keep the same length and order.
 */
package uz.thunder.shahzodaqoshiqlari;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MusicPlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Posted by stopAudio after the player has been released. It carries no data.
     */
    public static class MessageStop {

    }

    /**
     * Posted about every 100 ms by the progress loop. time is the position as "mm:ss" and progress
     * is the same position in milliseconds.
     */
    public static class MessageEvent {
        public String time = "";
        public int progress = 0;

        public MessageEvent(String time, int progress) {
            this.time = time;
            this.progress = progress;
        }
    }

    /**
     * Posted whenever a track starts or play is toggled. index is the track's index and duration
     * its length in milliseconds.
     */
    public static class MessageEventMain {
        public int index = 0;
        public int duration = 0;

        public MessageEventMain(int index, int duration) {
            this.index = index;
            this.duration = duration;
        }
    }

    /**
     * Broadcast actions for the notification buttons, wired in setListeners. NotificationBroadcast
     * turns them back into "action" extras for onStartCommand.
     */
    public static final String ACTION_PLAY = "uz.thunder.shahzodaqoshiqlari.PLAY";
    public static final String ACTION_PAUSE = "uz.thunder.shahzodaqoshiqlari.PAUSE";
    public static final String ACTION_PREVIOUS = "uz.thunder.shahzodaqoshiqlari.PREVIOUS";
    public static final String ACTION_NEXT = "uz.thunder.shahzodaqoshiqlari.NEXT";
    public static final String ACTION_CLOSE = "uz.thunder.shahzodaqoshiqlari.CLOSE";

    /**
     * Current position in all the parallel arrays. As a static int it starts at 0. Next, previous
     * and completion wrap it within 0..musics.length-1.
     */
    public static int index;
    /**
     * nm and nc stay null until createNotification runs, and setContent dereferences both without
     * a check.
     */
    public static NotificationManager nm;
    public static NotificationCompat.Builder nc;

    /**
     * Raw resource ids in playback order. Position 0 holds R.raw.music27, so the file numbers do
     * not match the positions.
     */
    public static int[] musics = {R.raw.music27, R.raw.music28, R.raw.music29, R.raw.music0, R.raw.music1, R.raw.music2,
            R.raw.music3, R.raw.music4, R.raw.music5, R.raw.music6, R.raw.music7, R.raw.music8, R.raw.music9, R.raw.music10,
            R.raw.music11, R.raw.music12, R.raw.music13, R.raw.music14, R.raw.music15, R.raw.music16, R.raw.music17, R.raw.music18,
            R.raw.music19, R.raw.music20, R.raw.music21, R.raw.music22, R.raw.music23, R.raw.music24, R.raw.music25, R.raw.music26};
    /**
     * Artwork for each position in musics, shown by setContent.
     */
    public static int[] images = {R.drawable.images, R.drawable.images0, R.drawable.images1, R.drawable.images, R.drawable.images0, R.drawable.images1,
            R.drawable.shahzoda, R.drawable.images2, R.drawable.images4, R.drawable.images, R.drawable.images0, R.drawable.images1,
            R.drawable.images2, R.drawable.images4, R.drawable.shahzoda, R.drawable.images, R.drawable.images0, R.drawable.images1,
            R.drawable.images2, R.drawable.images4, R.drawable.images, R.drawable.images0, R.drawable.images1, R.drawable.shahzoda,
            R.drawable.images2, R.drawable.images4, R.drawable.images, R.drawable.images0, R.drawable.images1, R.drawable.shahzoda};
    /**
     * Titles, read by setContent with the same index as musics.
     */
    public static String[] musicnames = {"Balki", "Orzular", "Mayda Mayda", "Shoshma", "Chiko", "To'kilib",
            "Yor yorlar", "Yurak", "Qaynona", "Ayrilamiz", "Rahmat hayot", "Kel", "Aldagan sen", "Aromat", "Begim", "Bilaman",
            "Jajji qizaloq", "Love you", "Men o'sha", "Oyijon-Adajon", "Sening shahringda", "Sog'inib", "Yana yomg'ir", "Yo'l ber",
            "Samolyot", "Alo", "Yonaman", "O'zbegim", "Muhabbatim", "Ket"};
    public static String[] musicians = {"Shahzoda", "Shahzoda", "Shahzoda & Nilufar Usmonova", "Shahzoda & Shohruhxon", "Shahzoda",
            "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda & Shohruhxon", "Shahzoda", "Shahzoda",
            "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda", "Shahzoda",
            "Shahzoda", "Shahzoda & Shohruhxon", "Shahzoda & Ulug'bek Rahmatullayev", "Shahzoda", "Shahzoda & Rashid Halikov", "Shahzoda & Shoxrux"};
    /**
     * Display lengths as "mm:ss", one per track in musics order.
     */
    public static String[] musictime = {"03:52", "04:15", "02:59", "03:16", "03:23", "03:38",
            "03:37", "03:30", "03:02", "03:49", "03:07", "03:45", "03:33", "03:28", "03:57", "03:53",
            "03:20", "04:02", "03:34", "03:18", "03:30", "03:21", "03:30", "03:29", "03:32", "03:17", "03:15", "03:31", "04:00",
            "03:45"};

    /**
     * The one shared player. Null means nothing is loaded, either before the first play or after
     * stopAudio. The static accessors below return 0 for null.
     */
    public static MediaPlayer mediaPlayer = null;

    /**
     * Last polled position in milliseconds, written by UpdateSongTime.
     */
    private double startTime = 0.0;
    private double finalTime = 0.0;
    /**
     * The Handler is built while the service is constructed, so UpdateSongTime runs on that
     * thread's looper.
     */
    private Handler myHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Any action not listed falls to default, which plays the current index from the start.
        switch (intent.getStringExtra("action")) {
            case "play":
                processPlayRequest();
                break;

            case "next":
                processNextRequest();
                break;

            case "previous":
                processPrevRequest();
                break;

            case "repeat":
                processRepeatRequest();
                break;

            case "shuffle":
                processShuffleRequest();
                break;

            case "close":
                stopAudio();
                break;

            default:
                playAudio();
                break;
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so that command runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Runs when the app's task is removed. It stops playback, cancels the notification, stops
        // the progress loop and ends the service.
        stopAudio();
        myHandler.removeCallbacks(UpdateSongTime);
        stopSelf();
    }

    /**
     * With no player, this starts the current track. Otherwise it toggles pause/start and redraws
     * the play button for the new state. In both cases it posts MessageEventMain so listeners can
     * sync.
     */
    public void processPlayRequest() {

        if (mediaPlayer == null) {
            playAudio();
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
                } else {
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);
                }
            }

            // Reusing id 9 replaces the existing notification instead of adding a second one.
            nm.notify(9, nc.build());
        }
        EventBus.getDefault().post(new MessageEventMain(index, mediaPlayer.getDuration()));
    }

    public void processNextRequest() {
        index++;
        // Wraps forward. With 30 tracks, index 29 becomes 30 and is reset to 0.
        if (index >= musics.length) index = 0;
        playAudio();
    }

    public void processPrevRequest() {
        index--;
        // Wraps backward. Index 0 becomes -1 and is reset to the last track, 29.
        if (index < 0) index = musics.length - 1;
        playAudio();
    }

    /**
     * Releases any old player first, so only one MediaPlayer exists at a time. MediaPlayer.create
     * prepares the raw resource before returning, so start can follow at once.
     */
    public void playAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(getApplicationContext(), musics[index]);
        // Completion advances to the next track through onCompletion.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();

        // Keep a single progress loop running
        myHandler.removeCallbacks(UpdateSongTime);
        // The first tick comes 100 ms after the track starts.
        myHandler.postDelayed(UpdateSongTime, 100);

        EventBus.getDefault().post(new MessageEventMain(index, mediaPlayer.getDuration()));

        // Builds a new builder and views for each track, which discards any earlier edits to them.
        createNotification(getApplicationContext());
    }

    /**
     * Restarts the current track at 0 ms. It keeps the same player and notification, and does
     * nothing when there is no player.
     */
    public void processRepeatRequest() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }

    }

    public void processShuffleRequest() {
        // nextInt(30) yields 0..29, so it can pick the track that is already playing.
        index = new Random().nextInt(musics.length);
        playAudio();
    }

    /**
     * Returns 1 when playing, and 0 when paused or when no player exists.
     */
    public static int changeIcon() {
        if (mediaPlayer == null) {
            return 0;
        } else {
            if (mediaPlayer.isPlaying())
                return 1;
            else {
                return 0;
            }
        }
    }

    /**
     * Returns the length in milliseconds, or 0 when there is no player.
     */
    public static int duration() {
        int t = 0;

        if (mediaPlayer != null) {
            t = mediaPlayer.getDuration();
        }

        return t;
    }

    /**
     * Returns the position in milliseconds, or 0 when there is no player.
     */
    public static int currentPosition() {
        int t = 0;

        if (mediaPlayer != null) {
            t = mediaPlayer.getCurrentPosition();
        }

        return t;
    }

    /**
     * Ignored when there is no player.
     */
    public static void seekTo(int t) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(t);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Does nothing when no player exists, so MessageStop is posted only when a player was actually
     * released. The progress loop keeps rescheduling but posts nothing while mediaPlayer is null.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

            EventBus.getDefault().post(new MessageStop());

            // Clears the ongoing notification together with every other notification this app has
            // posted.
            nm.cancelAll();
        }

    }

    /**
     * Advances and wraps like processNextRequest, but does not go through playAudio. It reuses the
     * existing progress loop and only refreshes the current notification's views through
     * setContent.
     */
    public void onCompletion(MediaPlayer mp) {
        index++;
        if (index >= musics.length) index = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(getApplicationContext(), musics[index]);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();

        setContent();
        EventBus.getDefault().post(new MessageEventMain(index, mediaPlayer.getDuration()));

    }

    /**
     * Writes artist, title and artwork for index into the big view. It shows the pause icon while
     * playing and the play icon otherwise, then re-posts id 9.
     */
    public static void setContent() {
        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusician, musicians[index]);
        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusic, musicnames[index]);
        nc.getBigContentView().setImageViewResource(R.id.ivNotification, images[index]);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
            } else {
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);
            }
        }

        nm.notify(9, nc.build());

    }

    /**
     * Each call makes a fresh RemoteViews and builder. setContent fills them and posts once before
     * the channel and click intents are set. The final notify re-posts with the buttons wired.
     */
    public static void createNotification(Context context) {

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        nc = new NotificationCompat.Builder(context, "notify_001");
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent in = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes a tap
        // open a fresh MainActivity task.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        nc.setContentIntent(pIntent);
        // An ongoing notification cannot be swiped away. Only the close button or onTaskRemoved
        // clears it.
        nc.setOngoing(true);
        nc.setOnlyAlertOnce(true);
        nc.setSmallIcon(R.drawable.ic_headphones);

        nc.setAutoCancel(false);
        nc.setCustomBigContentView(remoteView);
        nc.setContentTitle("Music Player");
        nc.setContentText("Control Audio");

        setContent();

        // Notification channels exist only from API 26. Creating a channel again with the same id
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "shahzodaqoshiqlari";
            String channelName = "channel human readable title";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            nm.createNotificationChannel(channel);
            nc.setChannelId(channelId);
        }

        Log.d("qoshiq", "in createnotification");

        setListeners(remoteView, context);

        nm.notify(9, nc.build());
    }

    /**
     * All four intents use request code 0 but carry different actions, so each gets its own
     * PendingIntent. A tap sends a broadcast that NotificationBroadcast forwards to the service.
     */
    public static void setListeners(RemoteViews view, Context context) {
        Intent prevIntent = new Intent(ACTION_PREVIOUS);
        Intent nextIntent = new Intent(ACTION_NEXT);
        Intent playIntent = new Intent(ACTION_PLAY);
        Intent closeIntent = new Intent(ACTION_CLOSE);

        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationPrev, pendingPrevIntent);

        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationNext, pendingNextIntent);

        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationPlay, pendingPlayIntent);

        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationClose, pendingCloseIntent);
        Log.d("qoshiq", "in setListeners");
    }

    /**
     * Polls every 100 ms and reschedules itself unconditionally. One loop runs until
     * removeCallbacks, which playAudio calls before posting a new one.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                // Any exception from reading or posting is swallowed, and the loop still
                // reschedules below.
                try {
                    startTime = currentPosition();

                    // mm:ss, minutes not wrapped at the hour
                    long minutes = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
                    // Seconds are the remainder after whole minutes. For example, 125400 ms gives
                    // 2 minutes and 125-120 = 5 seconds, shown as "02:05".
                    long seconds = TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));
                    String hms = (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);

                    EventBus.getDefault().post(new MessageEvent(hms, (int) startTime));
                } catch (Exception ignored) {

                }
            }

            myHandler.postDelayed(this, 100);
        }
    };
}
