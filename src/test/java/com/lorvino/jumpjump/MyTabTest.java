/*
 * Exercises the My tab: choosing a theme, importing, listing and deleting photo backgrounds
 * through a faked image picker, the photo limit, and the background music MusicController fetches
 * from the local HTTPS server that TestSupport.startStub runs. Helpers start a game in one call,
 * write a one-colour image into the cache, answer the picker intent with a file URI and wait for
 * the resulting text, and read MusicController's private player and activeKind fields by
 * reflection.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themesAndPhotosChosenHereAreTheGamesBackground() throws Exception {
        TestSupport.pastFirstRun(true);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.click(a, R.string.my);
        // The theme chosen on the My tab must carry into the game and its block palette.
        TestSupport.click(a, Theme.NAMES[5]);
        GameView game = play(a);
        assertEquals(5, game.theme);
        assertArrayEquals(Theme.palette(5), Block.COLORS);
        a.onBackPressed();

        TestSupport.click(a, R.string.my);
        // With no photos yet, the tab shows photo_empty.
        assertTrue(TestSupport.shows(a, a.getString(R.string.photo_empty)));
        // Two real images become photos 1 and 2, while a text file and a file that does not exist
        // each end in their own toast, so exactly two photos are kept.
        importPhoto(a, image(a, "one.jpg", Bitmap.CompressFormat.JPEG), a.getString(R.string.photo_name, 1));
        importPhoto(a, image(a, "two.png", Bitmap.CompressFormat.PNG), a.getString(R.string.photo_name, 2));
        File text = new File(a.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "no picture".getBytes());
        importPhoto(a, text, a.getString(R.string.image_read_failed));
        importPhoto(a, new File(a.getCacheDir(), "gone.jpg"), a.getString(R.string.photo_import_failed));
        assertEquals(2, PhotoBackgrounds.load(a).size());

        // From the My tab only the tab labelled start_game is shown, so this click returns home,
        // where photo 2 is picked and the start button, found as the last match, begins the game.
        TestSupport.click(a, R.string.start_game);
        TestSupport.click(a, a.getString(R.string.photo_name, 2));
        TestSupport.click(a, R.string.start_game);
        TestSupport.advance(50);
        assertNotNull(TestSupport.game(a).photo);
        a.onBackPressed();
        TestSupport.click(a, R.string.my);
        // After two clicks on photo_delete, the checks expect photo 2, the one last played, to be
        // gone and photo 1 kept.
        TestSupport.click(a, R.string.photo_delete);
        TestSupport.click(a, R.string.photo_delete);
        assertEquals(a.getString(R.string.photo_deleted), TestSupport.toast());
        assertEquals(1, PhotoBackgrounds.load(a).size());
        assertFalse(TestSupport.shows(a, a.getString(R.string.photo_name, 2)));
        // With the played photo deleted, the next game has no photo and keeps theme 5 picked
        // earlier.
        game = play(a);
        assertNull(game.photo);
        assertEquals(5, game.theme);
        a.onBackPressed();

        // The one kept photo plus MAX - 1 copies beside it bring the folder to exactly MAX files.
        File first = new File(PhotoBackgrounds.load(a).get(0));
        for (int i = 1; i < PhotoBackgrounds.MAX; i++) {
            Files.copy(first.toPath(), new File(first.getParentFile(), "bg_9_" + i + ".jpg").toPath());
        }
        TestSupport.click(a, R.string.my);
        TestSupport.click(a, R.string.photo_add);
        // At the limit, photo_add only toasts and starts no picker activity.
        assertEquals(a.getString(R.string.photo_limit, PhotoBackgrounds.MAX), TestSupport.toast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        TestSupport.close(app);
    }

    @Test
    public void theFetchedTrackIsCachedPlayedNamedAndTheToggleIsRemembered() throws Exception {
        // Every media source reports a 60 s length, so Robolectric's ShadowMediaPlayer can prepare
        // and play the fetched file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The finally block stops the server process even when an assertion fails.
        TestSupport.startStub();
        try {
            TestSupport.pastFirstRun(true);
            ActivityController<MainActivity> app = TestSupport.launch();
            MainActivity a = app.get();
            MusicController music = MusicController.get(a);
            // Waits until the controller is playing the online track, read from its private
            // fields.
            TestSupport.waitFor(() -> "online".equals(field(music, "activeKind")) && playing(music));
            // The server's tracks are 1600 or 1300 frames of 417 bytes, 667,200 or 542,100 bytes,
            // so a full download passes this bound.
            assertTrue(new File(a.getCacheDir(), "music/online_track_v2.mp3").length() > 120_000);
            TestSupport.click(a, R.string.my);
            // The credit line joins the about string with the title, user and licence from the
            // server's query reply; the title night market is night_market.mp3 with the extension
            // dropped and underscores made spaces.
            assertTrue(TestSupport.shows(a, a.getString(R.string.about_credit_music_public)
                    + "night market — stand-in · Attribution (3.0)"));

            // Pausing the activity must pause the music, and resuming plus one frame must start it
            // again.
            app.pause();
            assertFalse(playing(music));
            app.resume();
            TestSupport.idle();
            assertTrue(playing(music));

            // The music switch is labelled ♪; turning it off both disables the controller and
            // stops the player.
            TestSupport.click(a, "♪");
            assertFalse(music.isEnabled());
            assertFalse(playing(music));
            TestSupport.close(app);

            // After a relaunch the switch comes up unchecked, showing the off state was saved.
            app = TestSupport.launch();
            a = app.get();
            TestSupport.click(a, R.string.my);
            Switch sound = (Switch) TestSupport.find(a, "♪");
            assertFalse(sound.isChecked());
            assertFalse(MusicController.get(a).isEnabled());
            TestSupport.click(a, "♪");
            MusicController again = MusicController.get(a);
            assertTrue(again.isEnabled());
            // waitFor covers the time the controller needs to start playing again.
            TestSupport.waitFor(() -> playing(again));
            TestSupport.close(app);
        } finally {
            TestSupport.stopStub();
        }
    }

    /**
     * The first start_game click leaves the My tab for home and the second, matching the start
     * button as the last view with that text, begins play; 50 ms of frames let the game settle
     * before it is returned.
     */
    private static GameView play(MainActivity a) {
        TestSupport.click(a, R.string.start_game);
        TestSupport.click(a, R.string.start_game);
        TestSupport.advance(50);
        return TestSupport.game(a);
    }

    /**
     * Writes a 400 by 300 image of one colour into the cache in the given format, for the picker
     * to return.
     */
    private static File image(Activity a, String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(a.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static void importPhoto(MainActivity a, File file, String shown) {
        TestSupport.click(a, R.string.photo_add);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(a.getString(R.string.photo_importing), TestSupport.toast());
        TestSupport.waitFor(() -> TestSupport.shows(a, shown) || shown.equals(TestSupport.toast()));
    }

    /**
     * A missing field fails the test as an AssertionError instead of a checked exception.
     */
    private static Object field(MusicController music, String name) {
        try {
            Field f = MusicController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(music);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null player counts as not playing.
     */
    private static boolean playing(MusicController music) {
        MediaPlayer player = (MediaPlayer) field(music, "player");
        return player != null && player.isPlaying();
    }
}
