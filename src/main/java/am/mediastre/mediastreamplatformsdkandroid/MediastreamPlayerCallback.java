/*
 * Listener contract of MediastreamPlayer, which keeps added callbacks in a list and calls each in
 * insertion order: onReady once after construction, onPlay and onPause from play and pause, and
 * onNext and onPrevious from playNext and playPrev.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import org.json.JSONObject;

/**
 * Events of a MediastreamPlayer. Every callback added with addPlayerCallback gets every event.
 */
public interface MediastreamPlayerCallback {

    void onPlay();

    void onPause();

    /**
     * The constructor posts this to the main looper, so a callback added right after construction
     * still receives it when the looper runs.
     */
    void onReady();

    void onEnd();

    void onBuffering();

    void onError(String error);

    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdLoaded();

    void onAdPlay();

    void onAdPause();

    void onAdResume();

    void onAdEnded();

    void onAdBuffering();

    void onAdError();

    void onPlaybackErrors(JSONObject error);

    void onEmbedErrors(JSONObject error);

    void onCastAvailable(Boolean castAvailable);

    void onCastSessionStarting();

    void onCastSessionStarted();

    void onCastSessionStartFailed();

    void onCastSessionEnding();

    void onCastSessionEnded();

    void onCastSessionResuming();

    void onCastSessionResumed();

    void onCastSessionResumeFailed();

    void onCastSessionSuspended();

    void onLiveAudioCurrentSongChanged(JSONObject songData);

    void onConfigChange(MediastreamMiniPlayerConfig config);
}
