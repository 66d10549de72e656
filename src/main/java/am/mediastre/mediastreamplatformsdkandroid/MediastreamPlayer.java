package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's own state and events: what it plays, whether it plays, and the notification data.
 * The media engine that would decode the media and render it into the container is not part of
 * this library and is not rebuilt here, so nothing is decoded or shown; play, pause, next and
 * previous change the state and report their events to the callbacks.
 */
public class MediastreamPlayer {

    private final Context context;
    private final MediastreamPlayerConfig config;
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediastreamPlayerCallback> callbacks = new ArrayList<>();
    private MediastreamMiniPlayerConfig notificationData = null;
    private final Long timeToWaitForKillService = 3000L;
    private boolean playing = false;

    /**
     * Builds the notification data from the config's Notification fields (none without a config)
     * and then reports onReady on the handler.
     */
    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container) {
        this.context = context;
        this.config = config;
        this.container = container;
        if (config != null) {
            notificationData = new MediastreamMiniPlayerConfig();
            notificationData.setAlbumName(config.NotificationAlbumName);
            notificationData.setDescription(config.NotificationDescription);
            notificationData.setColor(config.NotificationColor);
            notificationData.setImageIconUrl(config.NotificationIconUrl);
            notificationData.setImageUrl(config.NotificationImageUrl);
            notificationData.setSongName(config.NotificationSongName);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MediastreamPlayerCallback callback : callbacks) {
                    callback.onReady();
                }
            }
        });
    }

    public Context getPlayerContext() {
        return context;
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return config;
    }

    public MediastreamMiniPlayerConfig GetCurrentNotificationData() {
        return notificationData;
    }

    public Handler getCurrentHandler() {
        return handler;
    }

    /**
     * Milliseconds that the service waits after a stop request before it stops.
     */
    public Long getTimeToWaitForKillService() {
        return timeToWaitForKillService;
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPlay();
        }
    }

    public void pause() {
        playing = false;
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    /**
     * Reports onNext; the app's own callback decides what comes next.
     */
    public void playNext() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onNext();
        }
    }

    public void playPrev() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPrevious();
        }
    }
}
