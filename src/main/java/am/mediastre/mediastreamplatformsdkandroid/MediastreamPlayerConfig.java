package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the app hands the player. The Notification fields fill the media notification.
 */
public class MediastreamPlayerConfig {
    public String NotificationAlbumName;
    public String NotificationDescription;
    public int NotificationColor;
    /** A drawable resource id, the notification's small icon. */
    public int NotificationIconUrl = R.drawable.exo_notification_small_icon;
    public String NotificationImageUrl;
    public String NotificationSongName;
}
