package com.calvobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingMediaSession.class, instrumentedPackages = "com.calvobex.app")
public class PlaybackTest {
    private static final String EPISODE = "https://media.example/episode.mp3";
    private static final String SHORT_EPISODE = "https://media.example/short.mp3";
    private static final int DURATION_MS = 600_000;

    /** Keeps what the service hands its MediaSession, which the host's session service would receive. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        static RecordingMediaSession latest;
        MediaMetadata metadata;
        MediaSession.Callback callback;

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            latest = this;
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) { metadata = value; }

        @Implementation
        protected void setCallback(MediaSession.Callback value, Handler handler) { callback = value; }
    }

    private Application app;
    private MainActivity.Bridge bridge;
    private ServiceController<PlaybackService> controller;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHORT_EPISODE), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** Runs a call of the page and hands the service the intent that it started, as the host does. */
    private PlaybackService send(Runnable call) {
        call.run();
        Intent intent = shadowOf(app).getNextStartedService();
        if (controller == null) controller = Robolectric.buildService(PlaybackService.class, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private PlaybackService play(int startPositionMs) {
        return send(() -> bridge.playUrl(EPISODE, "Episode 1", "Series A", "", startPositionMs));
    }

    private JSONObject state() throws Exception { return new JSONObject(bridge.playbackState()); }

    private static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private Notification shownNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(81);
    }

    private MediaPlayer player() throws Exception {
        java.lang.reflect.Field field = PlaybackService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(controller.get());
    }

    @Test
    public void thePagePlaysAnEpisodeInTheForegroundWithItsNotificationAndMetadata() throws Exception {
        PlaybackService service = play(0);
        advance(2_000);

        JSONObject state = state();
        assertTrue(state.getBoolean("playing"));
        assertEquals(DURATION_MS, state.getInt("durationMs"));
        assertTrue(state.getInt("positionMs") >= 1_500);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        assertEquals("Episode 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Series A", notification.extras.getString(Notification.EXTRA_TEXT));
        MediaMetadata metadata = RecordingMediaSession.latest.metadata;
        assertEquals("Episode 1", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Series A", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(DURATION_MS, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    @Test
    public void aSavedStartPositionIsClampedOrRestartedAndOnlyHttpsIsPlayed() throws Exception {
        play(300_000);
        assertEquals(300_000, state().getInt("positionMs"));
        play(560_000);
        assertEquals(0, state().getInt("positionMs"));
        send(() -> bridge.playUrl(SHORT_EPISODE, "Short", "", "", 20_000));
        assertEquals(9_000, state().getInt("positionMs"));

        PlaybackService service = send(() -> bridge.playUrl("http://media.example/episode.mp3", "Plain", "", "", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shownNotification());
        assertFalse(state().getBoolean("playing"));
    }

    @Test
    public void thePageControlsTransportAndStopEndsTheService() throws Exception {
        play(0);
        send(() -> bridge.pause());
        assertFalse(state().getBoolean("playing"));
        assertNotNull(shownNotification());
        send(() -> bridge.play());
        assertTrue(state().getBoolean("playing"));
        send(() -> bridge.seekTo(100_000));
        send(() -> bridge.seekBy(30));
        assertEquals(130_000, state().getInt("positionMs"));
        send(() -> bridge.seekTo(-5));
        assertEquals(0, state().getInt("positionMs"));
        send(() -> bridge.seekTo(900_000));
        assertEquals(DURATION_MS, state().getInt("positionMs"));

        PlaybackService service = send(() -> bridge.stop());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shownNotification());
    }

    @Test
    public void theSessionAndNotificationControlTransport() throws Exception {
        PlaybackService service = play(0);
        MediaSession.Callback session = RecordingMediaSession.latest.callback;
        session.onPause();
        assertFalse(state().getBoolean("playing"));
        session.onPlay();
        assertTrue(state().getBoolean("playing"));
        session.onSeekTo(200_000L);
        session.onFastForward();
        assertEquals(210_000, state().getInt("positionMs"));
        session.onRewind();
        assertEquals(200_000, state().getInt("positionMs"));

        Notification.Action pause = shadowOf(service).getLastForegroundNotification().actions[1];
        send(() -> app.startService(shadowOf(pause.actionIntent).getSavedIntent()));
        assertFalse(state().getBoolean("playing"));

        session.onStop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shownNotification());
    }

    @Test
    public void aCompletedEpisodeStopsPlayingKeepsItsNotificationAndClearsTheEndOfEpisodeSleep() throws Exception {
        play(0);
        send(() -> bridge.setSleep(-1));
        assertTrue(state().getBoolean("sleepAtEnd"));

        advance(DURATION_MS + 1_000);

        JSONObject state = state();
        assertFalse(state.getBoolean("playing"));
        assertFalse(state.getBoolean("sleepAtEnd"));
        assertNotNull(shownNotification());
    }

    @Test
    public void speedIsKeptWithinItsRange() throws Exception {
        play(0);
        send(() -> bridge.setSpeed(3.0f));
        assertEquals(2.0, state().getDouble("speed"), 0.001);
        send(() -> bridge.setSpeed(0.5f));
        assertEquals(0.75, state().getDouble("speed"), 0.001);
    }

    @Test
    public void theSleepTimerPausesWhenItRunsOutAndZeroClearsIt() throws Exception {
        play(0);
        send(() -> bridge.setSleep(60));
        advance(20_000);
        assertEquals(40, state().getInt("sleepRemaining"));
        advance(41_000);
        assertFalse(state().getBoolean("playing"));
        assertEquals(0, state().getInt("sleepRemaining"));

        send(() -> bridge.play());
        send(() -> bridge.setSleep(60));
        send(() -> bridge.setSleep(0));
        assertEquals(0, state().getInt("sleepRemaining"));
        advance(61_000);
        assertTrue(state().getBoolean("playing"));
    }

    @Test
    public void audioFocusDucksPausesAndResumes() throws Exception {
        play(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().getBoolean("playing"));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(state().getBoolean("playing"));
    }

    @Test
    public void withNoServiceThePageGetsTheIdleState() throws Exception {
        JSONObject state = state();
        assertFalse(state.getBoolean("playing"));
        assertEquals(0, state.getInt("positionMs"));
        assertEquals(0, state.getInt("durationMs"));
        assertEquals(1.0, state.getDouble("speed"), 0.001);
    }
}
