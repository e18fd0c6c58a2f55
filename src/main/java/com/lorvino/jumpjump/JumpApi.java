/*
 * Wraps the game's JSON HTTP endpoints in fire-and-forget static calls: location, leaderboard,
 * score submission, and account register, login, profile, avatar and password. Each public method
 * runs its request on a shared pool. It builds a path or JSON body and goes through getJson or
 * postJson, which open a configured connection via open and parse the reply via readJson. readJson
 * turns any non-2xx reply or unparseable body into an ApiException carrying the HTTP status, and
 * each caller maps that into an error string and status. Results are always delivered by posting
 * to the main-thread Handler, so callbacks run on the UI thread.
 */
package com.lorvino.jumpjump;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class JumpApi {

    /**
     * Reported when no HTTP response was parsed; the auth and action methods start from this value
     * and keep it when a non-ApiException failure occurs.
     */
    static final int STATUS_NETWORK = -1;
    static final int STATUS_OK = 0;
    /**
     * Fallback province and city, used when a location or score reply lacks them or the request
     * fails.
     */
    static final String UNKNOWN = "未知";

    /**
     * Shared by every call, so at most three requests run at once and later ones queue; no call
     * can be cancelled once submitted.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever pool thread did
     * the work.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private JumpApi() {}

    /**
     * token is non-empty only from register and login, because fetchMe, updateProfile and
     * uploadAvatar always pass null; status is the HTTP code, or STATUS_NETWORK when no reply was
     * parsed.
     */
    interface AuthCallback {
        void onResult(boolean ok, User user, String token, String error, int status);
    }

    interface LocationCallback {
        void onResult(String province, String city);
    }

    interface BoardCallback {
        void onResult(boolean ok, List<Entry> scores, String province, String city, String error);
    }

    /**
     * Both ranks stay 0 when the reply omits them or the request fails.
     */
    interface SubmitCallback {
        void onResult(boolean ok, int rankCity, int rankProvince, String province, String city, String error);
    }

    /**
     * message holds the server's success text when ok is true, otherwise the error text.
     */
    interface ActionCallback {
        void onResult(boolean ok, String message, int status);
    }

    static final class User {
        long id;
        String email = "";
        String nickname = "";
        String avatar = "";

        /**
         * Never returns null: a missing user object yields a User with id 0 and empty strings, so
         * callers must check ok or id rather than null to know whether a user came back.
         */
        static User from(JSONObject object) {
            User user = new User();
            if (object == null) {
                return user;
            }
            user.id = object.optLong("id", 0L);
            user.email = object.optString("email", "");
            user.nickname = object.optString("nickname", "");
            user.avatar = object.optString("avatar", "");
            return user;
        }
    }

    static final class Entry {
        String name;
        int score;
        String city;
        String device;
    }

    static void fetchLocation(LocationCallback callback) {
        POOL.execute(() -> {
            String province = UNKNOWN;
            String city = UNKNOWN;
            try {
                // Any failure, including a non-2xx reply thrown as ApiException, leaves both
                // values as UNKNOWN, and the callback still fires exactly once.
                JSONObject json = getJson("/api/jumpjump/location", null);
                province = json.optString("province", UNKNOWN);
                city = json.optString("city", UNKNOWN);
            } catch (Exception ignored) {
            }
            // Copied into effectively final locals because the lambda posted to MAIN cannot
            // capture variables that were reassigned.
            String provinceResult = province;
            String cityResult = city;
            MAIN.post(() -> callback.onResult(provinceResult, cityResult));
        });
    }

    static void fetchLeaderboard(String scope, String province, String city, BoardCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            List<Entry> scores = new ArrayList<>();
            String outProvince = province;
            String outCity = city;
            String error = "";
            try {
                // enc turns a null scope, province or city into an empty value, and the limit is
                // fixed at 10; e.g. scope "city" with a null province sends
                // scope=city&province=&city=...
                String path = "/api/jumpjump/leaderboard?scope=" + enc(scope)
                        + "&province=" + enc(outProvince)
                        + "&city=" + enc(outCity)
                        + "&limit=10";
                JSONObject json = getJson(path, null);
                ok = json.optBoolean("ok", false);
                // Values from the server replace the ones passed in, but a missing key keeps the
                // caller's value.
                outProvince = json.optString("province", outProvince);
                outCity = json.optString("city", outCity);
                JSONArray array = json.optJSONArray("scores");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject object = array.optJSONObject(index);
                        // Elements that are not objects are skipped instead of failing the whole
                        // list.
                        if (object == null) {
                            continue;
                        }
                        Entry entry = new Entry();
                        entry.name = object.optString("name", "匿名玩家");
                        entry.score = object.optInt("score", 0);
                        entry.city = object.optString("city", "");
                        entry.device = object.optString("device", "");
                        scores.add(entry);
                    }
                }
            } catch (Exception ex) {
                // ApiException is not caught separately here, so server errors and connection
                // failures report the same text; scores stays empty because getJson throws before
                // any entry is read.
                error = "网络连接失败";
            }
            boolean okResult = ok;
            String provinceResult = outProvince;
            String cityResult = outCity;
            String errorResult = error;
            MAIN.post(() -> callback.onResult(okResult, scores, provinceResult, cityResult, errorResult));
        });
    }

    static void submitScore(String name, int score, String device, SubmitCallback callback) {
        // Sends no token, so open adds no Authorization header.
        submitScore(name, score, device, null, callback);
    }

    static void submitScore(String name, int score, String device, String token, SubmitCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            int rankCity = 0;
            int rankProvince = 0;
            String province = UNKNOWN;
            String city = UNKNOWN;
            String error = "";
            try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                body.put("score", score);
                body.put("device", device);
                JSONObject json = postJson("/api/jumpjump/score", body, token);
                ok = json.optBoolean("ok", false);
                rankCity = json.optInt("rankCity", 0);
                rankProvince = json.optInt("rankProvince", 0);
                province = json.optString("province", UNKNOWN);
                city = json.optString("city", UNKNOWN);
                // A 2xx reply with ok false still produces an error, taken from the body's error
                // field or the fallback text.
                if (!ok) {
                    error = json.optString("error", "提交失败");
                }
            } catch (ApiException ex) {
                // This message comes from the reply's error field, or is "HTTP <status>" when that
                // field is missing.
                error = ex.getMessage();
            } catch (Exception ex) {
                error = "网络连接失败";
            }
            boolean okResult = ok;
            int rankCityResult = rankCity;
            int rankProvinceResult = rankProvince;
            String provinceResult = province;
            String cityResult = city;
            String errorResult = error;
            MAIN.post(() -> callback.onResult(okResult, rankCityResult, rankProvinceResult, provinceResult, cityResult, errorResult));
        });
    }

    static void register(String email, String password, String nickname, AuthCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            User user = null;
            String token = "";
            String error = "";
            int status = STATUS_NETWORK;
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                body.put("nickname", nickname);
                JSONObject json = postJson("/api/jumpjump/auth/register", body, null);
                // readJson writes _status, and non-2xx replies throw before reaching here, so this
                // is always the reply's 2xx code.
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                token = json.optString("token", "");
                // user is non-null even on failure; see User.from.
                user = User.from(json.optJSONObject("user"));
                if (!ok) {
                    error = json.optString("error", "注册失败");
                }
            } catch (ApiException ex) {
                // Non-2xx replies arrive here with their real HTTP status, so callers can branch
                // on the code.
                status = ex.status;
                error = ex.getMessage();
            } catch (Exception ex) {
                // Connection, timeout or body-parsing failures that are not ApiException keep
                // status at STATUS_NETWORK.
                error = "网络连接失败";
            }
            boolean okResult = ok;
            User userResult = user;
            String tokenResult = token;
            String errorResult = error;
            int statusResult = status;
            MAIN.post(() -> callback.onResult(okResult, userResult, tokenResult, errorResult, statusResult));
        });
    }

    static void login(String email, String password, AuthCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            User user = null;
            String token = "";
            String error = "";
            int status = STATUS_NETWORK;
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                JSONObject json = postJson("/api/jumpjump/auth/login", body, null);
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                token = json.optString("token", "");
                user = User.from(json.optJSONObject("user"));
                if (!ok) {
                    error = json.optString("error", "登录失败");
                }
            } catch (ApiException ex) {
                status = ex.status;
                error = ex.getMessage();
            } catch (Exception ex) {
                error = "网络连接失败";
            }
            boolean okResult = ok;
            User userResult = user;
            String tokenResult = token;
            String errorResult = error;
            int statusResult = status;
            MAIN.post(() -> callback.onResult(okResult, userResult, tokenResult, errorResult, statusResult));
        });
    }

    /**
     * The token is sent as a Bearer header; a null or empty token sends no header at all.
     */
    static void fetchMe(String token, AuthCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            User user = null;
            String error = "";
            int status = STATUS_NETWORK;
            try {
                JSONObject json = getJson("/api/jumpjump/me", token);
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                user = User.from(json.optJSONObject("user"));
                if (!ok) {
                    error = json.optString("error", "获取账号信息失败");
                }
            } catch (ApiException ex) {
                status = ex.status;
                error = ex.getMessage();
            } catch (Exception ex) {
                error = "网络连接失败";
            }
            User userResult = user;
            String errorResult = error;
            int statusResult = status;
            final boolean okResult = ok;
            // Passes null as the token because this call never issues one; callers keep the token
            // they already hold.
            MAIN.post(() -> callback.onResult(okResult, userResult, null, errorResult, statusResult));
        });
    }

    static void updateProfile(String token, String nickname, AuthCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            User user = null;
            // Starts as the network message because the generic catch below does nothing; success
            // clears it and a server reply replaces it.
            String error = "网络连接失败";
            int status = STATUS_NETWORK;
            try {
                JSONObject body = new JSONObject();
                body.put("nickname", nickname);
                JSONObject json = postJson("/api/jumpjump/profile", body, token);
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                user = User.from(json.optJSONObject("user"));
                if (!ok) {
                    error = json.optString("error", "保存失败");
                } else {
                    error = "";
                }
            } catch (ApiException ex) {
                status = ex.status;
                error = ex.getMessage();
            } catch (Exception ignored) {
            }
            boolean okResult = ok;
            User userResult = user;
            String errorResult = error;
            int statusResult = status;
            MAIN.post(() -> callback.onResult(okResult, userResult, null, errorResult, statusResult));
        });
    }

    static void uploadAvatar(String token, String dataUrl, AuthCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            User user = null;
            String error = "网络连接失败";
            int status = STATUS_NETWORK;
            try {
                JSONObject body = new JSONObject();
                // dataUrl is placed in the body unchanged under the image key.
                body.put("image", dataUrl);
                JSONObject json = postJson("/api/jumpjump/avatar", body, token);
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                user = User.from(json.optJSONObject("user"));
                if (!ok) {
                    error = json.optString("error", "头像上传失败");
                } else {
                    error = "";
                }
            } catch (ApiException ex) {
                status = ex.status;
                error = ex.getMessage();
            } catch (Exception ignored) {
            }
            boolean okResult = ok;
            User userResult = user;
            String errorResult = error;
            int statusResult = status;
            MAIN.post(() -> callback.onResult(okResult, userResult, null, errorResult, statusResult));
        });
    }

    static void changePassword(String token, String oldPassword, String newPassword, ActionCallback callback) {
        POOL.execute(() -> {
            boolean ok = false;
            String message = "";
            int status = STATUS_NETWORK;
            try {
                JSONObject body = new JSONObject();
                body.put("oldPassword", oldPassword);
                body.put("newPassword", newPassword);
                JSONObject json = postJson("/api/jumpjump/auth/password", body, token);
                status = json.optInt("_status", 200);
                ok = json.optBoolean("ok", false);
                // ok decides which key is read: success text comes from message and failure text
                // from error, each with its own fallback.
                message = ok ? json.optString("message", "密码已更新") : json.optString("error", "修改失败");
            } catch (ApiException ex) {
                status = ex.status;
                message = ex.getMessage();
            } catch (Exception ignored) {
                message = "网络连接失败";
            }
            boolean okResult = ok;
            String messageResult = message;
            int statusResult = status;
            MAIN.post(() -> callback.onResult(okResult, messageResult, statusResult));
        });
    }

    /**
     * Disconnects in finally, so the connection is released whether readJson returns or throws.
     */
    private static JSONObject getJson(String path, String token) throws Exception {
        HttpURLConnection connection = open(path, "GET", token);
        try {
            return readJson(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject postJson(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = open(path, "POST", token);
        // The header and doOutput must be set before getOutputStream starts the request.
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try {
            // Encoded explicitly as UTF-8 to match the declared Content-Type charset, whatever the
            // platform default is.
            byte[] payload = body.toString().getBytes(Charset.forName("UTF-8"));
            // The stream is closed before readJson calls getResponseCode, which completes the
            // request.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            return readJson(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String path, String method, String token) throws Exception {
        // path must begin with a slash and already contain any encoded query string, because it is
        // appended directly to a fixed base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.API_BASE + path).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take up to 5 s and each read up to 8 s; exceeding either throws, and
        // callers report that as a network failure.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "JumpJump/" + AppConfig.VERSION_NAME);
        // Only a non-empty token adds the header, so null and "" both send unauthenticated
        // requests.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static JSONObject readJson(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // Non-2xx bodies come from the error stream, which can be null when the server sent no
        // body; the builder then stays empty and parsing fails below.
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        StringBuilder builder = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is fine for JSON because newlines
                    // there only act as whitespace between tokens.
                    builder.append(line);
                }
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(builder.toString());
        } catch (Exception ex) {
            // An unparseable body gives a parse-failure message on 2xx and "HTTP <status>"
            // otherwise; for example, a plain-text 502 page becomes "HTTP 502".
            if (status >= 200 && status < 300) {
                throw new ApiException(status, "数据解析失败");
            }
            throw new ApiException(status, "HTTP " + status);
        }
        // The HTTP status is stored in the body so callers can read it from the result.
        json.put("_status", status);
        // Checked after parsing so that a JSON error body can supply the message; e.g. status 401
        // with body {"error":"x"} throws ApiException(401, "x").
        if (status < 200 || status >= 300) {
            throw new ApiException(status, json.optString("error", "HTTP " + status));
        }
        return json;
    }

    private static String enc(String value) throws Exception {
        // A null value becomes an empty parameter, and form encoding turns spaces into '+'.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Carries the HTTP status so the auth and action methods can report it; a null or empty
     * message becomes "HTTP <status>", so getMessage is never empty.
     */
    static final class ApiException extends Exception {
        final int status;

        ApiException(int status, String message) {
            super(message == null || message.isEmpty() ? "HTTP " + status : message);
            this.status = status;
        }
    }
}
