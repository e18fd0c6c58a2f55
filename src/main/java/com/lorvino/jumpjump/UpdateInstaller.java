/*
 * Downloads an update APK on one background thread into cache/updates and launches the system
 * installer for it through UpdateFileProvider. start streams the body into a .part file via
 * download, which enforces size limits and reports progress, then renames it to
 * jumpjump-<name>.apk. Each path in start ends in one finish method, which clears the downloading
 * flag and posts a single Listener callback on the main thread. Static volatile fields are shared
 * between the UI thread and the worker: downloading blocks a second start, while cancelRequested
 * and activeConnection let cancel stop a transfer from another thread.
 */
package com.lorvino.jumpjump;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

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

final class UpdateInstaller {
    /**
     * Kinds passed to Listener.onError; the HTTP status argument is non-zero only with ERROR_HTTP.
     */
    static final int ERROR_NETWORK = 1;
    static final int ERROR_HTTP = 2;
    static final int ERROR_SPACE = 3;
    static final int ERROR_INVALID = 4;
    static final int ERROR_UNKNOWN = 5;

    interface Listener {
        /**
         * total is the server's Content-Length and is -1 when the server does not send one.
         */
        void onProgress(long downloaded, long total, long bytesPerSecond);
        void onDone(File apkFile);
        void onError(int errorKind, int httpStatus);
        void onCancelled();
    }

    /**
     * 80 × 1024 × 1024 = 83,886,080 bytes, the cap on an accepted APK.
     */
    private static final long MAX_BYTES = 80L * 1024L * 1024L;
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * A single worker thread runs one download and its file operations at a time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean downloading;
    private static volatile boolean cancelRequested;
    private static volatile HttpURLConnection activeConnection;

    private static final class CancelledException extends Exception {
    }

    private static final class HttpException extends Exception {
        final int code;

        HttpException(int code) {
            this.code = code;
        }
    }

    private UpdateInstaller() {
    }

    static boolean isDownloading() {
        return downloading;
    }

