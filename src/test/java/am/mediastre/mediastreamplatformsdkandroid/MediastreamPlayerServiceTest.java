package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static MediastreamPlayerConfig config(String song) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.NotificationSongName = song;
        config.NotificationDescription = "Live";
        return config;
    }

    /** Creates the service and sends startforeground before the main looper runs, as Android does. */
    private MediastreamPlayerService start(MediastreamPlayerConfig config) {
        MediastreamPlayerService.setupService(config, context, null);
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).get();
        service.onCreate();
        service.onStartCommand(new Intent(context.getPackageName() + ".action.startforeground"), 0, 1);
        return service;
    }

    private Notification posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static int playIcon(Notification notification) {
        return notification.actions[1].getIcon().getResId();
    }

    @Test
    public void startforegroundPostsTheMediaNotificationThenFollowsOnReady() {
        MediastreamPlayerService service = start(config("Song"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Previous", foreground.actions[0].title);
        assertEquals("Play", foreground.actions[1].title);
        assertEquals("Next", foreground.actions[2].title);
        assertEquals(R.drawable.ic_pause_notification, playIcon(foreground));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_notification, playIcon(posted()));
    }
}
