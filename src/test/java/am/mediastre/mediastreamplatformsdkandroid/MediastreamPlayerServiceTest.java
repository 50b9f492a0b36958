/*
 * Drives MediastreamPlayerService under Robolectric through its static setup and its start-command
 * intents, and checks the player, the foreground mini-player notification and the callbacks that
 * result. Each test first calls start, which passes a config, a PlayerView and a callback to
 * setupService and then creates the service; actions then go in through command. The service keeps
 * its player in a static field, so releaseStaticState clears it and the ImageLoader after every
 * test. Most media is a generated short WAV file, and events from the player's and image loader's
 * threads are awaited with waitFor, which also runs the main looper.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Method names of every callback received, in arrival order; tests poll it through waitFor.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private PlayerView playerView;
    private ServiceController<MediastreamPlayerService> controller;
    /**
     * What the proxy passes to updatePlayerData on onNext; set only by the test that sends next.
     */
    private MediastreamPlayerConfig nextConfig;
    private MediastreamMiniPlayerConfig nextMiniPlayerConfig;

    /** The app's callback: records what it hears, and answers onNext as an app does. */
    private final MediastreamPlayerCallback appCallback = (MediastreamPlayerCallback) Proxy.newProxyInstance(
            MediastreamPlayerCallback.class.getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
            (proxy, method, args) -> {
                // Every call is recorded, whichever interface method it is.
                heard.add(method.getName());
                if (method.getName().equals("onNext")) {
                    // The track list lives with the app, so the next track arrives here and the
                    // service rebuilds the notification from it.
                    MediastreamPlayerService.updatePlayerData(nextConfig, nextMiniPlayerConfig);
                }
                // Every interface method returns void, so null is the right result for each call.
                return null;
            });

    @After
    public void releaseStaticState() throws Exception {
        // Destroyed so that the next test's setup initialises the loader again, as the first test
        // asserts.
        ImageLoader.getInstance().destroy();
        // Releases the ExoPlayer built for this test's view.
        if (playerView != null && playerView.getPlayer() != null) playerView.getPlayer().release();
        // The service holds its player statically; without resetting msPlayer, later tests would
        // see this test's player, and the first assertion of harmlessMistakesAreAnsweredAsBefore
        // would fail.
        Field player = MediastreamPlayerService.class.getDeclaredField("msPlayer");
        player.setAccessible(true);
        player.set(null, null);
    }

    @Test
    public void startBuildsThePlayerThatPlaysTheConfiguredMedia() throws Exception {
        // Starts with next and previous both enabled and the recording callback.
        MediastreamPlayerConfig config = start(miniPlayerConfig("Song", true, true), appCallback, wav("start"));

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ImageLoader.getInstance().isInited());
        // start puts account-0 in the config but passes account-1 to setupService, so the test
        // expects setupService to write the passed account into the config.
        assertEquals("account-1", config.accountID);
        assertNotNull(MediastreamPlayerService.getMsPlayer());
        MediastreamPlayerService.getMsPlayer().play();
        // The 0.1 s file ends quickly, so onEnd shows that the whole chain of events ran.
        waitFor(() -> heard.contains("onEnd"));
        assertTrue(heard.containsAll(Arrays.asList("onNewSourceAdded", "onPlay", "onReady")));
        // playWhenReady stays true after the end; only the player state changes.
        assertTrue(playerView.getPlayer().getPlayWhenReady());
    }

    @Test
    public void startForegroundPostsTheMiniPlayerNotification() throws Exception {
        // No app callback here: the service must work with none.
        start(miniPlayerConfig("Song", false, true), null, wav("notification"));

        assertEquals(Service.START_STICKY, command(".action.startforeground"));
        Notification notification = posted();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel("miniplayer-channel-01");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertEquals("Album of Song", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Titles are compared by position, so the indices below mean 0 Previous, 1 Play, 2 Pause,
        // 3 Next.
        assertEquals(4, notification.actions.length);
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) titles[i] = notification.actions[i].title.toString();
        assertArrayEquals(new String[]{"Previous", "Play", "Pause", "Next"}, titles);
        // Previous is enabled, so it gets a PendingIntent; next was set to false, so Next has none
        // and shows the alpha icon.
        assertNotNull(notification.actions[0].actionIntent);
        assertNull(notification.actions[3].actionIntent);
        assertEquals(R.drawable.ic_next_media_alpha, notification.actions[3].getIcon().getResId());
        // The expanded layout repeats song, album and description.
        View bigView = bigView();
        assertEquals("Song", text(bigView, R.id.song_name));
        assertEquals("Album of Song", text(bigView, R.id.album_name));
        assertEquals("About Song", text(bigView, R.id.description_song));
    }

    @Test
    public void controlActionsReachThePlayerAndTheNotification() throws Exception {
        start(miniPlayerConfig("Song", true, true), appCallback, wav("controls"));
        // The next track itself has no next, which is checked after it replaces the current one.
        nextConfig = new MediastreamPlayerConfig();
        nextConfig.src = wav("controls-next");
        nextMiniPlayerConfig = miniPlayerConfig("Next song", false, true);
        command(".action.startforeground");

        command(".action.play");
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        Notification notification = posted();
        // While playing, the compact view shows indices 0, 2 and 3: Previous, Pause, Next.
        assertArrayEquals(new int[]{0, 2, 3}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertPauseButtonShown(true);

        command(".action.pause");
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        notification = posted();
        // Paused, index 1 replaces 2: Previous, Play, Next.
        assertArrayEquals(new int[]{0, 1, 3}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertPauseButtonShown(false);

        // The app answers onNext with the next track; the notification is rebuilt for it.
        command(".action.next");
        // next reaches onNext, the proxy calls updatePlayerData, and the rebuilt notification is
        // waited for by its title.
        notification = waitForNotification("Next song");
        // The new track's setStateNext is false, so the Next action loses its intent.
        assertNull(notification.actions[3].actionIntent);
        command(".action.previous");
        assertTrue(heard.containsAll(Arrays.asList("onPlay", "onPause", "onNext", "onPrevious")));
        // The app's callback and the service's own, however often the notification is rebuilt.
        Field callbacks = MediastreamPlayer.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        assertEquals(2, ((List<?>) callbacks.get(MediastreamPlayerService.getMsPlayer())).size());

        // Plays the new source to its end; afterwards the big view shows Play, though
        // playWhenReady stays true.
        command(".action.play");
        waitFor(() -> heard.contains("onEnd"));
        assertPauseButtonShown(false);
    }

    @Test
    public void updatePlayerDataShowsTheNewTrack() throws Exception {
        start(miniPlayerConfig("Song", true, true), appCallback, wav("update"));
        command(".action.startforeground");

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = wav("update-next");
        // Neither next nor previous, so both buttons should turn gray.
        MediastreamMiniPlayerConfig miniPlayerConfig = miniPlayerConfig("New song", false, false);
        // Real drawables as file URIs, loaded by the ImageLoader off the main thread.
        miniPlayerConfig.imageUrl = image("ic_play_notification");
        miniPlayerConfig.imageIconUrl = image("ic_pause_notification");
        MediastreamPlayerService.updatePlayerData(config, miniPlayerConfig);

        waitForNotification("New song");
        // Title, large icon and small icon image arrive at different times, so each is waited for.
        waitFor(() -> posted().getLargeIcon() != null
                && ((ImageView) bigView().findViewById(R.id.miniplayer_icon_image)).getDrawable() != null);
        View bigView = bigView();
        assertEquals("Album of New song", text(bigView, R.id.album_name));
        assertEquals(R.drawable.ic_next_notification_gray, resourceOf(bigView, R.id.miniplayer_next));
        assertEquals(R.drawable.ic_previous_notification_gray, resourceOf(bigView, R.id.miniplayer_previuos));
    }

    @Test
    public void stopForegroundRemovesTheNotificationAndReleasesTheWakeLock() throws Exception {
        start(miniPlayerConfig("Song", true, true), null, wav("stop"));
        command(".action.startforeground");
        command(".action.play");

        // Stopping keeps START_STICKY, leaves the foreground, removes the notification and stops
        // the service.
        assertEquals(Service.START_STICKY, command(".action.stopforeground"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The wake lock is checked only after destroy.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bindGivesTheService() throws Exception {
        start(miniPlayerConfig("Song", true, true), null, wav("bind"));

        MediastreamPlayerService.MediastreamPlayerBinder binder = (MediastreamPlayerService.MediastreamPlayerBinder)
                controller.get().onBind(new Intent(context, MediastreamPlayerService.class));
        // The binder hands back the very service instance that was created.
        assertSame(controller.get(), binder.getService());
    }

    @Test
    public void harmlessMistakesAreAnsweredAsBefore() throws Exception {
        // Before setup there is no player, so this must neither throw nor create one.
        MediastreamPlayerService.updatePlayerData(new MediastreamPlayerConfig(), miniPlayerConfig("Early", true, true));
        assertNull(MediastreamPlayerService.getMsPlayer());

        // A missing file must come back as onError, not as an exception.
        start(miniPlayerConfig("Song", true, true), appCallback, "file:///no/such/media.wav");
        waitFor(() -> heard.contains("onError"));
        // An intent without an action gets START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        // An unknown action with the package prefix still gets START_STICKY.
        assertEquals(Service.START_STICKY, command(".action.unknown"));
    }

    /**
     * Setup goes through the static setupService before the service exists, so the service finds
     * its inputs when create runs.
     */
    private MediastreamPlayerConfig start(MediastreamMiniPlayerConfig miniPlayerConfig,
                                          MediastreamPlayerCallback callback, String src) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = src;
        config.accountID = "account-0";
        playerView = new PlayerView(context);
        MediastreamPlayerService.setupService(context, config, new FrameLayout(context), playerView,
                miniPlayerConfig, false, "account-1", callback);
        // Only create runs; start commands are sent by command.
        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        return config;
    }

    /**
     * Actions are the package name plus the given suffix; onStartCommand is called directly with
     * flags 0 and start ID 1, returning the service's start mode.
     */
    private int command(String action) {
        Intent intent = new Intent(context, MediastreamPlayerService.class)
                .setAction(context.getPackageName() + action);
        return controller.get().onStartCommand(intent, 0, 1);
    }

    /** Events come from the ExoPlayer's and the ImageLoader's threads through the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, so 500 × 5 ms gives about 2.5 s of sleep before giving up; each
        // round also runs main-looper tasks due within 10 ms.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Checked once more so a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private Notification waitForNotification(String title) throws InterruptedException {
        waitFor(() -> {
            Notification posted = posted();
            // Null until the service has called startForeground.
            return posted != null && title.equals(posted.extras.getString(Notification.EXTRA_TITLE));
        });
        return posted();
    }

    /**
     * Album and description follow from the song name, so "Song" gives "Album of Song" and "About
     * Song", as the assertions expect.
     */
    private static MediastreamMiniPlayerConfig miniPlayerConfig(String song, boolean next, boolean previous) {
        MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
        config.songName = song;
        config.albumName = "Album of " + song;
        config.description = "About " + song;
        config.setStateNext = next;
        config.setStatePrev = previous;
        return config;
    }

    /** A tenth of a second of 8 kHz 16-bit mono PCM silence, played by file URI. */
    private String wav(String name) throws IOException {
        // 44-byte header plus 1600 data bytes: 8000 samples/s × 2 bytes × 0.1 s = 1600; allocate
        // zero-fills, so the samples are silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + 1600; format 1 is PCM, 1 channel, 8000 Hz, byte rate 16000 = 8000 × 2,
        // block align 2, 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(1600);
        // Each test passes its own name, so files in the cache directory do not clash.
        File file = new File(context.getCacheDir(), name + ".wav");
        Files.write(file.toPath(), wav.array());
        return "file://" + file.getAbsolutePath();
    }

    private static String image(String drawable) {
        // Relative path, resolved against the working directory, so the tests expect to run from
        // the module directory.
        return "file://" + new File("src/main/res/drawable/" + drawable + ".png").getAbsolutePath();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Notification posted() {
        // The last notification passed to startForeground.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private View bigView() {
        // Inflates the expanded RemoteViews into a throwaway parent so its views can be read.
        return posted().bigContentView.apply(context, new FrameLayout(context));
    }

    /** While playing the big view shows Pause and hides Play; otherwise the other way round. */
    private void assertPauseButtonShown(boolean pauseShown) {
        View bigView = bigView();
        assertEquals(pauseShown ? View.VISIBLE : View.GONE, bigView.findViewById(R.id.miniplayer_pause).getVisibility());
        assertEquals(pauseShown ? View.GONE : View.VISIBLE, bigView.findViewById(R.id.miniplayer_play).getVisibility());
    }

    private static int resourceOf(View view, int id) {
        // Robolectric's shadow gives the resource ID the drawable was created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
