/*
 * Holds the current account or guest state and mirrors it to a private SharedPreferences file
 * under fixed keys. load reads every field with defaults, applyUser and clearAccount change the
 * object, and save writes it back. applyUser does not save, so the caller must call save for its
 * changes to persist, while clearAccount saves itself. Static helpers keep the terms agreement and
 * declaration flags in the same preferences file.
 */
package com.lorvino.jumpjump;

import android.content.Context;
import android.content.SharedPreferences;

/** Session state: logged-in account or local guest. */
final class Session {
    static final String PREF = "jumpjump";

    /**
     * Zero means no account; loggedIn needs a positive id together with a token.
     */
    long userId;
    String email = "";
    String nickname = "";
    String token = "";
    /** Avatar URL from the user profile. */
    String avatarUrl = "";
    /** Avatar image data as base64. */
    String avatarBase64 = "";
    boolean guest;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static Session load(Context c) {
        SharedPreferences p = prefs(c);
        Session s = new Session();
        // Missing keys give 0, empty strings and false, so a fresh install loads as a logged-out,
        // non-guest session.
        s.userId = p.getLong("user_id", 0L);
        s.email = p.getString("user_email", "");
        s.nickname = p.getString("user_nickname", "");
        s.token = p.getString("auth_token", "");
        s.avatarUrl = p.getString("user_avatar_url", "");
        s.avatarBase64 = p.getString("user_avatar_data", "");
        s.guest = p.getBoolean("guest_mode", false);
        return s;
    }

    void save(Context c) {
        // Null strings are stored as empty so load never yields null fields; apply writes in the
        // background.
        prefs(c).edit()
                .putLong("user_id", userId)
                .putString("user_email", email != null ? email : "")
                .putString("user_nickname", nickname != null ? nickname : "")
                .putString("auth_token", token != null ? token : "")
                .putString("user_avatar_url", avatarUrl != null ? avatarUrl : "")
                .putString("user_avatar_data", avatarBase64 != null ? avatarBase64 : "")
                .putBoolean("guest_mode", guest)
                .apply();
    }

    static void setAgreed(Context c, boolean v) {
        prefs(c).edit().putBoolean("agreed_terms", v).apply();
    }

    static boolean hasAgreed(Context c) {
        return prefs(c).getBoolean("agreed_terms", false);
    }

    /** Marks whether the declaration has been read. */
    static void setDeclarationSeen(Context c, boolean v) {
        prefs(c).edit().putBoolean("declaration_seen", v).apply();
    }

    static boolean hasSeenDeclaration(Context c) {
        return prefs(c).getBoolean("declaration_seen", false);
    }

    boolean loggedIn() {
        return token != null && !token.isEmpty() && userId > 0;
    }

    /**
     * A null user changes nothing; the avatar and token are replaced only when present, so a
     * profile refresh without a token keeps the stored one.
     */
    void applyUser(JumpApi.User u, String token) {
        if (u == null) return;
        this.userId = u.id;
        this.email = u.email;
        this.nickname = u.nickname;
        if (u.avatar != null) this.avatarUrl = u.avatar;
        if (token != null && !token.isEmpty()) this.token = token;
        this.guest = false;
    }

    /**
     * Resets every field, including guest and the cached avatar data, and persists immediately,
     * unlike applyUser.
     */
    void clearAccount(Context c) {
        userId = 0;
        email = "";
        nickname = "";
        token = "";
        avatarUrl = "";
        avatarBase64 = "";
        guest = false;
        save(c);
    }

    String displayName() {
        if (nickname != null && !nickname.trim().isEmpty()) return nickname;
        if (email != null && email.contains("@")) return email.substring(0, email.indexOf('@'));
        return "玩家";
    }
}
