/*
 * Plays looping background music for the game from one of three sources: a track copied from a raw
 * resource, a downloaded MP3 cached on disk, or a generated fallback loop. The constructor posts
 * bootstrap to the main thread, which hands loadAudio to a single-threaded executor that prepares
 * files off the main thread and posts its choice back. playFile prepares a new MediaPlayer
 * asynchronously and swaps it in only once prepared, so the current track keeps playing until
 * then. State is changed both by main-thread callbacks and by the executor, and playback starts
 * only while enabled, in the foreground and holding audio focus.
 */
package com.lorvino.jumpjump;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicController {
    private static final String TAG = "JumpJumpMusic";
    /**
     * Wall-clock limit for the whole download body, checked after each read, on top of the
     * per-read socket timeout.
     */
    private static final long DOWNLOAD_DEADLINE_MS = 150_000L;
    /**
     * 8 MiB cap, applied both to the declared Content-Length and to the running byte count.
     */
    private static final long MAX_DOWNLOAD_BYTES = 8L * 1024L * 1024L;
    /**
     * Volume reached at the end of a fade-in; ducking multiplies it by 0.30, giving about 0.102.
     */
    private static final float BASE_VOLUME = 0.34f;

    private static MusicController instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so loadAudio, fetchOnline and prepareBundledTrack run one after another and
     * never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final MusicProvider provider = new CcMixterMusicProvider();
    /**
     * Re-posts each focus change to the main handler so onFocusChange runs on the same thread as
     * the other playback updates.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            change -> main.post(() -> onFocusChange(change));

    /**
     * player is the prepared, audible instance; pending is the one still preparing, and playFile
     * keeps at most one pending.
     */
    private MediaPlayer player;
    private MediaPlayer pending;
    private File fallbackFile;
    private File onlineFile;
    private int bundledRawId;
    private boolean bundled;
    private File bundledFile;
    /**
     * Volatile because fetchOnline reads it on the executor thread while the main thread toggles
     * it.
     */
    private volatile boolean enabled;
    private boolean foreground = true;
    private boolean bootstrapStarted;
    private boolean loadingOnline;
    private boolean onlineReady;
    private boolean focusHeld;
    private boolean ducked;
    private boolean released;
    /**
     * True only once player has finished preparing; the resume paths check it before calling
     * start.
     */
    private boolean activePrepared;
    private String activeKind = "";
    private String title = "";
    private String artist = "";
    private String license = "";
    /**
     * Holds an AudioFocusRequest on API 26 and later and null otherwise; abandonFocus checks its
     * type before casting.
     */
    private Object focusRequest;

    /**
     * Lazily creates one shared controller, keeping the application context so no Activity is
     * retained.
     */
    public static synchronized MusicController get(Context context) {
        if (instance == null) instance = new MusicController(context.getApplicationContext());
        return instance;
    }

    /**
     * After release the executor is shut down, so the instance is dropped and the next get builds
     * a fresh one.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    private MusicController(Context context) {
        app = context;
        prefs = context.getSharedPreferences(Session.PREF, Context.MODE_PRIVATE);
        // Music defaults to on; the saved metadata lets getAttribution show the last downloaded
        // track before anything loads.
        enabled = prefs.getBoolean("music_enabled", true);
        title = prefs.getString("music_title", "");
        artist = prefs.getString("music_artist", "");
        license = prefs.getString("music_license", "");
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        File cache = new File(context.getCacheDir(), "music");
        if (!cache.exists()) cache.mkdirs();
        fallbackFile = new File(cache, "fallback_loop_v2.wav");
        onlineFile = new File(cache, "online_track_v2.mp3");
        // getIdentifier returns 0 when no raw "bgm" resource exists; when one does, every online
        // fetch path is skipped.
        bundledRawId = context.getResources().getIdentifier("bgm", "raw", context.getPackageName());
        bundled = bundledRawId != 0;
        bundledFile = new File(cache, "bundled_bgm_v1.mp3");
        // Deferred to the main looper, so a toggleEnabled or onForeground call made first runs
        // bootstrap itself and the posted one then only restarts playback.
        main.post(this::bootstrap);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOnlineReady() {
        return onlineReady;
    }

    /**
     * Priority is bundled, then a stored title, then the built-in text; a missing artist or
     * license gets a generic label.
     */
    public String getAttribution() {
        if (bundled) return "背景音乐由阿岚本人录制";
        if (title == null || title.isEmpty()) return "内置合成氛围音乐";
        String displayArtist = artist == null || artist.isEmpty() ? "ccMixter" : artist;
        String displayLicense = license == null || license.isEmpty() ? "Creative Commons" : license;
        return title + " — " + displayArtist + " · " + displayLicense;
    }

    /**
     * Persists the new state, then either starts playback under focus or pauses and releases
     * focus.
     */
    public boolean toggleEnabled() {
        enabled = !enabled;
        prefs.edit().putBoolean("music_enabled", enabled).apply();
        if (enabled) {
            if (foreground && requestFocus()) {
                if (!bootstrapStarted) bootstrap(); else startPlayback();
            }
            // A download is queued even when focus was refused; fetchOnline rechecks the flags on
            // the executor.
            if (!bundled && !loadingOnline && !isValidMp3(onlineFile)) io.execute(this::fetchOnline);
        } else {
            pausePlayback();
            abandonFocus();
        }
        Log.i(TAG, "music enabled=" + enabled);
        return enabled;
    }

    public void onForeground() {
        foreground = true;
        if (!enabled) return;
        if (requestFocus()) {
            if (!bootstrapStarted) bootstrap(); else startPlayback();
        }
        // Unlike toggleEnabled, this also skips the fetch once a download has already been marked
        // ready.
        if (!bundled && !loadingOnline && !onlineReady && !isValidMp3(onlineFile)) io.execute(this::fetchOnline);
    }

    /**
     * Pauses without releasing the player, so returning to the foreground resumes the same
     * prepared track.
     */
    public void onBackground() {
        foreground = false;
        pausePlayback();
        abandonFocus();
        Log.i(TAG, "paused for background");
    }

    /**
     * Idempotent: after the first call, later calls only restart playback.
     */
    private void bootstrap() {
        if (released) return;
        if (bootstrapStarted) {
            if (enabled && foreground) startPlayback();
            return;
        }
        bootstrapStarted = true;
        // Focus is requested before loading so the prepared listener's focusHeld check can start
        // sound immediately.
        if (enabled && foreground) requestFocus();
        io.execute(this::loadAudio);
    }

    /**
     * Runs on the executor; only the final choice of file is posted to the main thread.
     */
    private void loadAudio() {
        File fallback = null;
        try {
            fallback = FallbackMusic.ensure(fallbackFile);
            Log.i(TAG, "fallback loop ready: " + fallback.length() + " bytes");
        } catch (Exception e) {
            Log.w(TAG, "fallback generation failed", e);
        }
        File bundledReady = bundled ? prepareBundledTrack() : null;
        // This local shadows the field, which stays unchanged here and is set only by
        // fetchOnline's posted callback.
        boolean onlineReady = !bundled && isValidMp3(onlineFile);
        if (onlineReady) loadMeta();
        File fallbackReady = fallback;
        boolean cachedOnline = onlineReady;
        // Chooses bundled, then cached online, then fallback, on the main thread where playFile
        // expects to run.
        main.post(() -> {
            if (released) return;
            if (bundledReady != null) playFile(bundledReady, "bundled");
            else if (cachedOnline) playFile(onlineFile, "online");
            else if (fallbackReady != null) playFile(fallbackReady, "fallback");
        });
        if (bundled) return;
        // The fallback playback is already posted, so it plays while this download runs on the
        // same executor thread.
        if (!onlineReady && enabled) fetchOnline();
    }

    /**
     * Copies the raw resource to the cache once, through a ".part" file that is renamed only when
     * complete. Later calls reuse the copy while it passes isValidMp3.
     */
    private File prepareBundledTrack() {
        if (isValidMp3(bundledFile)) return bundledFile;
        if (bundledRawId == 0) return null;
        File part = new File(bundledFile.getAbsolutePath() + ".part");
        try (InputStream in = app.getResources().openRawResource(bundledRawId);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(part), 64 * 1024)) {
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            // A resource shorter than 120000 bytes is not cached, matching the floor used by
            // isValidMp3.
            if (total < 120_000) return null;
            out.flush();
            // The existing copy is deleted first so the rename does not fail on an existing
            // target.
            if (bundledFile.exists() && !bundledFile.delete()) throw new IOException("cannot replace bundled track");
            if (!part.renameTo(bundledFile)) throw new IOException("cannot cache bundled track");
            Log.i(TAG, "bundled track ready: " + total + " bytes");
            return bundledFile;
        } catch (Exception e) {
            if (part.exists()) part.delete();
            Log.w(TAG, "bundled track copy failed", e);
            return null;
        }
    }

    private void fetchOnline() {
        // loadingOnline is set here on the executor but cleared only through posts to the main
        // thread.
        if (bundled || loadingOnline || !enabled || released) return;
        loadingOnline = true;
        File part = new File(onlineFile.getAbsolutePath() + ".part");
        try {
            MusicProvider.Track track = provider.fetchTrack();
            Log.i(TAG, "provider track: " + track.title + " / " + track.artist
                    + " / " + track.licenseName + " / " + track.size + " bytes");
            download(track.streamUrl, part);
            // Rejects bodies without an ID3 header or MPEG frame sync, such as an HTML error page
            // served with status 200.
            if (!looksLikeMp3(part)) throw new IOException("downloaded data is not mp3");
            if (onlineFile.exists() && !onlineFile.delete()) throw new IOException("cannot replace cached track");
            if (!part.renameTo(onlineFile)) throw new IOException("cannot cache track");
            // Metadata is updated only after the rename succeeds, so stored attribution always
            // describes a complete cached file.
            title = track.title;
            artist = track.artist;
            license = track.licenseName;
            prefs.edit()
                    .putString("music_title", title)
                    .putString("music_artist", artist)
                    .putString("music_license", license)
                    .apply();
            Log.i(TAG, "online track cached: " + onlineFile.length() + " bytes");
            // onlineReady and playback are switched on the main thread, replacing the fallback
            // loop as soon as the new player is prepared.
            main.post(() -> {
                loadingOnline = false;
                onlineReady = true;
                if (enabled && foreground && !released) playFile(onlineFile, "online");
            });
        } catch (Exception e) {
            if (part.exists()) part.delete();
            Log.w(TAG, "online fetch failed, keeping fallback: " + e);
            main.post(() -> loadingOnline = false);
        }
    }

    private void download(String rawUrl, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("User-Agent", "JumpJump/" + AppConfig.VERSION_NAME + " (Android)");
            connection.setRequestProperty("Referer", "https://ccmixter.org/");
            connection.setRequestProperty("Accept", "audio/mpeg,audio/*;q=0.9,*/*;q=0.5");
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            // An unknown length reports -1 and passes this check, leaving the running count below
            // as the real limit.
            if (connection.getContentLengthLong() > MAX_DOWNLOAD_BYTES) throw new IOException("file too large");
            // The deadline starts after the response headers arrive, so connect time is not
            // counted against it.
            long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_DEADLINE_MS;
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(target), 64 * 1024)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_DOWNLOAD_BYTES) throw new IOException("file too large");
                    // Checked only when a read returns; a stalled read is bounded by the 25 s read
                    // timeout instead.
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException("download timeout");
                    out.write(buffer, 0, read);
                }
            }
            // A short body throws here and fetchOnline deletes the partial file.
            if (total < 120_000) throw new IOException("audio file too small");
            Log.i(TAG, "download complete: " + total + " bytes");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Bundled playback never falls through to the online path; without a bundled file it resumes
     * or reloads.
     */
    private void startPlayback() {
        if (released || !enabled || !foreground) return;
        if (!requestFocus()) return;
        if (bundled) {
            if (isValidMp3(bundledFile)) {
                playFile(bundledFile, "bundled");
            } else if (player != null && activePrepared) {
                resumePlayer();
            } else {
                io.execute(this::loadAudio);
            }
            return;
        }
        // Only reached once a download finished in this process, because onlineReady is set only
        // by fetchOnline.
        if (onlineReady && isValidMp3(onlineFile)) {
            playFile(onlineFile, "online");
            return;
        }
        if (player != null && activePrepared) {
            resumePlayer();
        } else if (fallbackFile.isFile()) {
            playFile(fallbackFile, "fallback");
        }
        // The download is queued after the fallback starts, so music plays while it runs.
        if (!loadingOnline && !onlineReady && !isValidMp3(onlineFile)) io.execute(this::fetchOnline);
    }

    private void playFile(File file, String kind) {
        if (released || file == null || !file.isFile()) return;
        // Calling again with the kind already active only resumes; switching from fallback to
        // online builds a new player.
        if (player != null && activePrepared && kind.equals(activeKind)) {
            if (enabled && foreground) resumePlayer();
            return;
        }

        // The earlier pending player is released, and if its prepared callback still fires it sees
        // pending != mp and releases itself.
        final MediaPlayer stale = pending;
        if (stale != null) {
            safeRelease(stale);
            pending = null;
        }
        final MediaPlayer next = new MediaPlayer();
        pending = next;
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            next.setLooping(true);
            // Starts silent; fadeIn raises the volume once start succeeds.
            next.setVolume(0f, 0f);
            next.setDataSource(file.getAbsolutePath());
            next.setOnPreparedListener(mp -> {
                // Discards a player that finished preparing after being superseded or after
                // release.
                if (released || pending != mp) {
                    safeRelease(mp);
                    return;
                }
                pending = null;
                MediaPlayer old = player;
                player = mp;
                activeKind = kind;
                activePrepared = true;
                Log.i(TAG, "prepared: " + kind);
                if (enabled && foreground && focusHeld) {
                    try {
                        mp.setVolume(0f, 0f);
                        mp.start();
                        fadeIn(mp);
                    } catch (Exception e) {
                        Log.w(TAG, "start failed", e);
                    }
                }
                // The old player stops only after the new one has started, so the switch has no
                // silent gap.
                if (old != null && old != mp) {
                    try { old.stop(); } catch (Exception ignored) { }
                    safeRelease(old);
                }
            });
            // Returning true marks the error handled, so MediaPlayer does not go on to call a
            // completion listener.
            next.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " for " + kind);
                if (pending == mp) pending = null;
                if (player == mp) {
                    player = null;
                    activePrepared = false;
                }
                safeRelease(mp);
                // A failing fallback does not retry, so errors cannot loop between sources.
                if (!"fallback".equals(kind)) main.post(this::playFallback);
                return true;
            });
            next.prepareAsync();
        } catch (Exception e) {
            pending = null;
            safeRelease(next);
            Log.w(TAG, "prepare failed for " + kind, e);
            if (!"fallback".equals(kind)) main.post(this::playFallback);
        }
    }

    /**
     * Does nothing when the fallback is already the active kind.
     */
    private void playFallback() {
        if (released || !enabled || !foreground || !fallbackFile.isFile()) return;
        if (!"fallback".equals(activeKind)) playFile(fallbackFile, "fallback");
    }

    /**
     * Resumes only a prepared, paused player, restarting the fade from silence.
     */
    private void resumePlayer() {
        if (player == null || !activePrepared) return;
        try {
            if (!player.isPlaying()) {
                player.setVolume(0f, 0f);
                player.start();
                fadeIn(player);
            }
        } catch (Exception e) {
            Log.w(TAG, "resume failed", e);
        }
    }

    private void pausePlayback() {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.pause();
        } catch (Exception e) {
            Log.w(TAG, "pause failed", e);
        }
    }

    // Ramps the volume up to the base level over 800 ms in 40 ms steps.
    private void fadeIn(MediaPlayer target) {
        // At 400 ms progress is 0.5, giving volume 0.17, or 0.051 while ducked; the ramp stops
        // early once the player is replaced.
        final long start = SystemClock.uptimeMillis();
        // A one-element array lets the lambda reschedule itself.
        final Runnable[] step = new Runnable[1];
        step[0] = () -> {
            if (released || player != target || !enabled || !foreground) return;
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - start) / 800f);
            float volume = (ducked ? 0.30f : 1f) * BASE_VOLUME * progress;
            try { target.setVolume(volume, volume); } catch (Exception ignored) { }
            if (progress < 1f) main.postDelayed(step[0], 40L);
        };
        main.post(step[0]);
    }

    /**
     * reset and release are guarded separately, so a reset failure still lets release run.
     */
    private void safeRelease(MediaPlayer mp) {
        if (mp == null) return;
        try { mp.reset(); } catch (Exception ignored) { }
        try { mp.release(); } catch (Exception ignored) { }
    }

    /**
     * Returns the cached grant; with no AudioManager, focus is treated as held.
     */
    private boolean requestFocus() {
        if (focusHeld) return true;
        if (audio == null) {
            focusHeld = true;
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                // Kept so abandonFocus releases the same request object.
                focusRequest = request;
                focusHeld = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                focusHeld = audio.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception e) {
            focusHeld = false;
        }
        return focusHeld;
    }

    /**
     * Clears the flags even when no AudioManager exists, so the next requestFocus asks again.
     */
    private void abandonFocus() {
        ducked = false;
        if (audio != null && focusHeld) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest instanceof AudioFocusRequest) {
                    audio.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
                } else {
                    audio.abandonAudioFocus(focusListener);
                }
            } catch (Exception ignored) { }
        }
        focusHeld = false;
        focusRequest = null;
    }

    /**
     * Loss clears focusHeld, so the next startPlayback must request focus again before playing.
     */
    private void onFocusChange(int change) {
        if (released) return;
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusHeld = false;
                ducked = false;
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducked = true;
                if (player != null) {
                    // Ducks to 30 % of the base volume, about 0.102, without pausing.
                    try { player.setVolume(BASE_VOLUME * 0.30f, BASE_VOLUME * 0.30f); } catch (Exception ignored) { }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusHeld = true;
                ducked = false;
                if (enabled && foreground) {
                    if (player != null && activePrepared) {
                        // Restores full volume after a duck, then resumes if the player was paused
                        // by a loss.
                        try { player.setVolume(BASE_VOLUME, BASE_VOLUME); } catch (Exception ignored) { }
                        resumePlayer();
                    } else {
                        startPlayback();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requires strictly more than 120000 bytes, so a file of exactly that size is rejected.
     */
    private boolean isValidMp3(File file) {
        return file != null && file.isFile() && file.length() > 120_000 && looksLikeMp3(file);
    }

    // Accepts an ID3 tag header or an MPEG frame sync at the start of the file.
    private boolean looksLikeMp3(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4];
            int read = in.read(buffer);
            if (read < 3) return false;
            if (buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') return true;
            // 0xFF followed by a byte whose top three bits are set is the 11-bit MPEG frame sync.
            return (buffer[0] & 0xff) == 0xff && (buffer[1] & 0xe0) == 0xe0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the executor; the current values serve as defaults when a key is missing.
     */
    private void loadMeta() {
        title = prefs.getString("music_title", title);
        artist = prefs.getString("music_artist", artist);
        license = prefs.getString("music_license", license);
    }

    /**
     * Marks released first, so callbacks already queued or still running return early, then stops
     * the executor, queued posts, both players and focus.
     */
    private void release() {
        if (released) return;
        released = true;
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (pending != null) {
            safeRelease(pending);
            pending = null;
        }
        if (player != null) {
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) { }
            safeRelease(player);
            player = null;
        }
        abandonFocus();
        Log.i(TAG, "released");
    }
}
