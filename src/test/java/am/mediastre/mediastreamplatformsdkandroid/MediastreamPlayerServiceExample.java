/*
 * Drives one life cycle of the player service by hand. It configures the service with a local
 * cover image, creates it and sends startforeground before the main looper runs. It then presses
 * the notification's Play button through its PendingIntent, sends stopforeground and advances the
 * looper clock by the player's kill delay. Each step prints the notification's title, text and
 * buttons, or the stopped flag, instead of asserting anything.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the service the way an app does, with Robolectric as Android, and prints what happens.
 * Not a test: mvn -q test -Dtest=MediastreamPlayerServiceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceExample {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        File cover = File.createTempFile("cover", ".png");
        cover.deleteOnExit();
        // A 64 x 64 all-black PNG in a temp file gives the notification artwork a file: URL, so no
        // network is involved.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", cover);
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.NotificationSongName = "Morning Song";
        config.NotificationDescription = "Radio Uno";
        config.NotificationColor = Color.BLUE;
        config.NotificationImageUrl = cover.toURI().toString();
        MediastreamPlayerService.setupService(config, app, null);

        // Android creates the service and runs its first start command before the main looper.
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).get();
        service.onCreate();
        // Start id 1; the action is the package name plus ".action.startforeground", the same form
        // the tests use.
        service.onStartCommand(new Intent(app.getPackageName() + ".action.startforeground"), 0, 1);
        print("Foreground notification", shadowOf(service).getLastForegroundNotification());
        // idle(0) runs only the tasks already due, here the posted onReady, after which the button
        // shows the Play icon.
        idle(0);

        // actions[1] is Play/Pause; the broadcast its PendingIntent sends is handled when the
        // looper next runs, hence the following idle(0).
        notification().actions[1].actionIntent.send();
        idle(0);
        System.out.println("Pressed Play: player playing = " + MediastreamPlayerService.getMsPlayer().isPlaying());
        print("Redrawn notification", notification());

        service.onStartCommand(new Intent(app.getPackageName() + ".action.stopforeground"), 0, 2);
        // Advancing exactly getTimeToWaitForKillService milliseconds (3000) lets the delayed stop
        // run; the tests show that one millisecond less leaves the service running.
        idle(MediastreamPlayerService.getMsPlayer().getTimeToWaitForKillService());
        System.out.println("After stopforeground and the player's delay: service stopped = "
                + shadowOf(service).isStoppedBySelf());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void print(String heading, Notification notification) {
        System.out.println(heading + ": \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\" / \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
        for (Notification.Action action : notification.actions) {
            // A disabled button is one with no actionIntent; its icon is printed by resource entry
            // name.
            System.out.println("  " + action.title + (action.actionIntent != null ? " enabled" : " disabled")
                    + ", icon " + app.getResources().getResourceEntryName(action.getIcon().getResId()));
        }
    }
}
