/*
 * Fetches a ranked list of uploads from the ccMixter query API and picks one MP3 to play as a
 * Track. fetchTrack downloads the JSON through httpGet. It filters each entry by license with
 * isFreeLicense, then filters each of that entry's files by HTTPS link, MP3 type, byte size and a
 * duration parsed by durationSeconds. The first file of 2,400,000 bytes or less is returned at
 * once. Otherwise the first file that passed the other filters is returned, and if none did, an
 * IOException is thrown.
 */
package com.lorvino.jumpjump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CcMixterMusicProvider implements MusicProvider {
    /**
     * The base host can be replaced through the jumpjump.ccmixter system property. The query asks
     * for 24 results as JSON sorted by rank, so list order is rank order.
     */
    private static final String API = System.getProperty("jumpjump.ccmixter", "https://ccmixter.org")
            + "/api/query?f=json&limit=24&sort=rank";
    /**
     * Upper bound for file_rawsize: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    @Override
    public Track fetchTrack() throws Exception {
        String body = httpGet(API);
        JSONArray results = new JSONArray(body);

        Track fallback = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject entry = results.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String licenseUrl = entry.optString("license_url", "");
            String licenseName = entry.optString("license_name", "");
            if (!isFreeLicense(licenseUrl, licenseName)) {
                continue;
            }
            JSONArray files = entry.optJSONArray("files");
            if (files == null) {
                continue;
            }
            String title = entry.optString("upload_name", "Untitled");
            // The artist falls back from user_name to user_real_name to "Unknown" when those keys
            // are absent.
            String artist = entry.optString("user_name", entry.optString("user_real_name", "Unknown"));

            for (int j = 0; j < files.length(); j++) {
                JSONObject file = files.optJSONObject(j);
                if (file == null) {
                    continue;
                }
                String downloadUrl = file.optString("download_url", "");
                // Only https download links are accepted; plain http links and empty values are
                // skipped.
                if (!downloadUrl.startsWith("https://")) {
                    continue;
                }
                String fileName = file.optString("file_name", "").toLowerCase();
                JSONObject formatInfo = file.optJSONObject("file_format_info");
                String mime = formatInfo == null ? "" : formatInfo.optString("mime_type", "");
                // A file counts as MP3 if either its MIME type mentions audio/mpeg or its name
                // ends in .mp3, so a missing format block alone does not reject it.
                boolean isMp3 = mime.toLowerCase().contains("audio/mpeg") || fileName.endsWith(".mp3");
                if (!isMp3) {
                    continue;
                }
                long rawSize = file.optLong("file_rawsize", 0L);
                // A missing size reads as 0 and fails the 120,000-byte floor.
                if (rawSize < 120_000L || rawSize > MAX_FILE_BYTES) {
                    continue;
                }
                // Missing ps text parses to 0 seconds, so files without a duration are dropped by
                // the 30-second check.
                int seconds = durationSeconds(formatInfo == null ? "" : formatInfo.optString("ps", ""));
                if (seconds < 30) {
                    continue;
                }
                Track track = new Track(title, artist, downloadUrl, licenseName, licenseUrl, rawSize);
                // Keeps the earliest passing file, in rank order, in case no small one turns up.
                if (fallback == null) {
                    fallback = track;
                }
                // A file of at most 2,400,000 bytes ends the search at once; a 3,000,000-byte file
                // can only become the fallback.
                if (rawSize <= 2_400_000L) {
                    return track;
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }
        throw new IOException("no suitable ccMixter track found");
    }

    private String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "JumpJump/" + AppConfig.VERSION_NAME + " (Android)");
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            // Any status other than 200 fails the fetch before the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Bytes are counted before writing, and the read aborts once the body passes 1
                    // MiB (1,048,576 bytes), at most one 8192-byte buffer past the limit.
                    if (total > 1024 * 1024) {
                        throw new IOException("response too large");
                    }
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    private static boolean isFreeLicense(String licenseUrl, String licenseName) {
        // Matching runs on the lower-cased URL and name joined together, so a keyword in either
        // one counts.
        String joined = (licenseUrl + " " + licenseName).toLowerCase();
        boolean nonCommercial = joined.contains("noncommercial") || joined.contains("/by-nc") || joined.contains("/nc/");
        boolean sampling = joined.contains("sampling");
        boolean byClass = joined.contains("creativecommons.org/licenses/by")
                || joined.contains("creativecommons.org/publicdomain")
                || joined.contains("/zero/")
                || joined.contains("public domain");
        // Accepts only attribution-class or public-domain licenses that mention neither
        // non-commercial terms nor sampling. For example, .../licenses/by/3.0/ passes, while
        // .../licenses/by-nc/3.0/ fails on "/by-nc".
        return byClass && !nonCommercial && !sampling;
    }

    private static int durationSeconds(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Accepts m:ss or h:mm:ss: "3:25" gives 205 and "1:02:03" gives 3723. Any other shape, or
        // a non-numeric part, gives 0.
        String[] parts = text.split(":");
        try {
            if (parts.length == 2) {
                return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
            }
            if (parts.length == 3) {
                return Integer.parseInt(parts[0].trim()) * 3600
                        + Integer.parseInt(parts[1].trim()) * 60
                        + Integer.parseInt(parts[2].trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }
}
