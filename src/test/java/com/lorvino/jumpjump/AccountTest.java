/*
 * Robolectric tests that drive MainActivity through the account flows: first-run terms,
 * registration and login validation, guest entry, restoring a session across restarts, and profile
 * edits. Each test launches the activity through TestSupport, taps views and fills fields named by
 * string resources, and checks the results through toasts, visible text and the Session read back
 * from the context. One stub is started for the whole class. Tests stop or restart it to simulate
 * a server that cannot be reached or one that no longer knows an issued token. Each test registers
 * its own email, so registrations in different tests do not collide on the shared stub.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started once for the class; any test that stops the stub starts it again before ending, so
     * later tests find it running.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startStub();
    }

    /**
     * Runs after every test in the class, including those that restarted the stub themselves.
     */
    @AfterClass
    public static void stop() throws Exception {
        TestSupport.stopStub();
    }

    @Test
    public void termsAndDeclarationComeOnceAndDecliningStops() {
        // Three launches share stored state: the first declines, the second accepts, and the third
        // checks that neither the terms nor the declaration comes back.
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        // The agree button stays disabled until the terms checkbox is ticked, which the second
        // launch does before agreeing.
        assertFalse(TestSupport.find(a, a.getString(R.string.terms_agree)).isEnabled());
        // Declining shows a hint toast, finishes the activity and must leave no agreement
        // recorded.
        TestSupport.click(a, R.string.terms_decline);
        assertEquals(a.getString(R.string.terms_decline_hint), TestSupport.toast());
        assertTrue(a.isFinishing());
        assertFalse(Session.hasAgreed(a));
        TestSupport.close(app);

        app = TestSupport.launch();
        a = app.get();
        TestSupport.click(a, R.string.terms_check);
        TestSupport.click(a, R.string.terms_agree);
        // got_it dismisses the declaration shown after agreeing; only then does the login title
        // appear.
        TestSupport.click(a, R.string.got_it);
        assertTrue(TestSupport.shows(a, a.getString(R.string.login_title)));
        TestSupport.close(app);

        app = TestSupport.launch();
        a = app.get();
        assertTrue(TestSupport.shows(a, a.getString(R.string.login_title)));
        assertFalse(TestSupport.shows(a, a.getString(R.string.terms_welcome)));
        assertFalse(TestSupport.shows(a, a.getString(R.string.declaration_title)));
        TestSupport.close(app);
    }

    @Test
    public void registerChecksEachFieldThenLoginSwitchAndGuest() {
        // Skips the first-run screens; the flag is false here and true only in BoardTest's guest
        // scenario.
        TestSupport.pastFirstRun(false);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        // With both fields empty the email check fails first; once a valid email is typed, the
        // password length check is next.
        TestSupport.click(a, R.string.login_action);
        assertEquals(a.getString(R.string.email_invalid), TestSupport.toast());
        TestSupport.type(a, R.string.email_hint, "li@example.cn");
        TestSupport.click(a, R.string.login_action);
        assertEquals(a.getString(R.string.password_too_short), TestSupport.toast());

        TestSupport.click(a, R.string.tab_register);
        // The email is filled first so every row below passes the email check and fails only on
        // the field it targets.
        TestSupport.type(a, R.string.email_hint, "li@example.cn");
        // Rows are password, confirm, nickname and expected toast: a three-character password is
        // too short, six letters with no digit is invalid, a confirm differing in its last
        // character mismatches, and a one-character nickname is rejected.
        String[][] cases = {
                {"abc", "abc", "小李", a.getString(R.string.password_too_short)},
                {"abcdef", "abcdef", "小李", a.getString(R.string.password_invalid)},
                {"abc123", "abc124", "小李", a.getString(R.string.password_mismatch)},
                {"abc123", "abc123", "李", a.getString(R.string.nickname_invalid)},
        };
        for (String[] c : cases) {
            TestSupport.type(a, R.string.field_password_hint, c[0]);
            TestSupport.type(a, R.string.password_confirm, c[1]);
            TestSupport.type(a, R.string.field_nickname_hint, c[2]);
            TestSupport.click(a, R.string.register_action);
            assertEquals(c[3], TestSupport.toast());
        }
        // A valid registration ends logged in, and the My page then shows the chosen nickname.
        TestSupport.register(a, "li@example.cn", "小李", "abc123");
        TestSupport.click(a, R.string.my);
        assertTrue(TestSupport.shows(a, "小李"));

        // Tapping account_login while logged in logs out, which the Session read back confirms.
        TestSupport.click(a, R.string.account_login);
        assertFalse(Session.load(a).loggedIn());
        // Registering the same email again is refused with the stub's own message, and the app
        // stays on the login screen.
        TestSupport.fillRegistration(a, "li@example.cn", "小李", "abc123");
        TestSupport.waitForToast("该邮箱已注册");
        assertTrue(TestSupport.shows(a, a.getString(R.string.login_title)));
        TestSupport.click(a, R.string.tab_login);
        // A wrong password brings the stub's error text as a toast; the correct one reaches the
        // home screen and stores the nickname as the display name.
        login(a, "li@example.cn", "wrong1");
        TestSupport.waitForToast("邮箱或密码错误");
        login(a, "li@example.cn", "abc123");
        TestSupport.waitFor(() -> TestSupport.shows(a, a.getString(R.string.splash_tagline)));
        assertEquals("小李", Session.load(a).displayName());

        // Logging out again and choosing guest entry leaves a guest session whose My page shows
        // the guest login hint.
        TestSupport.click(a, R.string.my);
        TestSupport.click(a, R.string.account_login);
        TestSupport.click(a, R.string.guest_enter);
        TestSupport.click(a, R.string.my);
        assertTrue(TestSupport.shows(a, a.getString(R.string.guest_login_hint)));
        assertTrue(Session.load(a).guest);
        TestSupport.close(app);
    }

    @Test
    public void aRestartKeepsTheSessionUntilTheServerForgetsItsToken() throws Exception {
        TestSupport.pastFirstRun(false);
        ActivityController<MainActivity> app = TestSupport.launch();
        TestSupport.register(app.get(), "wang@example.cn", "老王", "abc123");
        TestSupport.close(app);

        // With the stub running, a relaunch restores the stored session and shows the welcome-back
        // toast.
        app = TestSupport.launch();
        TestSupport.waitForToast(app.get().getString(R.string.welcome_back));
        TestSupport.close(app);

        // With the stub stopped the saved token cannot be checked, yet the app must still open the
        // home screen and keep the session logged in; advancing the clock lets pending launch work
        // run first.
        TestSupport.stopStub();
        app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.advance(200);
        assertTrue(TestSupport.shows(a, a.getString(R.string.splash_tagline)));
        assertTrue(Session.load(a).loggedIn());
        TestSupport.close(app);

        // A freshly started stub no longer knows the earlier token, so the next launch reports an
        // expired session, returns to login and clears the logged-in state.
        TestSupport.startStub();
        app = TestSupport.launch();
        TestSupport.waitForToast(app.get().getString(R.string.session_expired));
        assertTrue(TestSupport.shows(app.get(), app.get().getString(R.string.login_title)));
        assertFalse(Session.load(app.get()).loggedIn());
        TestSupport.close(app);
    }

    @Test
    public void nicknameAvatarAndPasswordChangesReachTheServer() throws Exception {
        TestSupport.pastFirstRun(false);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.register(a, "zhao@example.cn", "小赵", "abc123");
        TestSupport.click(a, R.string.my);

        // The saved nickname must appear with its prefix on the My page.
        TestSupport.click(a, R.string.nickname_edit);
        TestSupport.type(a, R.string.nickname_hint, "赵大");
        TestSupport.click(a, R.string.save);
        TestSupport.waitForToast(a.getString(R.string.profile_saved));
        assertNotNull(TestSupport.find(a, a.getString(R.string.nickname_prefix) + "赵大"));

        TestSupport.click(a, R.string.account_avatar);
        // The avatar button starts a content picker for a result; the test answers it with a 600
        // by 400 PNG written to the cache directory.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = new File(a.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.waitForToast(a.getString(R.string.avatar_updated));
        // After the upload the session holds the image as non-empty base64 and a URL under the
        // API's avatars path; the base64 is kept to compare after the next login.
        Session session = Session.load(a);
        String uploaded = session.avatarBase64;
        assertFalse(uploaded.isEmpty());
        assertTrue(session.avatarUrl.startsWith(AppConfig.API_BASE + "/avatars/"));

        // Rows are old password, new, confirm and expected toast. The first two fail local checks,
        // the third reaches the stub with a wrong old password and shows its refusal text, and
        // only the last changes the password, so abc123 must stay valid until that row.
        String[][] cases = {
                {"abc123", "xyz789", "xyz780", a.getString(R.string.password_mismatch)},
                {"abc123", "xy7", "xy7", a.getString(R.string.password_too_short)},
                {"abc999", "xyz789", "xyz789", "原密码不正确"},
                {"abc123", "xyz789", "xyz789", a.getString(R.string.password_updated)},
        };
        for (String[] c : cases) {
            TestSupport.click(a, R.string.account_password);
            TestSupport.type(a, R.string.password_old, c[0]);
            TestSupport.type(a, R.string.password_new, c[1]);
            TestSupport.type(a, R.string.password_confirm, c[2]);
            TestSupport.click(a, R.string.save);
            TestSupport.waitForToast(c[3]);
        }
        // Logs out and back in with the new password; the nickname, avatar URL and the same base64
        // image must come back from the stub.
        TestSupport.click(a, R.string.account_login);
        login(a, "zhao@example.cn", "xyz789");
        TestSupport.waitFor(() -> TestSupport.shows(a, a.getString(R.string.splash_tagline)));
        session = Session.load(a);
        assertEquals("赵大", session.nickname);
        assertTrue(session.avatarUrl.startsWith(AppConfig.API_BASE + "/avatars/"));
        // Polls until the fetched avatar matches the uploaded bytes and exactly two image views
        // are visible.
        TestSupport.waitFor(() -> uploaded.equals(Session.load(a).avatarBase64)
                && TestSupport.views(a).stream().filter(v -> v instanceof ImageView && v.isShown()).count() == 2);

        // Starting the stub again without stopping it is expected to drop the current token, so
        // the next save reports an expired session and returns to login.
        TestSupport.startStub();
        TestSupport.click(a, R.string.my);
        TestSupport.click(a, R.string.nickname_edit);
        TestSupport.click(a, R.string.save);
        TestSupport.waitForToast(a.getString(R.string.session_expired));
        assertTrue(TestSupport.shows(a, a.getString(R.string.login_title)));
        TestSupport.close(app);
    }

    /**
     * Fills the login tab's fields and taps login without waiting; callers check the outcome by
     * toast or by the home screen.
     */
    private static void login(MainActivity a, String email, String password) {
        TestSupport.type(a, R.string.email_hint, email);
        TestSupport.type(a, R.string.field_password_hint, password);
        TestSupport.click(a, R.string.login_action);
    }
}
