/*
 * Fetches a JSON update manifest on a background daemon thread, compares its versionCode with the
 * caller's, and delivers one Info to the Callback on the main looper. The fetch helper reads at
 * most 64 KiB of the response as UTF-8 text, and resolve makes a relative apkUrl absolute against
 * the manifest URL. Any exception on the way collapses into a STATUS_ERROR result with a localized
 * failure message. This includes network or HTTP failures, bad JSON, a non-positive versionCode,
 * or a missing apkUrl when the remote version is newer.
 */
package com.lorvino.jumpjump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateChecker {
    private static final String MANIFEST_URL = AppConfig.UPDATE_CHECK_URL;

    /**
     * Values carried in Info.status; callers branch on these to choose which Info fields are
     * meaningful.
     */
    static final int STATUS_UP_TO_DATE = 0;
    static final int STATUS_UPDATE = 1;
    static final int STATUS_ERROR = 2;

    /**
     * Result of one check. Fields that a status does not use hold empty strings, and an error
     * result also has versionCode 0.
     */
    static final class Info {
        final int status;
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String notes;
        final String message;

        Info(int status, int versionCode, String versionName, String apkUrl,
                String notes, String message) {
            this.status = status;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.notes = notes;
            this.message = message;
        }
    }

    interface Callback {
        void onResult(Info info);
    }

    private UpdateChecker() {
    }

    static void check(Context context, int currentVersionCode,
            String currentVersionName, Callback callback) {
        // The background thread keeps only the application context, so it does not hold on to the
        // caller's context while the network call runs.
        final Context appContext = context.getApplicationContext();
        // Created here so the result is posted to the main thread whatever thread called check.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            Info info;
            try {
                JSONObject manifest = new JSONObject(fetch(MANIFEST_URL));
                // getInt throws when the key is missing or not numeric, which lands in the error
                // result below.
                int remoteCode = manifest.getInt("versionCode");
                if (remoteCode <= 0) {
                    throw new Exception("invalid versionCode");
                }
                // A blank name falls back to the number, so a manifest with versionCode 42 and no
                // versionName reports "42".
                String remoteName = manifest.optString("versionName", "").trim();
                if (remoteName.isEmpty()) {
                    remoteName = String.valueOf(remoteCode);
                }
                String apkUrl = manifest.optString("apkUrl", "").trim();
                String notes = manifest.optString("notes", "").trim();
                // Only a strictly greater code is an update; with current 5 and remote 5 the
                // result is up to date. apkUrl is required only in this branch.
                if (remoteCode > currentVersionCode) {
                    if (apkUrl.isEmpty()) {
                        throw new Exception("missing apkUrl");
                    }
                    apkUrl = resolve(MANIFEST_URL, apkUrl);
                    info = new Info(STATUS_UPDATE, remoteCode, remoteName, apkUrl,
                            notes, appContext.getString(R.string.found_format, remoteName));
                } else {
                    // The up-to-date result pairs the remote versionCode with the local
                    // versionName and message.
                    info = new Info(STATUS_UP_TO_DATE, remoteCode, currentVersionName,
                            "", "",
                            appContext.getString(R.string.latest_format, currentVersionName));
                }
            } catch (Exception exception) {
                info = new Info(STATUS_ERROR, 0, "", "", "",
                        appContext.getString(R.string.update_check_failed));
            }
            final Info result = info;
            // info is assigned on every path above, so the callback runs once per check, on the
            // main thread.
            handler.post(() -> callback.onResult(result));
        }, "jumpjump-update-check");
        // Daemon status means a pending check does not keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static void reportLatest(Callback callback, int versionCode,
            String versionName, String message) {
        callback.onResult(new Info(STATUS_UP_TO_DATE, versionCode, versionName,
                "", "", message));
    }

    // Resolves a possibly relative APK URL against the manifest location.
    private static String resolve(String manifestUrl, String apkUrl) {
        try {
            // A relative value is taken from the manifest's directory, so a manifest at
            // .../app/update.json with apkUrl "build/a.apk" gives .../app/build/a.apk; an absolute
            // apkUrl is returned as is.
            return new URL(new URL(manifestUrl), apkUrl).toString();
        } catch (Exception exception) {
            // If either value is malformed, the raw apkUrl is returned unchanged.
            return apkUrl;
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", "JumpJump/" + AppConfig.VERSION_NAME + " (Android)");
        connection.setRequestProperty("Accept", "application/json");
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            // Any status other than 200, including redirects that were not followed or 304, is a
            // failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                int total = 0;
                while ((count = in.read(buffer)) != -1) {
                    total += count;
                    // The limit is tested before writing, so a body of 65537 bytes fails even
                    // though 65536 were already buffered.
                    if (total > 65536) {
                        throw new Exception("response too large");
                    }
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
