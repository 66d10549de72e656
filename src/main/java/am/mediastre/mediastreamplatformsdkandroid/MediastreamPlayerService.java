/*
 * Runs a media player inside an Android service so playback continues in the background, with a
 * media-style notification offering previous, play/pause and next buttons. The static setupService
 * overloads store the config, context, container, callback and optional tap intent, and onCreate
 * builds the player from them, takes a partial wake lock and a Wi-Fi lock, and picks the
 * notification's tap intent. A start request carrying the package's startforeground action creates
 * the channel, registers the button receiver, shows the first foreground notification and attaches
 * a callback that redraws it as playback changes; the stopforeground action stops the service
 * after a delay. Each redraw fetches the artwork on an AsyncTask with a bounded wait and falls
 * back to a bundled image. The player, context and tap intent live in static fields, so the static
 * helpers need msPlayer set before they are called.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * The service instance owns the locks, media session and receiver, while the player and
 * notification data are static and shared with the static helpers.
 */
public class MediastreamPlayerService extends Service {

    private static final String TAG = "MSPlayerService";
    // Longest wait for the artwork, so the main thread never blocks on a slow server for long.
    private static final int IMAGE_TIMEOUT_MS = 2000;

    /**
     * Handed to every client that binds, giving clients in this package access to the running
     * instance through getService.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();

    /**
     * Set by setupService before the service is started; onCreate reads them once to build the
     * player, and the static notification code uses msContext for resources, system services and
     * PendingIntents.
     */
    private static Context msContext = null;
    private static MediastreamPlayerConfig msConfig = null;
    private static FrameLayout msContainer = null;
    /**
     * Built in onCreate, or assigned directly by the deprecated overload; the static helpers, the
     * callbacks and the receiver all read it.
     */
    private static MediastreamPlayer msPlayer = null;

    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder mBuilder;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Set to true in onCreate and cleared after the first startforeground request, so receiver
     * registration, startForeground and callback attachment happen only on that first request
     * after each creation.
     */
    private boolean serviceInit = false;
    /**
     * Guards unregisterReceiver so the receiver is unregistered at most once, whether by the
     * delayed stop or by onDestroy.
     */
    private boolean receiverRegistered = false;
    /**
     * Added to the player in onCreate, alongside the service's own notification callback.
     */
    private static MediastreamPlayerCallback mediastreamPlayerCallback = null;

    /**
     * The same id is used to create the silent channel and to build each notification, so they
     * must stay equal for notifications to land in that channel.
     */
    static String channelId = "miniplayer-channel-01";
    static String channelName = "miniplayer channel";

    /**
     * Shared by every GetImageFromUrl task: each one resets it, fills it, and returns it.
     */
    private static Bitmap bitmap;

    /**
     * Each value serves both as the action of a button's Intent and as a value of the actionname
     * extra that the receiver switches on.
     */
    public static final String ACTION_PLAY = "actionplay";
    public static final String ACTION_NEXT = "actionnext";
    public static final String ACTION_PREVIOUS = "actionprevious";

    /**
     * The tap intent actually used by buildNotification; it is chosen only in onCreate, from
     * userContentIntent if that is set, otherwise from a launcher intent.
     */
    private static PendingIntent contentIntent = null;
    private static PendingIntent userContentIntent = null;
    private static String packageName;

    /**
     * onCreate still builds a new player from msConfig and msContainer, which this overload leaves
     * unchanged, and replaces msPlayer with it.
     */
    @Deprecated
    public static void setupService(MediastreamPlayer mediastreamPlayer) {
        msPlayer = mediastreamPlayer;
        msContext = mediastreamPlayer.getPlayerContext();
    }

    /**
     * Leaves the callback and userContentIntent as they were; call it before starting the service,
     * since onCreate reads these fields only once.
     */
    public static void setupService(MediastreamPlayerConfig mediastreamPlayerConfig,
                                    Context context,
                                    FrameLayout container) {
        msContext = context;
        msConfig = mediastreamPlayerConfig;
        msContainer = container;
    }

    /**
     * The callback is attached to the player in onCreate, not here, so setting it after the
     * service is created has no effect on the current player.
     */
    public static void setupService(MediastreamPlayerConfig mediastreamPlayerConfig,
                                    Context context,
                                    FrameLayout container,
                                    MediastreamPlayerCallback callback) {
        msContext = context;
        msConfig = mediastreamPlayerConfig;
        msContainer = container;
        mediastreamPlayerCallback = callback;
    }

