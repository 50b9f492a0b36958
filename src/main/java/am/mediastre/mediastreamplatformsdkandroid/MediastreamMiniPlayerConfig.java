package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the mini-player notification shows for the current track. setStateNext and setStatePrev
 * say whether there is a next or previous track.
 */
public class MediastreamMiniPlayerConfig {
    public String songName;
    public String albumName;
    public String description;
    public String imageUrl;
    public String imageIconUrl;
    /**
     * When false, the notification's Next action has no intent and its big-view Next icon is gray.
     */
    public boolean setStateNext;
    public boolean setStatePrev;
}
