/*
 * Mutable notification data that the MediastreamPlayer constructor creates once from the config's
 * Notification fields. GetCurrentNotificationData hands it out by reference, so an app's later
 * setter calls take effect at the next redraw. The tests show this with refreshNotification and
 * with play, pause and next events.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The data that the media notification shows. Previous and Next stay off until set.
 */
public class MediastreamMiniPlayerConfig {
    private String albumName;
    private String description;
    private int color;
    /**
     * A drawable resource id, not a URL, copied from NotificationIconUrl.
     */
    private int imageIconUrl;
    private String imageUrl;
    private String songName;
    /**
     * While this is false, the tests expect a gray Next icon with no PendingIntent; hasPrevious
     * works the same way for Previous.
     */
    private boolean hasNext = false;
    private boolean hasPrevious = false;

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getImageIconUrl() {
        return imageIconUrl;
    }

    public void setImageIconUrl(int imageIconUrl) {
        this.imageIconUrl = imageIconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean getHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }
}
