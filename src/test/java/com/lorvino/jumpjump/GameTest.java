/*
 * Drives whole game runs through MainActivity's screens under Robolectric, using TestSupport to
 * click by visible text, hold the game view for computed times and move the main looper on frame
 * by frame. The first test plays a run on a chosen difficulty and theme, then relaunches to check
 * that the best score, the total and the play count were kept. The second writes a photo into the
 * folder PhotoBackgrounds reads and samples pixels of a drawn frame. The third draws a single
 * Block on a bitmap. The two pixel tests run in Robolectric's native graphics mode so that drawing
 * produces real pixels.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void aRunLandsScoresStaysFallsAndKeepsItsStats() {
        // The session is a guest one, which matches the guest_no_rank line expected at game over.
        TestSupport.pastFirstRun(true);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.click(a, Difficulty.NAMES[Difficulty.EASY]);
        assertTrue(TestSupport.shows(a, Difficulty.DESCRIPTIONS[Difficulty.EASY]));
        // Theme index 2 is picked before starting, so the static Block.COLORS must equal
        // Theme.palette(2) once the game starts.
        TestSupport.click(a, Theme.NAMES[2]);
        TestSupport.click(a, R.string.start_game);
        GameView game = TestSupport.game(a);
        assertNotNull(game);
        assertSame(Difficulty.get(Difficulty.EASY), game.preset);
        assertArrayEquals(Theme.palette(2), Block.COLORS);

        Block first = game.cur;
        // A 10 ms press leaves the piece on the current block: cur is unchanged and the score
        // stays 0.
        TestSupport.hold(game, 10);
        assertSame(first, game.cur);
        assertEquals(0, game.score);

        // The bonus of the next block's type is read before jumping, since after the jump
        // game.next names the block after it.
        int bonus = GameView.BONUS[game.next.type];
        TestSupport.jumpToNext(game);
        // A perfect landing scores 2 plus the block's bonus and sets combo to 1; the second
        // perfect landing in a row scores 4 plus its bonus, so two jumps give 2 + 4 + both
        // bonuses.
        assertEquals(2 + bonus, game.score);
        assertEquals(1, game.combo);
        bonus += GameView.BONUS[game.next.type];
        TestSupport.jumpToNext(game);
        assertEquals(2 + 4 + bonus, game.score);

        // This score is what the game-over line, the new-record line and, after relaunch, the
        // history best and total are compared against.
        int score = game.score;
        TestSupport.fall(game);
        assertEquals(Gravity.CENTER, TestSupport.find(a, a.getString(R.string.game_over)).getGravity());
        assertTrue(TestSupport.shows(a, a.getString(R.string.this_score, score)));
        assertTrue(TestSupport.shows(a, a.getString(R.string.new_record)));
        assertTrue(TestSupport.shows(a, a.getString(R.string.guest_no_rank)));

        // Replay must build a fresh GameView starting at 0; it then falls at once, so the second
        // game adds 0 to the total, which is why the total later equals score while the count of
        // games is 2.
        TestSupport.click(a, R.string.replay);
        assertNotSame(game, TestSupport.game(a));
        assertEquals(0, TestSupport.game(a).score);
        TestSupport.fall(TestSupport.game(a));
        TestSupport.click(a, R.string.home);
        TestSupport.close(app);

        // A fresh launch reads the stored stats back, showing they outlived the activity.
        app = TestSupport.launch();
        a = app.get();
        assertTrue(TestSupport.shows(a, a.getString(R.string.history_best, score)));
        assertTrue(TestSupport.shows(a, a.getString(R.string.total_score, score)));
        assertTrue(TestSupport.shows(a, a.getString(R.string.games_played, 2)));
        TestSupport.click(a, R.string.start_game);
        // The difficulty chosen in the earlier launch is kept for the next game.
        assertSame(Difficulty.get(Difficulty.EASY), TestSupport.game(a).preset);
        // Back from the game returns to the home screen, where the best score shows again.
        a.onBackPressed();
        TestSupport.idle();
        assertTrue(TestSupport.shows(a, a.getString(R.string.history_best, score)));
        TestSupport.close(app);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenPhotoIsDrawnInPlaceOfTheSkyAndAnUnreadableOneFallsBack() throws Exception {
        TestSupport.pastFirstRun(true);
        // The photo is written straight into the folder PhotoBackgrounds uses, so that the home
        // screen lists it as photo 1 for the click below.
        File photo = new File(PhotoBackgrounds.dir(TestSupport.context()), "bg_1_0.jpg");
        // The bitmap is blue with a red band from x 60 to 240 of its 300 pixels; the frame's
        // corner comes out red only if the photo is cropped so the view's edges fall inside that
        // band, while a plain stretch of the whole photo would put blue there.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.BLUE);
        Canvas middle = new Canvas(red);
        middle.clipRect(60, 0, 240, 200);
        middle.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.click(a, a.getString(R.string.photo_name, 1));
        TestSupport.click(a, R.string.start_game);
        GameView game = TestSupport.game(a);
        // 100 ms of frames give the game time to load the photo before the frame is drawn.
        TestSupport.advance(100);
        assertNotNull(game.photo);
        Bitmap frame = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(frame));
        int corner = frame.getPixel(2, 2);
        // The hex colour is the failure message, showing what was drawn instead.
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) < 60);
        TestSupport.close(app);

        // The same file is overwritten with text, so reading it fails on the next launch.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("not an image".getBytes());
        }
        app = TestSupport.launch();
        a = app.get();
        // Even with theme 5 stored, the unreadable photo is expected to give the read-failed toast
        // and Theme.DEFAULT with its palette, not theme 5.
        a.getSharedPreferences(Session.PREF, 0).edit().putInt("theme", 5).apply();
        TestSupport.click(a, R.string.start_game);
        TestSupport.advance(100);
        assertEquals(a.getString(R.string.image_read_failed), TestSupport.toast());
        assertEquals(Theme.DEFAULT, TestSupport.game(a).theme);
        assertArrayEquals(Theme.palette(Theme.DEFAULT), Block.COLORS);
        TestSupport.close(app);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blocksDrawSolidFacesOverWhatLiesBehind() {
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        Block.setPalette(null);
        // The block is drawn over white; the pixel at (100, 60) must have red below 200 and the
        // one at (80, 90) red below 150, so both faces cover the white behind them.
        new Block(100f, 60f, 100f, 2, -10f).draw(new Canvas(frame), 0f);
        int top = frame.getPixel(100, 60);
        int side = frame.getPixel(80, 90);
        assertTrue(Integer.toHexString(top), Color.red(top) < 200);
        assertTrue(Integer.toHexString(side), Color.red(side) < 150);
    }
}