    /**
     * The parameter shadows the static contentIntent, so it is stored in userContentIntent, which
     * onCreate then copies into contentIntent.
     */
    public static void setupService(MediastreamPlayerConfig mediastreamPlayerConfig,
                                    Context context,
                                    FrameLayout container,
                                    MediastreamPlayerCallback callback,
                                    PendingIntent contentIntent) {
        msContext = context;
        msConfig = mediastreamPlayerConfig;
        msContainer = container;
        mediastreamPlayerCallback = callback;
        userContentIntent = contentIntent;
    }

    /**
     * Only takes effect for an onCreate that runs afterwards, because contentIntent is fixed at
     * creation.
     */
    public static void setContentIntent(PendingIntent userPendingIntent) {
        userContentIntent = userPendingIntent;
    }

    /**
     * Returns null until onCreate or the deprecated overload has set the player.
     */
    public static MediastreamPlayer getMsPlayer() {
        try {
            return msPlayer;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * getService is package-private, so only code in this package can reach the service through
     * this binder.
     */
    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Redraws from the player's current notification data, with the pause icon while playing and
     * the play icon otherwise; it does nothing when there is no data, and it can block for up to
     * IMAGE_TIMEOUT_MS while the artwork loads.
     */
    public static void refreshNotification() {
        if (msPlayer.GetCurrentNotificationData() != null) {
            int iconResource = msPlayer.isPlaying() ? R.drawable.ic_pause_notification : R.drawable.ic_play_notification;
            showNotification(msPlayer.GetCurrentNotificationData(), iconResource);
        }
    }

    /**
     * Sets the color on the player's current notification data and redraws it with the same icon
     * rule as refreshNotification.
     */
    public static void updateNotificationColor(Integer color) {
        if (msPlayer.GetCurrentNotificationData() != null) {
            MediastreamMiniPlayerConfig config = msPlayer.GetCurrentNotificationData();
            config.setColor(color);
            int iconResource = msPlayer.isPlaying() ? R.drawable.ic_pause_notification : R.drawable.ic_play_notification;
            showNotification(msPlayer.GetCurrentNotificationData(), iconResource);
        }
    }

    /**
     * The new URL is fetched again inside showNotification, so the artwork changes on this redraw,
     * subject to the same timeout and fallback.
     */
    public static void updateNotificationImageURL(String imageURL) {
        if (msPlayer.GetCurrentNotificationData() != null) {
            msPlayer.GetCurrentNotificationData().setImageUrl(imageURL);
            int iconResource = msPlayer.isPlaying() ? R.drawable.ic_pause_notification : R.drawable.ic_play_notification;
            showNotification(msPlayer.GetCurrentNotificationData(), iconResource);
        }
    }

    /**
     * The locks are acquired without a timeout and released only in onDestroy. The player is built
     * from the static fields, so setupService must run first; any exception is printed and
     * swallowed, leaving the service created.
     */
    @Override
    public void onCreate() {
        try {
            Log.d(TAG, "onCreate");
            super.onCreate();
            packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // A partial wake lock keeps the CPU running with the screen off, and the
            // high-performance Wi-Fi lock keeps Wi-Fi active while streaming.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":Wakelock");
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG + ":Wifilock");

            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");
            this.wifiLock.acquire();
            Log.d(TAG, "Wifilock acquire");
            Log.d(TAG, "Init Player");

            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer);
            if (mediastreamPlayerCallback != null)
                msPlayer.addPlayerCallback(mediastreamPlayerCallback);

            // Marks the next startforeground request as the first one since this creation.
            serviceInit = true;

            if (null != msPlayer) {
                // Built on msContext and released in onDestroy.
                mediaSessionCompat = new MediaSessionCompat(msContext, TAG);
                if (null != userContentIntent) {
                    contentIntent = userContentIntent;
                } else {
                    // Default tap target: the class of msContext, launched as the main launcher
                    // entry in a new task.
                    Intent nIntent = new Intent(this, msContext.getClass());
                    nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    nIntent.setAction(Intent.ACTION_MAIN);
                    nIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // From API 23 the PendingIntent is created with FLAG_MUTABLE; older versions
                    // get no flags. Request code 0 is used in both cases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        contentIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_MUTABLE);
                    } else {
                        contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the two locks and the media session acquired in onCreate, and the receiver if it is
     * still registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (wakeLock != null) {
            wakeLock.release();
            Log.d(TAG, "Wakelock released");
        }
        if (wifiLock != null) {
            wifiLock.release();
            Log.d(TAG, "Wifilock released");
        }
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
    }


    /**
     * Handles two actions whose names are prefixed with the package name; any other action does
     * nothing and returns START_STICKY. An intent with no action throws inside the try and is
     * answered with START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try {
            // When Android restarts a sticky service it delivers a null intent, which is declined
            // here.
            if (intent == null) {
                return START_NOT_STICKY;
            }
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel exists only from API 26; clearing its sound keeps the frequent
                // redraws silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null, null);
                    // From API 33 the receiver must be registered with an export flag.
                    // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. It is registered
                    // once, with the first request after onCreate, so a button press arrives once.
                    if (serviceInit) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(broadcastReceiver, new IntentFilter("MINIPLAYER_TRACK"), Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            registerReceiver(broadcastReceiver, new IntentFilter("MINIPLAYER_TRACK"));
                        }
                        receiverRegistered = true;
                    }
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Builds the first notification from the player's current media config, or, when
                // there is none, from defaults: empty texts, black color, the bundled small icon
                // and a default image URL.
                MediastreamMiniPlayerConfig miniPlayerConfig = new MediastreamMiniPlayerConfig();
                MediastreamPlayerConfig currentSongDataConfig = msPlayer.getCurrentMediaConfig();

                if (currentSongDataConfig != null) {
                    miniPlayerConfig.setAlbumName(currentSongDataConfig.NotificationAlbumName);
                    miniPlayerConfig.setDescription(currentSongDataConfig.NotificationDescription);
                    miniPlayerConfig.setColor(currentSongDataConfig.NotificationColor);
                    miniPlayerConfig.setImageIconUrl(currentSongDataConfig.NotificationIconUrl);
                    miniPlayerConfig.setImageUrl(currentSongDataConfig.NotificationImageUrl);
                    miniPlayerConfig.setSongName(currentSongDataConfig.NotificationSongName);
                } else {
                    miniPlayerConfig.setAlbumName("");
                    miniPlayerConfig.setDescription("");
                    miniPlayerConfig.setColor(Color.BLACK);
                    miniPlayerConfig.setImageIconUrl(R.drawable.exo_notification_small_icon);
                    miniPlayerConfig.setImageUrl("https://media.example/img/default-audio.jpg");
                    miniPlayerConfig.setSongName("");
                }

                // On the first request the notification is posted through startForeground and the
                // redraw callback is attached; later requests only repost it with notify.
                if (serviceInit) {
                    showControlNotification(miniPlayerConfig, R.drawable.ic_pause_notification);

                    // Icon rule: onPlay shows the pause icon; onPause, onReady and both error
                    // events show the play icon; onNext and onPrevious choose by isPlaying. Each
                    // redraw waits for the artwork on the thread that delivers the event.
                    msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                        @Override
                        public void onPlay() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_pause_notification);
                            }
                        }

                        @Override
                        public void onPause() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onReady() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onNext() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                int iconResource = msPlayer.isPlaying() ? R.drawable.ic_pause_notification : R.drawable.ic_play_notification;
                                showNotification(msPlayer.GetCurrentNotificationData(), iconResource);
                            }
                        }

                        @Override
                        public void onPrevious() {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                int iconResource = msPlayer.isPlaying() ? R.drawable.ic_pause_notification : R.drawable.ic_play_notification;
                                showNotification(msPlayer.GetCurrentNotificationData(), iconResource);
                            }
                        }

                        // The remaining events leave the notification unchanged.
                        @Override
                        public void onNewSourceAdded() {

                        }

                        @Override
                        public void onLocalSourceAdded() {

                        }

                        @Override
                        public void onFullscreen() {

                        }

                        @Override
                        public void offFullscreen() {

                        }

                        @Override
                        public void onAdLoaded() {

                        }

                        @Override
                        public void onAdPlay() {

                        }

                        @Override
                        public void onAdPause() {

                        }

                        @Override
                        public void onAdResume() {

                        }

                        @Override
                        public void onAdEnded() {

                        }

                        @Override
                        public void onAdBuffering() {

                        }

                        @Override
                        public void onAdError() {

                        }

                        // After a playback error the play icon is shown, so a press will request
                        // playback again.
                        @Override
                        public void onPlaybackErrors(JSONObject error) {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onEmbedErrors(JSONObject error) {
                            if (msPlayer.GetCurrentNotificationData() != null) {
                                showNotification(msPlayer.GetCurrentNotificationData(), R.drawable.ic_play_notification);
                            }
                        }

                        @Override
                        public void onCastAvailable(Boolean castAvailable) {

                        }

                        @Override
                        public void onCastSessionStarting() {

                        }

                        @Override
                        public void onCastSessionStarted() {

                        }

                        @Override
                        public void onCastSessionStartFailed() {

                        }

                        @Override
                        public void onCastSessionEnding() {

                        }

                        @Override
                        public void onCastSessionEnded() {

                        }

                        @Override
                        public void onCastSessionResuming() {

                        }

                        @Override
                        public void onCastSessionResumed() {

                        }

                        @Override
                        public void onCastSessionResumeFailed() {

                        }

                        @Override
                        public void onCastSessionSuspended() {

                        }

                        @Override
                        public void onLiveAudioCurrentSongChanged(JSONObject songData) {

                        }

                        @Override
                        public void onError(String s) {

                        }

                        @Override
                        public void onEnd() {

                        }

                        @Override
                        public void onBuffering() {

                        }

                        @Override
                        public void onConfigChange(MediastreamMiniPlayerConfig mediastreamMiniPlayerConfig) {

                        }
                    });

                    // Cleared so a repeated startforeground request neither registers the receiver
                    // nor adds the callback a second time.
                    serviceInit = false;
                } else {
                    // Reposts under id 1 with the pause icon, replacing the current notification.
                    showNotification(miniPlayerConfig, R.drawable.ic_pause_notification);
                }

            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                // Stopping is delayed by getTimeToWaitForKillService() milliseconds on the
                // player's handler. The receiver, if it is registered, is unregistered before the
                // service leaves the foreground and stops.
                msPlayer.getCurrentHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (receiverRegistered) {
                            unregisterReceiver(broadcastReceiver);
                            receiverRegistered = false;
                        }
                        // Passing true also removes the notification as the service leaves the
                        // foreground.
                        stopForeground(true);
                        stopSelf();
                    }
                }, msPlayer.getTimeToWaitForKillService().intValue());
            }
            // START_STICKY asks Android to recreate the service after it is killed, which brings
            // the null-intent case handled above.
            return START_STICKY;
        } catch (Exception ex) {
            // Any failure, including a null msPlayer, is printed and answered with
            // START_NOT_STICKY.
            ex.printStackTrace();
            return START_NOT_STICKY;
        }
    }

    /**
     * This blocks the calling thread until the image task finishes, or IMAGE_TIMEOUT_MS passes
     * and the default image is used, because get() waits on the AsyncTask. It posts under id 1,
     * the same id showNotification uses, so later redraws replace this foreground notification.
     * Below API 26 nothing is posted and startForeground is not called.
     */
    public void showControlNotification(MediastreamMiniPlayerConfig config, int typeBtn) {
        Bitmap mainImage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The download sets its own connect and read timeouts of IMAGE_TIMEOUT_MS each, so
                // it can outlast this wait: a 1500 ms connect plus a 1000 ms read takes 2500 ms,
                // get gives up at 2000 ms, and the default image is used. If the data cannot be
                // decoded the task returns null and the notification has no large icon.
                mainImage = new GetImageFromUrl().execute(config.getImageUrl()).get(IMAGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                startForeground(1, buildNotification(config, mainImage, typeBtn));

            } catch (ExecutionException executionExc) {
                // Reached only when the task throws something other than an IOException, since
                // IOException is handled inside doInBackground.
                executionExc.printStackTrace();
                mainImage = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);
                startForeground(1, buildNotification(config, mainImage, typeBtn));

            } catch (InterruptedException | TimeoutException ex) {
                // A timeout or interrupt falls back to the bundled image without printing
                // anything.
                mainImage = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);
                startForeground(1, buildNotification(config, mainImage, typeBtn));
            }
        }
    }

