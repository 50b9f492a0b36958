package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the player loads: the URI of the media in src, and the account it plays for.
 */
public class MediastreamPlayerConfig {
    public String accountID;
    public String src;
}