    static void start(Context context, String apkUrl, String versionName,
            Listener listener) {
        Context appContext = context.getApplicationContext();
        // A second start while one is running is ignored, and its listener gets no callback at
        // all.
        if (downloading) {
            return;
        }
        downloading = true;
        cancelRequested = false;
        // Characters outside the allowed set become underscores, so "1.2 beta/3" gives
        // "1.2_beta_3" and the name cannot leave the updates directory.
        String safeName = versionName.replaceAll("[^A-Za-z0-9._-]", "_");
        IO.execute(() -> {
            File dir = new File(appContext.getCacheDir(), "updates");
            if (!dir.exists() && !dir.mkdirs()) {
                finishError(listener, ERROR_SPACE, 0);
                return;
            }
            File target = new File(dir, "jumpjump-" + safeName + ".apk");
            File part = new File(dir, "jumpjump-" + safeName + ".part");
            // A leftover partial file from an earlier run is removed; downloads always restart
            // from zero.
            if (part.exists()) {
                part.delete();
            }
            try {
                download(apkUrl, part, listener);
                // A cancel that arrives after the last read is not seen inside download, so it is
                // checked again before the file is kept.
                if (cancelRequested) {
                    part.delete();
                    finishCancelled(listener);
                    return;
                }
                // The old file is deleted first because File.renameTo's behaviour with an existing
                // destination depends on the platform.
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace");
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot store apk");
                }
                finishDone(listener, target);
            } catch (CancelledException cancelled) {
                part.delete();
                finishCancelled(listener);
            } catch (HttpException httpError) {
                part.delete();
                finishError(listener, ERROR_HTTP, httpError.code);
            } catch (IOException io) {
                part.delete();
                if (cancelRequested) {
                    finishCancelled(listener);
                } else {
                    finishError(listener, ERROR_NETWORK, 0);
                }
            } catch (Exception unknown) {
                part.delete();
                finishError(listener, ERROR_UNKNOWN, 0);
            }
        });
    }

    /**
     * Can be called from any thread. The flag is set before disconnecting so the worker reports
     * cancellation rather than a network error when its read fails.
     */
    static void cancel() {
        cancelRequested = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    private static void download(String url, File part, Listener listener)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
        // Published so cancel can disconnect it from another thread.
        activeConnection = connection;
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "JumpJump/" + AppConfig.VERSION_NAME + " (Android)");
        connection.setRequestProperty("Accept", APK_MIME + ",*/*");
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(status);
            }
            int contentLength = connection.getContentLength();
            // Rejects early when the header announces an oversized body; an unknown length (-1)
            // passes, and the counted loop below enforces the cap.
            if (contentLength > MAX_BYTES) {
                throw new IOException("file too large");
            }
            long total = 0;
            long lastReport = 0;
            long lastSampleAt = System.currentTimeMillis();
            long lastSampleBytes = 0;
            long speed = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(part), 65536)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancelled transfer stops
                    // within one buffer.
                    if (cancelRequested) {
                        throw new CancelledException();
                    }
                    total += count;
                    if (total > MAX_BYTES) {
                        throw new IOException("file too large");
                    }
                    out.write(buffer, 0, count);
                    long now = System.currentTimeMillis();
                    // Report progress at most every 120 ms; the speed is
                    // re-sampled every 400 ms and smoothed.
                    if (now - lastReport >= 120) {
                        long sinceSample = now - lastSampleAt;
                        if (sinceSample >= 400) {
                            // Bytes per second since the last sample: 200,000 bytes over 400 ms
                            // gives 500,000. With a previous speed of 300,000, the smoothed value
                            // is (600,000 + 500,000) / 3 = 366,666.
                            long instant = ((total - lastSampleBytes) * 1000L)
                                    / Math.max(1, sinceSample);
                            speed = speed == 0 ? instant
                                    : (speed * 2 + instant) / 3;
                            lastSampleAt = now;
                            lastSampleBytes = total;
                        }
                        lastReport = now;
                        final long downloaded = total;
                        final long bytesPerSecond = speed;
                        MAIN.post(() -> listener.onProgress(downloaded, contentLength,
                                bytesPerSecond));
                    }
                }
            }
            // A final report so the listener sees the complete total even when the last chunk
            // arrived within 120 ms of the previous report.
            final long downloaded = total;
            final long bytesPerSecond = speed;
            MAIN.post(() -> listener.onProgress(downloaded, contentLength, bytesPerSecond));
            // Bodies under 20,000 bytes are rejected before the header check.
            if (total < 20000) {
                throw new IOException("apk too small");
            }
            if (!looksLikeApk(part)) {
                throw new IOException("not an apk");
            }
        } finally {
            // Cleared before disconnecting so a later cancel finds no connection to close.
            activeConnection = null;
            connection.disconnect();
        }
    }

    /**
     * The flag is cleared before posting, so a listener that calls start from its callback is not
     * ignored.
     */
    private static void finishDone(Listener listener, File apk) {
        downloading = false;
        MAIN.post(() -> listener.onDone(apk));
    }

    private static void finishError(Listener listener, int kind, int status) {
        downloading = false;
        MAIN.post(() -> listener.onError(kind, status));
    }

    private static void finishCancelled(Listener listener) {
        downloading = false;
        MAIN.post(listener::onCancelled);
    }

    /**
     * Read permission lets the installer open the file through UpdateFileProvider, and NEW_TASK is
     * set because the context may not be an activity. Returns false and shows a toast if launching
     * fails, for example when no activity handles the intent.
     */
    static boolean install(Context context, File apk) {
        try {
            Uri uri = UpdateFileProvider.uriFor(context, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.update_install_open_failed,
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // Checks for the ZIP local file header "PK\3\4".
    private static boolean looksLikeApk(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[4];
            // A file shorter than four bytes makes read return less than 4, so it fails the test.
            return in.read(head) == 4 && head[0] == 0x50
                    && head[1] == 0x4B && head[2] == 0x03
                    && head[3] == 0x04;
        } catch (IOException e) {
            return false;
        }
    }
}
