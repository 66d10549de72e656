/*
 * Robolectric tests of MediastreamPlayerService from the app's side. Each test calls setupService,
 * creates the service and usually sends startforeground before idling the main looper, as Android
 * does. It then checks the notification posted under id 1, the player's state, the recorded
 * callback names, the wake and Wi-Fi locks, or the start and stop results. Button presses are
 * replayed either by sending the notification actions' PendingIntents or by broadcasting
 * MINIPLAYER_TRACK directly. Every redraw is read back from the shadow NotificationManager.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final String startforeground = context.getPackageName() + ".action.startforeground";
    private final List<String> events = new ArrayList<>();
    /** The caller's callback: records the name of each event. */
    private final MediastreamPlayerCallback callback = (MediastreamPlayerCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
            (proxy, method, args) -> {
                // The proxy handles every interface method the same way, so events holds the names
                // of all callbacks in call order; null suits these methods, which all return void.
                events.add(method.getName());
                return null;
            });
    /**
     * Kept from start so that a test can later destroy the service through its life cycle.
     */
    private ServiceController<MediastreamPlayerService> controller;

    private static MediastreamPlayerConfig config(String song) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.NotificationSongName = song;
        config.NotificationDescription = "Live";
        return config;
    }

    /** A 5 x 3 image file, as a file: URL. */
    private String imageUrl() throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each test may call imageUrl
        // only once.
        File file = folder.newFile("cover.png");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    /** Creates the service and sends startforeground before the main looper runs, as Android does. */
    private MediastreamPlayerService start(MediastreamPlayerConfig config) {
        // The five-argument setup registers callback, so events starts recording with onReady.
        MediastreamPlayerService.setupService(config, context, null, callback, null);
        controller = Robolectric.buildService(MediastreamPlayerService.class);
        MediastreamPlayerService service = controller.get();
        service.onCreate();
        // Called straight after onCreate with no idle in between, so the posted onReady has not
        // run yet when the foreground notification is built.
        service.onStartCommand(new Intent(startforeground), 0, 1);
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        // Returns null when nothing was posted under id 1, which the last test relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static int icon(Notification notification, int action) {
        return notification.actions[action].getIcon().getResId();
    }

    private void track(String actionName) {
        // Imitates the rebroadcast of MediastreamActionService without a notification press;
        // idling then delivers it on the main looper.
        context.sendBroadcast(new Intent("MINIPLAYER_TRACK").putExtra("actionname", actionName));
        idle();
    }

    private int activeWifiLocks() {
        return shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void createBuildsThePlayerWithTheCallersCallbackLocksAndLauncherIntent() {
        MediastreamPlayerService.setupService(config("Song"), context, null, callback, null);
        Robolectric.buildService(MediastreamPlayerService.class).create();
        assertNotNull(MediastreamPlayerService.getMsPlayer());
        // The tests expect that the posted onReady has already run after create(), that the wake
        // lock is held and that exactly one Wi-Fi lock is active right after creation.
        assertEquals(List.of("onReady"), events);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, activeWifiLocks());

        start(config("Song"));
        // With no content intent set, the notification opens the launcher entry of the class of
        // the context passed to setupService, here the test application.
        Intent launcher = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(context.getClass().getName(), launcher.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void startforegroundPostsTheMediaNotificationThenFollowsOnReady() throws Exception {
        MediastreamPlayerConfig config = config("Song");
        config.NotificationColor = 0xFF2196F3;
        config.NotificationImageUrl = imageUrl();
        // Read before any idle: the Play/Pause button still carries the Pause icon. Previous and
        // Next are gray with no intent, because the data's hasPrevious and hasNext default to
        // false.
        Notification foreground = shadowOf(start(config)).getLastForegroundNotification();
        assertEquals("Song", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF2196F3, foreground.color);
        // The large icon is the 5 x 3 test image, so a width of 5 shows that it was loaded from
        // the file: URL.
        assertEquals(5, foreground.getLargeIcon().getBitmap().getWidth());
        assertEquals("Previous", foreground.actions[0].title);
        assertEquals("Play", foreground.actions[1].title);
        assertEquals("Next", foreground.actions[2].title);
        assertEquals(R.drawable.ic_previous_notification_gray, icon(foreground, 0));
        assertNull(foreground.actions[0].actionIntent);
        assertEquals(R.drawable.ic_pause_notification, icon(foreground, 1));
        assertEquals(R.drawable.ic_next_notification_gray, icon(foreground, 2));
        assertNull(foreground.actions[2].actionIntent);

        // Idling delivers onReady, after which the button switches to the Play icon, since nothing
        // is playing.
        idle();
        assertEquals(R.drawable.ic_play_notification, icon(posted(), 1));
    }

    @Test(timeout = 10000)
    public void aSilentArtworkServerDelaysStartforegroundOnlyBriefly() throws Exception {
        // With a backlog of 1 on loopback, the socket takes the connection but never answers, so
        // the artwork request gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MediastreamPlayerConfig config = config("Song");
            config.NotificationImageUrl = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/cover.png";
            long begin = System.nanoTime();
            Notification foreground = shadowOf(start(config)).getLastForegroundNotification();
            // Start must return within 5 seconds, well inside the 10-second test timeout, and the
            // large icon must fall back to the same placeholder color as without a config.
            assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5));
            assertEquals(Color.rgb(40, 40, 90), foreground.getLargeIcon().getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void withoutMediaConfigTheNotificationUsesTheDefaults() {
        // With a null config, the test expects an empty title and text, opaque black color, the
        // default small icon and the placeholder artwork.
        Notification foreground = shadowOf(start(null)).getLastForegroundNotification();
        assertEquals("", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF000000, foreground.color);
        assertEquals(R.drawable.exo_notification_small_icon, foreground.getSmallIcon().getResId());
        assertEquals(Color.rgb(40, 40, 90), foreground.getLargeIcon().getBitmap().getPixel(0, 0));
    }

    @Test
    public void secondStartforegroundRepostsWithoutASecondCallback() {
        MediastreamPlayerService service = start(config("Song"));
        idle();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // A second startforeground keeps the same foreground Notification and the posted one shows
        // the Pause icon, but no second onReady follows.
        service.onStartCommand(new Intent(startforeground), 0, 2);
        assertSame(foreground, shadowOf(service).getLastForegroundNotification());
        assertEquals(R.drawable.ic_pause_notification, icon(posted(), 1));

        track(MediastreamPlayerService.ACTION_PLAY);
        // events shows exactly one onReady, and ACTION_PLAY reaches the player as onPlay.
        assertEquals(List.of("onReady", "onPlay"), events);
    }

    @Test
    public void notificationFollowsThePlayer() {
        start(config("Song"));
        idle();
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();
        player.play();
        assertEquals(R.drawable.ic_pause_notification, icon(posted(), 1));
        // Changing the shared notification data and then calling playNext is enough for the redraw
        // to show the new title, while the Pause icon stays.
        player.GetCurrentNotificationData().setSongName("Next song");
        player.playNext();
        assertEquals("Next song", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_pause_notification, icon(posted(), 1));
        player.pause();
        assertEquals(R.drawable.ic_play_notification, icon(posted(), 1));
    }

    @Test
    public void notificationButtonsControlThePlayer() throws Exception {
        start(config("Song"));
        idle();
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();
        player.GetCurrentNotificationData().setHasPrevious(true);
        player.GetCurrentNotificationData().setHasNext(true);
        // Enabling both buttons needs a redraw so that their actions gain PendingIntents.
        MediastreamPlayerService.refreshNotification();
        Notification notification = posted();

        // actions[1] toggles: the first press plays and the second pauses; then Next and Previous
        // each report one event.
        notification.actions[1].actionIntent.send();
        idle();
        assertTrue(player.isPlaying());
        notification.actions[1].actionIntent.send();
        idle();
        assertFalse(player.isPlaying());
        notification.actions[2].actionIntent.send();
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(List.of("onReady", "onPlay", "onPause", "onNext", "onPrevious"), events);

        // A broadcast with no actionname and one with an unknown name must both be ignored,
        // leaving the five events.
        context.sendBroadcast(new Intent("MINIPLAYER_TRACK"));
        track("other");
        assertEquals(5, events.size());
    }

    @Test
    public void stopWaitsThePlayersDelayThenStopsAndDestroyReleasesTheLocks() {
        MediastreamPlayerService service = start(config("Song"));
        idle();
        long delay = MediastreamPlayerService.getMsPlayer().getTimeToWaitForKillService();
        // Two stop requests in a row; the service must not stop before the player's delay runs
        // out. One millisecond short it still runs, and at the full delay it has stopped itself
        // and left the foreground.
        service.onStartCommand(new Intent(context.getPackageName() + ".action.stopforeground"), 0, 2);
        service.onStartCommand(new Intent(context.getPackageName() + ".action.stopforeground"), 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(delay - 1, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the stop, a play broadcast must no longer reach the player.
        track(MediastreamPlayerService.ACTION_PLAY);
        assertFalse(MediastreamPlayerService.getMsPlayer().isPlaying());

        // Destroying through the controller releases the wake lock and every Wi-Fi lock taken at
        // create.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, activeWifiLocks());
    }

    @Test
    public void callerUpdatesStayForLaterRedraws() throws Exception {
        start(config("Song"));
        idle();
        // The app's changes go through static service methods and the shared data, and each must
        // survive the redraw that play() triggers below.
        MediastreamPlayerService.getMsPlayer().GetCurrentNotificationData().setHasNext(true);
        MediastreamPlayerService.refreshNotification();
        assertEquals(R.drawable.ic_next_notification, icon(posted(), 2));
        assertNotNull(posted().actions[2].actionIntent);
        MediastreamPlayerService.updateNotificationColor(0xFFFF5722);
        assertEquals(0xFFFF5722, posted().color);
        MediastreamPlayerService.updateNotificationImageURL(imageUrl());
        assertEquals(5, posted().getLargeIcon().getBitmap().getWidth());

        // After play() redraws, Next stays enabled, and the set color and the 5-pixel-wide artwork
        // stay too.
        MediastreamPlayerService.getMsPlayer().play();
        Notification redrawn = posted();
        assertEquals(R.drawable.ic_next_notification, icon(redrawn, 2));
        assertEquals(0xFFFF5722, redrawn.color);
        assertEquals(5, redrawn.getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void boundClientGetsTheService() {
        MediastreamPlayerService service = start(config("Song"));
        // onBind returns a MediastreamPlayerBinder whose getService gives back this same service
        // instance.
        assertSame(service, ((MediastreamPlayerService.MediastreamPlayerBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void deprecatedSetupHoldsThePlayerUntilCreateAndContentIntentIsUsedAtCreate() {
        MediastreamPlayer player = new MediastreamPlayer(context, null, null);
        // The one-argument setup stores the given player at once. The later setup with a config
        // makes onCreate build a fresh player, and a content intent set before create replaces the
        // launcher intent.
        MediastreamPlayerService.setupService(player);
        assertSame(player, MediastreamPlayerService.getMsPlayer());

        PendingIntent contentIntent = PendingIntent.getActivity(context, 7, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        MediastreamPlayerService.setupService(config("Song"), context, null);
        MediastreamPlayerService.setContentIntent(contentIntent);
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).create().get();
        service.onStartCommand(new Intent(startforeground), 0, 1);
        assertNotSame(player, MediastreamPlayerService.getMsPlayer());
        assertSame(contentIntent, posted().contentIntent);
    }

    @Test
    public void startCommandWithoutAKnownActionDoesNothing() {
        MediastreamPlayerService.setupService(config("Song"), context, null, callback, null);
        MediastreamPlayerService service = Robolectric.buildService(MediastreamPlayerService.class).create().get();
        // A null intent and an intent without an action give START_NOT_STICKY, an unknown action
        // gives START_STICKY, and none of them posts a notification.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("other"), 0, 3));
        assertNull(posted());
    }
}
