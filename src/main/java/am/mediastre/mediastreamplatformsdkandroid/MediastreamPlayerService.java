/*
 * Runs media playback inside a foreground service. A caller first hands over a context, configs,
 * views and a callback through setupService, then starts the service, and onCreate builds the
 * MediastreamPlayer from that static state. Start intents carry actions formed from the package
 * name plus a suffix. The startforeground action builds the notification with displayNotification
 * and fills it through updateNotification, while the play, pause, next and previous actions, sent
 * by the notification's own buttons, drive the player. A player callback registered during the
 * first notification build keeps buttons, compact actions and text in step with playback, and
 * onDestroy frees the wake lock, media session and player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Foreground media service that owns one static MediastreamPlayer and its mini-player
 * notification. All state is static and is filled by setupService, so setupService must run before
 * the service is started, or onCreate fails, logs the exception and leaves msPlayer null.
 */
public class MediastreamPlayerService extends Service {

    /**
     * Binder returned to every bound client; its getService hands back this very service instance.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();

    private static final String TAG = "MSPlayerService";

    /**
     * Static fields outlive any one service instance: setupService writes the caller's values,
     * onCreate builds the player, image loader and session from them, and later instances read
     * whatever was stored last.
     */
    private static MediastreamPlayerConfig msConfig;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static MediastreamPlayer msPlayer;
    private static ImageLoader imageLoader;
    private static RemoteViews miniPlayerView;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder mBuilder;
    private static Context msContext;
    private static Boolean msTrackEnable = false;
    private static String msAccountId ="";
    private static MediastreamPlayerCallback msPlayerCallback;
    private static MediaSessionCompat mediaSession;

    /**
     * Rebuilt on each displayNotification; the four intents share request code 0 but differ in
     * action, so PendingIntent keeps them apart instead of treating them as one.
     */
    PendingIntent ppreviousIntent;
    PendingIntent pplayIntent;
    PendingIntent ppauseIntent;
    PendingIntent ppnextIntent;

    /**
     * Drawable ids for the previous and next actions, picked by displayNotification from the
     * config's enabled flags.
     */
    int next, prev, play;
    /**
     * Per instance, unlike msPlayer; a new service instance also builds a new player in onCreate,
     * so this flag starting false matches a player that has no notification callback yet.
     */
    private boolean playerCallbackAdded;
    private PowerManager.WakeLock wakeLock;


    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Stores references only and starts nothing; it must run before the service starts, since
     * onCreate reads these fields. Calling it again later changes what later code reads but does
     * not rebuild a running player, and the callback is only added in onCreate.
     */
    public static void setupService(Context context,MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView, MediastreamMiniPlayerConfig miniPlayerConfig, Boolean trackEnable, String accountId, MediastreamPlayerCallback playerCallback){
        msContext = context;
        msConfig = config;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniPlayerConfig;
        msTrackEnable = trackEnable;
        msAccountId = accountId;
        msPlayerCallback = playerCallback;
    }


    /**
     * The player is reloaded first; if msPlayer is still null or reloadPlayer throws, the
     * exception is swallowed and the mini-player config stays as it was. The new mini-player
     * config reaches the notification only on the next updateNotification call that reads
     * msMiniPlayerConfig.
     */
    public static void updatePlayerData(MediastreamPlayerConfig playerConfig, MediastreamMiniPlayerConfig miniPlayerConfig){
        try {
            msPlayer.reloadPlayer(playerConfig);
            msMiniPlayerConfig = miniPlayerConfig;
        }catch (Exception e){}
    }

