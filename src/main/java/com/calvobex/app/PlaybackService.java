/*
 * Runs audio streaming as an Android foreground service, driven by intent actions sent to
 * onStartCommand, by MediaSession callbacks and by notification buttons. Each path ends in a
 * handful of private methods that change the MediaPlayer and the mirrored fields, then publish
 * those fields to the session and the notification. A generation counter, bumped on every new
 * stream and every stop, lets the asynchronous prepare, error and cover-download callbacks drop
 * results that belong to an older player. All state is read and written on the main looper, except
 * that the static snapshot reads the live instance's fields from whatever thread calls it.
 */
package com.calvobex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PlaybackService extends Service {
    public static final String ACTION_PLAY_URL = "com.calvobex.app.PLAY_URL";
    public static final String ACTION_PLAY = "com.calvobex.app.PLAY";
    public static final String ACTION_PAUSE = "com.calvobex.app.PAUSE";
    public static final String ACTION_STOP = "com.calvobex.app.STOP";
    public static final String ACTION_SEEK_BY = "com.calvobex.app.SEEK_BY";
    public static final String ACTION_SEEK_TO = "com.calvobex.app.SEEK_TO";
    public static final String ACTION_SET_SPEED = "com.calvobex.app.SET_SPEED";
    public static final String ACTION_SET_SLEEP = "com.calvobex.app.SET_SLEEP";

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SERIES = "series";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_SECONDS = "seconds";
    public static final String EXTRA_POSITION_MS = "positionMs";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_START_POSITION_MS = "startPositionMs";

    private static final String CHANNEL_ID = "1kasb_playback";
    private static final int NOTIFICATION_ID = 81;
    /**
     * Set in onCreate and cleared in onDestroy, so snapshot returns its fixed default whenever no
     * service instance is alive.
     */
    private static volatile PlaybackService current;

    /**
     * Bound to the main looper, so the ticker, the sleep timer and the cover result all run on the
     * same thread as the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audioManager;
    /**
     * Only true between a successful prepare and the next stop or new stream; most controls return
     * early while it is false.
     */
    private boolean prepared = false;
    private boolean playing = false;
    /**
     * Set only on a transient focus loss, and only if audio was playing at that moment, so
     * regaining focus resumes exactly what the loss paused.
     */
    private boolean resumeOnFocusGain = false;
    private int positionMs = 0;
    private int durationMs = 0;
    /**
     * Requested start offset for the next prepare; it is consumed and reset to zero in the
     * prepared callback or in stopPlayback.
     */
    private int pendingStartMs = 0;
    private float playbackSpeed = 1.0f;
    /**
     * The end-of-episode sleep mode; the completion listener clears it, since playback has already
     * stopped by then.
     */
    private boolean sleepAtEnd = false;
    /**
     * Wall-clock deadline in epoch milliseconds for a timed sleep, 0 when none is set; snapshot
     * uses it to report the seconds left.
     */
    private long sleepEndAt = 0;
    private String title = "1kasb";
    private String series = "";
    private String coverUrl = "";
    private Bitmap coverBitmap;
    /**
     * Bumped by prepareAndPlay and by stopPlayback; callbacks capture the value at creation and
     * act only if it still matches.
     */
    private int generation = 0;

    /**
     * Posted by setSleepTimer; it clears both sleep fields before pausing so snapshot stops
     * reporting a timer.
     */
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            sleepEndAt = 0;
            sleepAtEnd = false;
            pausePlayback();
        }
    };

    /**
     * Polls the player every 500 ms from onCreate until onDestroy, also while paused, keeping the
     * mirrored fields and the session state close to the player.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared) {
                try {
                    positionMs = player.getCurrentPosition();
                    durationMs = player.getDuration();
                    playing = player.isPlaying();
                } catch (IllegalStateException ignored) {
                    // A media error callback will update state.
                }
                updatePlaybackState();
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Ducking lowers the volume to a quarter and a later gain restores full volume; a transient
     * loss pauses and remembers whether to resume; a permanent loss pauses, forgets the resume
     * flag and gives focus up entirely.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                resumePlayback();
            }
            if (player != null) {
                try { player.setVolume(1.0f, 1.0f); } catch (Exception ignored) {}
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                try { player.setVolume(0.25f, 0.25f); } catch (Exception ignored) {}
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            resumeOnFocusGain = playing;
            pausePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeOnFocusGain = false;
            pausePlayback();
            abandonAudioFocus();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createNotificationChannel();
        // The session must exist before any notification is built, because buildNotification reads
        // its token.
        session = new MediaSession(this, "1kasbPlayback");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumePlayback(); }
            @Override public void onPause() { pausePlayback(); }
            @Override public void onStop() { stopPlayback(true); }
            // The session reports positions as a long; it is clamped into int range before
            // seekToMs clamps it again against the duration.
            @Override public void onSeekTo(long pos) { seekToMs((int) Math.max(0, Math.min(Integer.MAX_VALUE, pos))); }
            @Override public void onFastForward() { seekBySeconds(10); }
            @Override public void onRewind() { seekBySeconds(-10); }
        });
        session.setActive(true);
        // Starts the endless polling loop; onDestroy removes it.
        handler.post(ticker);
        updatePlaybackState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to the last branch, which only re-posts
        // the foreground notification while audio is playing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY_URL.equals(action)) {
            // With this action the intent is known to be non-null, because a null intent gives a
            // null action and matches none of the branches.
            final String url = safe(intent.getStringExtra(EXTRA_URL));
            title = nonEmpty(intent.getStringExtra(EXTRA_TITLE), "1kasb");
            series = safe(intent.getStringExtra(EXTRA_SERIES));
            coverUrl = safe(intent.getStringExtra(EXTRA_COVER));
            pendingStartMs = intent.getIntExtra(EXTRA_START_POSITION_MS, 0);
            prepareAndPlay(url);
        } else if (ACTION_PLAY.equals(action)) {
            resumePlayback();
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_SEEK_BY.equals(action)) {
            seekBySeconds(intent != null ? intent.getIntExtra(EXTRA_SECONDS, 0) : 0);
        } else if (ACTION_SEEK_TO.equals(action)) {
            seekToMs(intent != null ? intent.getIntExtra(EXTRA_POSITION_MS, 0) : 0);
        } else if (ACTION_SET_SPEED.equals(action)) {
            setPlaybackSpeed(intent != null ? intent.getFloatExtra(EXTRA_SPEED, 1.0f) : 1.0f);
        } else if (ACTION_SET_SLEEP.equals(action)) {
            setSleepTimer(intent != null ? intent.getIntExtra(EXTRA_SECONDS, 0) : 0);
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback(true);
        } else if (playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Not sticky: if the system kills the process the service is not recreated, since it would
        // have no stream to restore.
        return START_NOT_STICKY;
    }

    /**
     * A parse failure or any scheme other than https stops the service and removes its
     * notification, so only https streams are played.
     */
    private void prepareAndPlay(String url) {
        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception error) {
            stopPlayback(true);
            return;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            stopPlayback(true);
            return;
        }

        // Capturing the new generation before releasing the old player makes late callbacks from
        // the old player, and cover loads started for it, no-ops.
        generation += 1;
        final int currentGeneration = generation;
        releasePlayer();
        prepared = false;
        playing = false;
        positionMs = 0;
        durationMs = 0;
        coverBitmap = null;
        updateMetadata();
        // Goes to the foreground with a notification that shows the new title while the stream is
        // still preparing.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Without audio focus nothing is played, and the service shuts down instead of playing
        // over another app.
        if (!requestAudioFocus()) {
            stopPlayback(true);
            return;
        }

        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            // Example of the resume rule: with duration 600000 ms and a requested start of 590000,
            // the start is capped at 599000, then reset to 0 because it is at or past 92%
            // (552000); a request of 300000 is kept. An unknown duration of 0 caps every start at
            // 0.
            player.setOnPreparedListener(mediaPlayer -> {
                if (currentGeneration != generation) return;
                prepared = true;
                durationMs = Math.max(0, mediaPlayer.getDuration());
                int resumeMs = Math.max(0, Math.min(pendingStartMs, Math.max(0, durationMs - 1_000)));
                if (durationMs > 0 && resumeMs >= (int) (durationMs * 0.92f)) resumeMs = 0;
                pendingStartMs = 0;
                try {
                    if (resumeMs > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // SEEK_CLOSEST, available from API 26, lands on the exact millisecond
                            // instead of the nearest sync frame.
                            mediaPlayer.seekTo(resumeMs, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(resumeMs);
                        }
                        positionMs = resumeMs;
                    }
                    // Speed must be applied after prepare, because applyPlaybackSpeed does nothing
                    // until prepared is true.
                    applyPlaybackSpeed();
                    mediaPlayer.start();
                    playing = true;
                } catch (IllegalStateException ignored) {
                    playing = false;
                }
                updateMetadata();
                updatePlaybackState();
                startForeground(NOTIFICATION_ID, buildNotification());
            });
            // On natural completion the position is pinned to the duration and the service leaves
            // the foreground but keeps its notification, so the user can replay or close it.
            player.setOnCompletionListener(mediaPlayer -> {
                playing = false;
                positionMs = durationMs;
                updatePlaybackState();
                stopForeground(false);
                notifyPlayback();
                if (sleepAtEnd) { sleepAtEnd = false; sleepEndAt = 0; }
            });
            // Returning true marks the error as handled; a stale player's error is swallowed
            // without touching the current stream.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (currentGeneration == generation) stopPlayback(false);
                return true;
            });
            player.prepareAsync();
            // The cover is fetched in parallel with preparation and is tagged with this
            // generation.
            loadCoverAsync(coverUrl, currentGeneration);
        } catch (Exception error) {
            stopPlayback(true);
        }
    }

    private boolean requestAudioFocus() {
        // With no audio manager, focus is treated as granted so playback can still start.
        if (audioManager == null) return true;
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        try {
            audioManager.abandonAudioFocus(focusListener);
        } catch (Exception ignored) {}
    }

    private void resumePlayback() {
        // Does nothing before prepare or after stop; it also re-requests focus, because it may
        // have been abandoned after a permanent loss.
        if (player == null || !prepared) return;
        if (!requestAudioFocus()) return;
        try {
            player.setVolume(1f, 1f);
            applyPlaybackSpeed();
            player.start();
            playing = true;
            updatePlaybackState();
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (IllegalStateException ignored) {}
    }

    private void pausePlayback() {
        if (player == null || !prepared) return;
        try {
            // The position is read after pausing so that seekBySeconds and snapshot start from
            // where audio actually stopped.
            if (player.isPlaying()) player.pause();
            positionMs = player.getCurrentPosition();
            playing = false;
        } catch (IllegalStateException ignored) {}
        updatePlaybackState();
        // Passing false leaves the foreground but keeps the notification, so its play button can
        // restart playback.
        stopForeground(false);
        notifyPlayback();
    }

    private void seekBySeconds(int seconds) {
        if (player == null || !prepared) return;
        // Relative seek from the last known position; for example, 5000 ms minus 10 seconds asks
        // for -5000, which seekToMs clamps to 0.
        seekToMs(positionMs + (seconds * 1000));
    }

    private void seekToMs(int requested) {
        if (player == null || !prepared) return;
        // When the duration is unknown (0), only the lower bound of 0 applies.
        int maxPosition = durationMs > 0 ? durationMs : Integer.MAX_VALUE;
        int next = Math.max(0, Math.min(maxPosition, requested));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo(next, MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo(next);
            }
            positionMs = next;
        } catch (IllegalStateException ignored) {}
        updatePlaybackState();
        notifyPlayback();
    }

    private void setPlaybackSpeed(float value) {
        // The speed is limited to the range 0.75 to 2.0, so 3.0 becomes 2.0 and 0.5 becomes 0.75;
        // it is stored even with no player and applied on the next prepare or resume.
        playbackSpeed = Math.max(0.75f, Math.min(2.0f, value));
        applyPlaybackSpeed();
        updatePlaybackState();
        notifyPlayback();
    }

    private void applyPlaybackSpeed() {
        if (player == null || !prepared) return;
        try {
            boolean wasPlaying = player.isPlaying();
            PlaybackParams params = new PlaybackParams().setSpeed(playbackSpeed).setPitch(1.0f);
            player.setPlaybackParams(params);
            // Setting non-zero playback params starts a paused MediaPlayer, so a player that was
            // paused is paused again to keep its state.
            if (!wasPlaying) player.pause();
        } catch (Exception ignored) {}
    }

    /**
     * Each call replaces any earlier timer: -1 means stop at the end of the episode, a positive
     * value starts a countdown in seconds, and 0 or any other negative value only cancels.
     */
    private void setSleepTimer(int seconds) {
        handler.removeCallbacks(sleepRunnable);
        sleepAtEnd = false;
        sleepEndAt = 0;
        if (seconds == -1) {
            sleepAtEnd = true;
        } else if (seconds > 0) {
            sleepEndAt = System.currentTimeMillis() + (seconds * 1000L);
            handler.postDelayed(sleepRunnable, seconds * 1000L);
        }
    }

    private void stopPlayback(boolean removeNotification) {
        // Bumping the generation first means that a prepare, error or cover callback already in
        // flight finds a mismatch and returns.
        generation += 1;
        playing = false;
        prepared = false;
        positionMs = 0;
        durationMs = 0;
        pendingStartMs = 0;
        handler.removeCallbacks(sleepRunnable);
        sleepAtEnd = false;
        sleepEndAt = 0;
        releasePlayer();
        abandonAudioFocus();
        updatePlaybackState();
        // Errors pass false and keep a stale notification visible; explicit stops and rejected
        // URLs remove it.
        if (removeNotification) {
            stopForeground(true);
        } else {
            stopForeground(false);
            notifyPlayback();
        }
        // Asks the system to end the service; onDestroy then releases the session and the ticker.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // The reset and release steps are guarded separately, so a failing reset still lets
            // release run and the field is always cleared.
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void updateMetadata() {
        if (session == null) return;
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, series)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "1kasb");
        // The duration is left out while it is unknown, rather than published as zero.
        if (durationMs > 0) builder.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
        if (coverBitmap != null) {
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBitmap);
            builder.putBitmap(MediaMetadata.METADATA_KEY_ART, coverBitmap);
        }
        session.setMetadata(builder.build());
    }

    private void updatePlaybackState() {
        if (session == null) return;
        // Paused means prepared but not playing; before prepare or after stop the session reports
        // no state at all.
        int state = playing ? PlaybackState.STATE_PLAYING : (prepared ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_NONE);
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_PLAY_PAUSE)
                .setState(state, Math.max(0, positionMs), playing ? playbackSpeed : 0f)
                .build();
        session.setPlaybackState(playbackState);
    }

    private Notification buildNotification() {
        // Read once, so the icon, the label and the target action of the toggle always agree.
        final boolean isPlaying = playing;
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 80, open, pendingFlags());

        Notification.Action skipBack = new Notification.Action.Builder(android.R.drawable.ic_media_rew,
                "۱۰ ثانیه عقب", servicePending(ACTION_SEEK_BY, -10)).build();
        Notification.Action playPause = new Notification.Action.Builder(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "توقف موقت" : "پخش",
                servicePending(isPlaying ? ACTION_PAUSE : ACTION_PLAY, 0)).build();
        Notification.Action skipForward = new Notification.Action.Builder(android.R.drawable.ic_media_ff,
                "۱۰ ثانیه جلو", servicePending(ACTION_SEEK_BY, 10)).build();
        Notification.Action stop = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                "بستن", servicePending(ACTION_STOP, 0)).build();

        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(series.isEmpty() ? "1kasb" : series)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setStyle(style)
                .addAction(skipBack)
                .addAction(playPause)
                .addAction(skipForward)
                .addAction(stop);
        if (coverBitmap != null) builder.setLargeIcon(coverBitmap);
        // Before API 26 there are no channels, so the low priority is set per notification,
        // matching the channel's low importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_LOW);
        return builder.build();
    }

    private PendingIntent servicePending(String action, int seconds) {
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        if (ACTION_SEEK_BY.equals(action)) intent.putExtra(EXTRA_SECONDS, seconds);
        // The request code mixes the action's hash with the seconds, so the back and forward
        // buttons get distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching one.
        return PendingIntent.getService(this, action.hashCode() + seconds, intent, pendingFlags());
    }

    private int pendingFlags() {
        // Immutable, so the receiver cannot fill in the intent's fields; update-current lets a
        // rebuilt notification reuse the same slots.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void notifyPlayback() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reposts under the same id as the foreground notification, replacing it in place; it is
        // skipped once the session is gone, since building needs its token.
        if (manager != null && session != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; re-creating an existing channel with the same id is
        // harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "پخش پادکست 1kasb", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("کنترل پخش پادکست در پس\u200cزمینه");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void loadCoverAsync(String url, int currentGeneration) {
        // Only https cover URLs are fetched; anything else leaves the bitmap null, and the
        // notification has no large icon.
        if (url == null || url.isEmpty() || !url.startsWith("https://")) return;
        // The download runs on its own thread so network access stays off the main thread, with
        // 7-second connect and read timeouts.
        new Thread(() -> {
            Bitmap loaded = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "1kasbAndroid/" + PushManager.APP_VERSION);
                try (InputStream input = connection.getInputStream()) {
                    loaded = BitmapFactory.decodeStream(input);
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            final Bitmap coverResult = loaded;
            // The result goes back to the main thread, where it is applied only if the same stream
            // is still current.
            handler.post(() -> {
                if (currentGeneration != generation || coverResult == null) return;
                coverBitmap = coverResult;
                updateMetadata();
                notifyPlayback();
            });
        }, "1kasb-cover").start();
    }

    /**
     * Builds a small JSON object by hand for callers outside the service; it reads fields without
     * locking, so values can be a tick behind.
     */
    public static String snapshot() {
        PlaybackService service = current;
        if (service == null) return "{\"playing\":false,\"positionMs\":0,\"durationMs\":0,\"speed\":1}";
        // Remaining sleep time in whole seconds, rounded down; for example, 90500 ms left gives
        // 90, and a passed deadline gives 0.
        long sleepRemaining = service.sleepEndAt > 0 ? Math.max(0, (service.sleepEndAt - System.currentTimeMillis()) / 1000L) : 0L;
        return "{"
                + "\"playing\":" + (service.playing ? "true" : "false") + ","
                + "\"positionMs\":" + Math.max(0, service.positionMs) + ","
                + "\"durationMs\":" + Math.max(0, service.durationMs) + ","
                + "\"speed\":" + service.playbackSpeed + ","
                + "\"sleepRemaining\":" + sleepRemaining + ","
                + "\"sleepAtEnd\":" + (service.sleepAtEnd ? "true" : "false")
                + "}";
    }

    /**
     * Null becomes an empty string and other values are trimmed, so later code never has to check
     * these extras for null.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    private static String nonEmpty(String value, String fallback) { String safeValue = safe(value); return safeValue.isEmpty() ? fallback : safeValue; }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Cleared first, so snapshot falls back to its default while teardown runs.
        current = null;
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(sleepRunnable);
        releasePlayer();
        abandonAudioFocus();
        if (session != null) {
            // The session is deactivated before release so controllers see it go away, then the
            // field is nulled so late calls to the metadata, state and notify methods return
            // early.
            session.setActive(false);
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
