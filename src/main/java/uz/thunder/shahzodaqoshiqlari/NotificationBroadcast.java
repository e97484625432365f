/*
 * Receives the notification button broadcasts and restarts MusicPlayerService with the matching
 * "action" extra: next, previous, play or close. Any other action does nothing.
 */
package uz.thunder.shahzodaqoshiqlari;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TAG", intent.getAction() + "");

        // The actions compared here are the ones setListeners attached to the notification
        // buttons.
        if (intent.getAction().equals(MusicPlayerService.ACTION_NEXT)) {

            Intent i = new Intent(context, MusicPlayerService.class);
            i.putExtra("action", "next");
            // If the service is already running, startService only delivers a new onStartCommand
            // with this extra.
            context.startService(i);
        } else if (intent.getAction().equals(MusicPlayerService.ACTION_PREVIOUS)) {
            Intent i = new Intent(context, MusicPlayerService.class);
            i.putExtra("action", "previous");
            context.startService(i);
        } else if (intent.getAction().equals(MusicPlayerService.ACTION_PLAY)) {
            Intent i = new Intent(context, MusicPlayerService.class);
            i.putExtra("action", "play");
            context.startService(i);
        } else if (intent.getAction().equals(MusicPlayerService.ACTION_CLOSE)) {
            Intent i = new Intent(context, MusicPlayerService.class);
            i.putExtra("action", "close");
            context.startService(i);
        }
    }
}
