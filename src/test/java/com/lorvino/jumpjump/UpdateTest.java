/*
 * Runs the My tab update check against the local HTTPS server, whose version.json fields come from
 * -D settings passed to TestSupport.startStub: with no settings it offers 1.7, and versionCode 9
 * with name 1.8 is newer. The newer case first denies and then grants install permission,
 * downloads the APK while watching the progress dialog, checks the installer intent's data, and
 * cancels a later download; an APK the server lacks must report HTTP 404. The @After method stops
 * the server so a failed test leaves no process behind.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void stop() throws Exception {
        TestSupport.stopStub();
    }

    @Test
    public void theSameVersionIsTheLatest() throws Exception {
        TestSupport.startStub();
        ActivityController<MainActivity> app = open();
        MainActivity a = app.get();
        // The app shows 1.7, the server's default versionName, so the check must report it as the
        // latest.
        assertTrue(TestSupport.shows(a, a.getString(R.string.current_version, "1.7")));
        check(a, a.getString(R.string.latest_format, "1.7"));
        TestSupport.click(a, R.string.update_ok_btn);
        TestSupport.close(app);
    }

    @Test
    public void aNewerVersionAsksForThePermissionThenDownloadsAndOpensTheInstaller() throws Exception {
        TestSupport.startStub("stub.versionCode=9", "stub.versionName=1.8", "stub.notes=更快更稳");
        ActivityController<MainActivity> app = open();
        MainActivity a = app.get();
        // Robolectric's package manager reports that installs are not allowed yet, so update_now
        // must first offer the permission screen.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        check(a, a.getString(R.string.found_format, "1.8"));
        assertTrue(TestSupport.shows(a, "更快更稳"));
        TestSupport.click(a, R.string.update_now);
        TestSupport.click(a, R.string.update_permission_open);
        // The settings intent names this package; a cancelled result leaves permission off, and
        // the dialog says it is needed.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lorvino.jumpjump", settings.getDataString());
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(TestSupport.shows(a, a.getString(R.string.update_need_permission)));
        TestSupport.click(a, R.string.update_ok_btn);

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Drains the intents started so far, so the later peek sees only the installer intent.
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        check(a, a.getString(R.string.found_format, "1.8"));
        TestSupport.click(a, R.string.update_now);
        // The server sends the roughly 200 KB APK in 16 KB pieces 80 ms apart, about a second in
        // all, so progress is seen above 0 before the installer opens.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.shows(a, a.getString(R.string.update_downloading_title)));
        TestSupport.waitFor(() -> progress.getProgress() > 0);
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(a.getString(R.string.update_downloaded) + "，" + a.getString(R.string.update_install_opening),
                TestSupport.toast());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bytes behind the installer's data URI must be the server's APK: over 20,000 bytes
        // and starting with the zip signature P K 3 4.
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            byte[] apk = in.readAllBytes();
            assertTrue(apk.length > 20_000);
            assertArrayEquals(new byte[]{'P', 'K', 3, 4}, Arrays.copyOf(apk, 4));
        }

        // A third download is cancelled at once, which must toast update_cancelled.
        check(a, a.getString(R.string.found_format, "1.8"));
        TestSupport.click(a, R.string.update_now);
        TestSupport.click(a, R.string.update_cancel);
        TestSupport.waitForToast(a.getString(R.string.update_cancelled));
        TestSupport.close(app);
    }

    @Test
    public void anApkTheServerDoesNotHaveFailsWithItsStatus() throws Exception {
        TestSupport.startStub("stub.versionCode=9", "stub.versionName=1.8", "stub.apkUrl=missing.apk");
        ActivityController<MainActivity> app = open();
        MainActivity a = app.get();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // With no notes setting the server sends empty notes, so the dialog shows
        // update_default_notes instead.
        check(a, a.getString(R.string.update_default_notes));
        TestSupport.click(a, R.string.update_now);
        // The server serves only app.apk, so missing.apk gets 404, and the message wraps the HTTP
        // reason with that code.
        String failed = a.getString(R.string.update_download_failed, a.getString(R.string.update_reason_http, 404));
        TestSupport.waitFor(() -> TestSupport.shows(a, failed));
        TestSupport.click(a, R.string.update_later_btn);
        TestSupport.close(app);
    }

    /**
     * Each test starts as a guest past the first run, on the My tab where the update button is.
     */
    private static ActivityController<MainActivity> open() {
        TestSupport.pastFirstRun(true);
        ActivityController<MainActivity> app = TestSupport.launch();
        TestSupport.click(app.get(), R.string.my);
        return app;
    }

    /**
     * Clicks check_update and waits, in real time as well as frames, for the given text.
     */
    private static void check(MainActivity a, String shown) {
        TestSupport.click(a, R.string.check_update);
        TestSupport.waitFor(() -> TestSupport.shows(a, shown));
    }
}