    /**
     * Returns null until onCreate has built the player, or if onCreate failed; after onDestroy the
     * released player is still returned, since the field is not cleared.
     */
    public static MediastreamPlayer getMsPlayer(){
        try {
            return msPlayer;
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public void onCreate() {
        try {
            Log.d(TAG,"onCreate");
            super.onCreate();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the screen is off so playback
            // continues. It is held from creation until onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            Log.d(TAG,"Init Player");
            // The image loader is a process-wide singleton initialised with the caller's context;
            // updateNotification later uses it for the cover and icon images.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(msContext);
            ImageLoader.getInstance().init(builder.build());
            imageLoader = ImageLoader.getInstance();
            // The account id from setupService overwrites the value in the caller's config object
            // itself, before the player reads it.
            msConfig.accountID = msAccountId;
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            // The session serves only to supply the token that the MediaStyle set in the
            // notification callback attaches to.
            mediaSession = new MediaSessionCompat(getApplicationContext(), "session tag");

            // The caller's callback is added here, before displayNotification later adds the
            // service's own one.
            if(msPlayerCallback != null)
                msPlayer.addPlayerCallback(msPlayerCallback);

        }catch (Exception e){ Log.e(TAG, "onCreate failed; was setupService called?", e); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Balances the acquire in onCreate.
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
        // onCreate builds both again when the service is started anew.
        try {
            mediaSession.release();
            msPlayer.release();
        }catch (Exception e){}

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try {
            // Each action is the package name plus a suffix, matching the intents
            // displayNotification builds; for example, in package a.b the pause button sends
            // a.b.action.pause. A null intent or action throws inside the try, so START_NOT_STICKY
            // is returned; an unmatched action does nothing and returns START_STICKY.
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                // Both calls are needed: displayNotification creates the builder and views, and
                // updateNotification fills in text and images and calls startForeground.
                displayNotification(msMiniPlayerConfig);
                updateNotification(msMiniPlayerConfig);

            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                // Removes the notification, then stops the service, which leads to onDestroy.
                stopForeground(true);
                stopSelf();
            }else if(intent.getAction().equals(getPackageName() + ".action.play")){
                msPlayer.play();
            }else if(intent.getAction().equals(getPackageName() + ".action.pause")){
                msPlayer.pause();
            }else if(intent.getAction().equals(getPackageName() + ".action.next")){
                msPlayer.next();
            }else if(intent.getAction().equals(getPackageName() + ".action.previous")){
                msPlayer.previous();
            }
            return START_STICKY;
        }catch (Exception e){ return START_NOT_STICKY;}
    }

    /**
     * Rebuilds the RemoteViews, channel, pending intents and builder from scratch. It runs again on
     * every next/previous event; the player callback, which reads the rebuilt static fields, is
     * registered only the first time.
     */
    private void displayNotification(final MediastreamMiniPlayerConfig config ){
        try {
            // A fresh RemoteViews each time, so play/pause visibility set on the old views is lost
            // until the next onPlay or onPause sets it again.
            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);
            String CHANNEL_ID = "miniplayer-channel-01";
            CharSequence name = "miniplayer channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; creating one again with the same id
            // does not add a second channel, and clearing the sound keeps the channel silent.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.setSound(null,null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent notificationIntent = new Intent(this,this.getClass());
            notificationIntent.setAction(getPackageName()+ ".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,0);

            Intent previousIntent = new Intent(this,MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName()+".action.previous");
            ppreviousIntent = PendingIntent.getService(this,0,previousIntent,0);

            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
             pplayIntent = PendingIntent.getService(this,0,playIntent,0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            ppauseIntent = PendingIntent.getService(this,0,pauseIntent,0);

            Intent nextIntent = new Intent(this,MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName()+".action.next");
            ppnextIntent = PendingIntent.getService(this,0,nextIntent,0);


            // Button ids come from the mini-player layout; the same pending intents also back the
            // standard actions added below.
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos,ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next,ppnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause,ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play,pplayIntent);


            Context context = getApplicationContext();

            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);

            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


            // Disabled previous/next actions get a faded icon and no intent
            next = config.setStateNext? R.drawable.ic_next_notification:R.drawable.ic_next_media_alpha;
            prev = config.setStatePrev? R.drawable.ic_previous_notification:R.drawable.ic_previous_media_alpha;


            // Action order fixes the indices that the MediaStyle compact views refer to: 0
            // previous, 1 play, 2 pause, 3 next. A null intent leaves a disabled action doing
            // nothing when tapped.
            mBuilder.addAction(prev,"Previous", config.setStatePrev? ppreviousIntent:null);
            mBuilder.addAction(R.drawable.ic_play_notification,"Play", pplayIntent);
            mBuilder.addAction(R.drawable.ic_pause_notification,"Pause", ppauseIntent);
            mBuilder.addAction(next,"Next", config.setStateNext? ppnextIntent:null);

            mBuilder.setCustomBigContentView(miniPlayerView);

            // The guard stops each rebuild from adding another callback to the player. The single
            // callback reads the static mBuilder and miniPlayerView, so after a rebuild it acts on
            // the newest ones.
            if (!playerCallbackAdded) msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {

                @Override
                public void onPlay() {
                    // While playing, the compact view shows indices 0, 2, 3 (previous, pause,
                    // next); onPause swaps index 2 for 1 so play shows instead.
                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0,2,3)
                            .setShowCancelButton(true)
                            .setMediaSession(mediaSession.getSessionToken()));
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause,View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play,View.GONE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPause() {
                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0,1,3)
                            .setShowCancelButton(true)
                            .setMediaSession(mediaSession.getSessionToken()));
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause,View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play,View.VISIBLE);
                    MediastreamPlayerService.this.updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onReady() {

                }

                @Override
                public void onEnd() {
                    // Only the buttons switch back to play here; the compact-view style from the
                    // last onPlay stays.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause,View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play,View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);

                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onNext() {
                    Log.d("<<<on ", "Next!");
                    // A track change rebuilds the whole notification so the previous/next icons
                    // follow the current config flags; the new views get their text only on the
                    // next updateNotification.
                    MediastreamPlayerService.this.displayNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPrevious() {
                    Log.d("<<<on ", "Previous!");
                    MediastreamPlayerService.this.displayNotification(msMiniPlayerConfig);
                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onNewSourceAdded() {
                    // A new source refreshes text and images using the stored config.
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdError() {

                }
            });
            playerCallbackAdded = true;

        }catch (Exception e){}

    }

    /**
     * Saves the config as the shared one before using it, so callbacks that later pass
     * msMiniPlayerConfig reuse it. A null config, or a call before displayNotification has built
     * mBuilder, throws and is swallowed, posting nothing.
     */
    public void updateNotification(final MediastreamMiniPlayerConfig miniPlayerConfig){
        try {
            msMiniPlayerConfig = miniPlayerConfig;
            miniPlayerView.setTextViewText(R.id.song_name, miniPlayerConfig.songName);
            miniPlayerView.setTextViewText(R.id.album_name, miniPlayerConfig.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, miniPlayerConfig.description);

            mBuilder.setContentTitle(miniPlayerConfig.songName);
            mBuilder.setContentText(miniPlayerConfig.albumName);

            // Disabled buttons show a gray icon in the expanded view; the standard actions use the
            // separate alpha drawables chosen in displayNotification.
            if(msMiniPlayerConfig.setStateNext) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);

            }else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);
            }

            if(msMiniPlayerConfig.setStatePrev){
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);

            }else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);
            }

            // Both images load asynchronously, and each completion posts the notification again. A
            // possible sequence is text only first, then with the icon, then with the cover as
            // well.
            imageLoader.loadImage(miniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image,loadedImage);
                    MediastreamPlayerService.this.startForeground(1, mBuilder.build());
                }

            });
            imageLoader.loadImage(miniPlayerConfig.imageUrl, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBuilder.setLargeIcon(loadedImage);
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image,loadedImage);
                    MediastreamPlayerService.this.startForeground(1, mBuilder.build());
                }
            });

            // Posts at once without waiting for the images; id 1 is shared with the image
            // callbacks, so each call replaces the same notification rather than adding another.
            startForeground(1, mBuilder.build());
        }catch (Exception e){}
    }

}