    /**
     * This is static so player callbacks and the static refresh helpers can redraw through
     * msContext. Like showControlNotification, it waits briefly for the image and does nothing
     * below API 26.
     */
    private static void showNotification(MediastreamMiniPlayerConfig config, int typeBtn) {
        Bitmap mainImage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                mainImage = new GetImageFromUrl().execute(config.getImageUrl()).get(IMAGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                // msContext supplies the NotificationManager because this method is static and has
                // no service instance.
                NotificationManager notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, buildNotification(config, mainImage, typeBtn));

            } catch (ExecutionException executionExc) {
                // The notification is still reposted, with the bundled image, so the button icon
                // stays in step with playback.
                executionExc.printStackTrace();
                mainImage = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);

                NotificationManager notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, buildNotification(config, mainImage, typeBtn));

            } catch (InterruptedException | TimeoutException ex) {
                mainImage = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);

                NotificationManager notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, buildNotification(config, mainImage, typeBtn));
            }
        }
    }

    /**
     * Three actions are added in a fixed order (previous, play, next), which matches indexes 0, 1
     * and 2 in the compact view. The button PendingIntents all use request code 0 with
     * FLAG_UPDATE_CURRENT but differ by action, so each stays distinct. typeBtn only changes the
     * middle icon; its label is always Play.
     */
    private static Notification buildNotification(MediastreamMiniPlayerConfig config, Bitmap mainImage, int typeBtn) {
        PendingIntent pendingIntentPrevious = null;
        int drw_previous = 0;
        // Without a previous item the button gets a gray icon and no intent, so it stays visible
        // but sends nothing.
        if (!config.getHasPrevious()) {
            pendingIntentPrevious = null;
            drw_previous = R.drawable.ic_previous_notification_gray;
        } else {
            // The action is set on an explicit Intent for MediastreamActionService, sent as a
            // broadcast when pressed.
            Intent intentPrevious = new Intent(msContext, MediastreamActionService.class).setAction(ACTION_PREVIOUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentPrevious = PendingIntent.getBroadcast(msContext, 0, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentPrevious = PendingIntent.getBroadcast(msContext, 0, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            drw_previous = R.drawable.ic_previous_notification;
        }

        int drw_next = 0;
        PendingIntent pendingIntentNext;
        // Same rule as for previous: a gray icon and no intent when there is no next item.
        if (!config.getHasNext()) {
            pendingIntentNext = null;
            drw_next = R.drawable.ic_next_notification_gray;
        } else {
            Intent intentNext = new Intent(msContext, MediastreamActionService.class).setAction(ACTION_NEXT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentNext = PendingIntent.getBroadcast(msContext, 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentNext = PendingIntent.getBroadcast(msContext, 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            drw_next = R.drawable.ic_next_notification;
        }

        // The play button gets an intent only when a player exists; otherwise it is shown without
        // one.
        PendingIntent pendingIntentPlay = null;
        if (msPlayer != null) {
            Intent intentPlay = new Intent(msContext, MediastreamActionService.class).setAction(ACTION_PLAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentPlay = PendingIntent.getBroadcast(msContext, 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentPlay = PendingIntent.getBroadcast(msContext, 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // Colorized with config's color, with the small icon taken from the config as a drawable
        // resource id, the tap intent fixed in onCreate, and maximum priority for older Android
        // versions that ignore channels.
        return new NotificationCompat.Builder(msContext, channelId)

                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColorized(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(config.getImageIconUrl())
                .addAction(drw_previous, "Previous", pendingIntentPrevious)
                .setColor(config.getColor())
                .addAction(typeBtn, "Play", pendingIntentPlay)
                .addAction(drw_next, "Next", pendingIntentNext)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .setContentTitle(config.getSongName())
                .setContentText(config.getDescription())
                .setLargeIcon(mainImage)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    /**
     * Downloads and decodes a bitmap from the first URL passed to execute; any IOException falls
     * back to the bundled default image, loaded through msContext.
     */
    public static class GetImageFromUrl extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... url) {
            String stringUrl = url[0];
            // Reset first, so a failed decode returns null instead of the previous task's image.
            bitmap = null;

            try {
                URLConnection connection = new URL(stringUrl).openConnection();
                // Each limit applies separately, so a slow connect and a slow read together can
                // exceed the wait in the callers.
                connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
                connection.setReadTimeout(IMAGE_TIMEOUT_MS);
                // try-with-resources closes the stream even if decoding fails.
                try (InputStream inputStream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }

            } catch (IOException exception) {
                exception.printStackTrace();
                bitmap = BitmapFactory.decodeResource(msContext.getResources(), R.drawable.default_audio_01);
            }
            return bitmap;
        }
    }

    /**
     * Returns the same binder for every bind; binding alone does not build the player, since
     * onCreate does that.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Registered for MINIPLAYER_TRACK broadcasts and driven by the string in the actionname extra.
     * Unknown values are ignored; an intent without extras or without that value throws inside the
     * try and is only printed.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String actionName = intent.getExtras().getString("actionname");
                switch (actionName){
                    case ACTION_PREVIOUS:
                        if (msPlayer != null) {
                            msPlayer.playPrev();
                        }
                        break;
                    case ACTION_PLAY:
                        if (msPlayer != null) {
                            // One action toggles: pause while playing, play otherwise; the
                            // notification icon then follows through the player callbacks.
                            if (msPlayer.isPlaying()) {
                                msPlayer.pause();
                            } else {
                                msPlayer.play();
                            }
                        }
                        break;
                    case ACTION_NEXT:
                        if (msPlayer != null) {
                            msPlayer.playNext();
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };
}
