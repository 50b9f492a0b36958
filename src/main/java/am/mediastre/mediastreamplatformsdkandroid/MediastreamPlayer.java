package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one source at a time on an ExoPlayer shown in the given PlayerView, and reports the
 * ExoPlayer's events to its callbacks. The app holds the track list: next and previous only tell
 * the callbacks, which answer with MediastreamPlayerService.updatePlayerData.
 */
public class MediastreamPlayer {

    private final SimpleExoPlayer player;
    // Callbacks may be added while callbacks run, so iteration works on a snapshot.
    private final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Callbacks added right after construction still hear onNewSourceAdded, because that event
     * comes later from the playback thread.
     */
    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView){
        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                for (MediastreamPlayerCallback callback : callbacks) {
                    // Fires on every change of playWhenReady, whatever the reason, so onPlay and
                    // onPause follow the play request, not actual sound output.
                    if (playWhenReady) callback.onPlay(); else callback.onPause();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                for (MediastreamPlayerCallback callback : callbacks) {
                    // Idle and buffering states are not reported.
                    if (state == Player.STATE_READY) callback.onReady();
                    else if (state == Player.STATE_ENDED) callback.onEnd();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                for (MediastreamPlayerCallback callback : callbacks) callback.onError(error.getMessage());
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // The source update arrives from the playback thread, after reloadPlayer returned.
                if (reason != Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) return;
                for (MediastreamPlayerCallback callback : callbacks) callback.onNewSourceAdded();
            }
        });
        playerView.setPlayer(player);
        reloadPlayer(config);
    }

    public void reloadPlayer(MediastreamPlayerConfig config){
        // Replaces the current item. Load errors, such as a missing file, arrive later through
        // onError and are not thrown here.
        player.setMediaItem(MediaItem.fromUri(config.src));
        player.prepare();
    }

    /**
     * There is no duplicate check, so a callback added twice hears each event twice.
     */
    public void addPlayerCallback(MediastreamPlayerCallback callback){
        callbacks.add(callback);
    }

    public void play(){
        player.play();
    }

    public void pause(){
        player.pause();
    }

    public void next(){
        // Leaves the ExoPlayer untouched. With no callbacks, nothing happens.
        for (MediastreamPlayerCallback callback : callbacks) callback.onNext();
    }

    public void previous(){
        for (MediastreamPlayerCallback callback : callbacks) callback.onPrevious();
    }

    public void release(){
        player.release();
    }
}
