package am.mediastre.mediastreamplatformsdkandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's Previous / Play / Next buttons and hands each on to
 * MediastreamPlayerService as the app-local broadcast "MINIPLAYER_TRACK", whose "actionname" is
 * the button's action.
 */
public class MediastreamActionService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("MINIPLAYER_TRACK")
                .setPackage(context.getPackageName())
                .putExtra("actionname", intent.getAction()));
    }
}
