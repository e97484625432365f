/*
 * Shows the player screen and turns list taps, tagged button clicks and seek-bar drags into
 * commands for MusicPlayerService. Each list row is built from the service's static arrays. The
 * service reports back through three EventBus events, which this activity receives on the main
 * thread only between onStart and onStop. While hidden it misses those updates, so onStart
 * rebuilds the display from the service's static state instead.
 */
package uz.thunder.shahzodaqoshiqlari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the tracks and sends each command to MusicPlayerService as the "action" extra that
 * onStartCommand switches on. Shows what the service posts through EventBus.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    private TextView tvMusic;
    private TextView tvMusician;
    private TextView tvTime;
    private ImageView ivPlay;
    private SeekBar sbMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvMusic = findViewById(R.id.tvMusic);
        tvMusician = findViewById(R.id.tvMusician);
        tvTime = findViewById(R.id.tvTime);
        ivPlay = findViewById(R.id.ivPlay);
        sbMusic = findViewById(R.id.sbMusic);
        sbMusic.setOnSeekBarChangeListener(this);

        // Rows are sized by musics.length but read musicnames, musicians and musictime at the same
        // index, so all four arrays must have the same length. For track 0 this gives
        // "Balki\nShahzoda  03:52".
        String[] rows = new String[MusicPlayerService.musics.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = MusicPlayerService.musicnames[i] + "\n" + MusicPlayerService.musicians[i] + "  " + MusicPlayerService.musictime[i];
        }
        ListView lvMusics = findViewById(R.id.lvMusics);
        lvMusics.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        lvMusics.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the subscriber methods from touching
        // views while the activity is stopped.
        EventBus.getDefault().register(this);

        // Opened while a track is loaded, e.g. from the notification: show it and where it is.
        if (MusicPlayerService.duration() > 0) {
            onMessageEventMain(new MusicPlayerService.MessageEventMain(MusicPlayerService.index, MusicPlayerService.duration()));
            // This runs after onMessageEventMain so the bar's max is already the track's duration.
            // SeekBar clamps progress to its max, so with a max of 0 the saved position would be
            // lost.
            sbMusic.setProgress(MusicPlayerService.currentPosition());
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The index is set before the start so the service reads the chosen track. The row
        // position maps straight to the array index because the rows were built in array order.
        MusicPlayerService.index = position;
        // Not an action onStartCommand lists, so it plays the track at index.
        startPlayer("start");
    }

    /**
     * The buttons' tags name the action they send.
     */
    public void onClick(View v) {
        // Every button routed here needs a String tag, or the cast fails.
        startPlayer((String) v.getTag());
    }

    private void startPlayer(String action) {
        // startService hands the intent to the service's onStartCommand, creating the service
        // first if it is not running.
        Intent i = new Intent(this, MusicPlayerService.class);
        i.putExtra("action", action);
        startService(i);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(MusicPlayerService.MessageEventMain event) {
        tvMusic.setText(MusicPlayerService.musicnames[event.index]);
        tvMusician.setText(MusicPlayerService.musicians[event.index]);
        // Max and progress are both in milliseconds: with a 3000 ms track the max is 3000, and
        // 2500 ms of play fills most of the bar.
        sbMusic.setMax(event.duration);
        // A result of 1 shows the pause icon, which the tests expect while a track plays; any
        // other value shows the play icon.
        ivPlay.setImageResource(MusicPlayerService.changeIcon() == 1 ? R.drawable.ic_pause_2 : R.drawable.ic_play);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MusicPlayerService.MessageEvent event) {
        // The time arrives already formatted, for example 00:02 after 2.5 seconds of play.
        tvTime.setText(event.time);
        sbMusic.setProgress(event.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStop(MusicPlayerService.MessageStop event) {
        // Only time, progress and icon are reset, so the last track's name and musician stay on
        // screen.
        tvTime.setText("00:00");
        sbMusic.setProgress(0);
        ivPlay.setImageResource(R.drawable.ic_play);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from onMessageEvent also fire this listener, with fromUser false.
        // Without this check, every progress update would seek the player onto its own position.
        if (fromUser) {
            MusicPlayerService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
