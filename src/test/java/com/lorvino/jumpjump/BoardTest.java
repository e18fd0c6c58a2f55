/*
 * Robolectric tests for score submission and the leaderboard against the stub. The first test
 * registers two players, has the first score after one jump and the second fall at once, and
 * checks the reported ranks plus the order, city, device and location shown on the city and
 * province scopes. The second starts with the stub stopped to check the error view and retry, then
 * plays as a guest and expects nothing to reach the board.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * The stub runs for the whole class; the second test stops it and starts it again before
     * playing.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startStub();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestSupport.stopStub();
    }

    @Test
    public void twoPlayersScoresComeBackRankedAndAreListedOnBothScopes() {
        TestSupport.pastFirstRun(false);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.register(a, "jia@example.cn", "阿甲", "abc123");
        // Picks easy difficulty before starting; the score after one jump becomes the expected top
        // score.
        TestSupport.click(a, Difficulty.NAMES[Difficulty.EASY]);
        TestSupport.click(a, R.string.start_game);
        GameView game = TestSupport.game(a);
        TestSupport.jumpToNext(game);
        int best = game.score;
        TestSupport.fall(game);
        // The first submission must rank first in both city and province.
        TestSupport.waitFor(() -> TestSupport.find(a, "成绩已提交：本市第 1 名，本省第 1 名") != null);

        TestSupport.click(a, R.string.home);
        TestSupport.click(a, R.string.my);
        TestSupport.click(a, R.string.account_login);
        // A second player, registered after logging out, falls without jumping, so scores 0 and
        // ranks second in the city.
        TestSupport.register(a, "yi@example.cn", "阿乙", "abc123");
        TestSupport.click(a, R.string.start_game);
        TestSupport.click(a, R.string.start_game);
        TestSupport.fall(TestSupport.game(a));
        waitShown(a, a.getString(R.string.submit_rank_city, 2));

        TestSupport.click(a, R.string.home);
        TestSupport.click(a, R.string.leaderboard);
        // City rows read rank, nickname, score, city and the device label built from Build.MODEL,
        // separated by two spaces; the header shows province and city.
        String device = a.getString(R.string.device_format, android.os.Build.MODEL);
        waitShown(a, "1. 阿甲  " + best + "  杭州市  " + device);
        assertTrue(TestSupport.shows(a, "2. 阿乙  0  杭州市"));
        assertTrue(TestSupport.shows(a, a.getString(R.string.location_format, "浙江省", "杭州市")));
        // Province rows keep the same order.
        TestSupport.click(a, R.string.scope_province);
        waitShown(a, "1. 阿甲  " + best);
        assertTrue(TestSupport.shows(a, "2. 阿乙  0"));
        TestSupport.close(app);
    }

    @Test
    public void anUnreachableServerShowsAnErrorRetryRecoversAndAGuestSendsNothing() throws Exception {
        // With the stub stopped, the board shows an error and an unknown region.
        TestSupport.stopStub();
        TestSupport.pastFirstRun(true);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        TestSupport.click(a, R.string.leaderboard);
        waitShown(a, a.getString(R.string.board_error));
        assertTrue(TestSupport.shows(a, a.getString(R.string.unknown_region)));

        // After a restart, retry shows an empty board, so a fresh stub holds no scores from
        // earlier tests.
        TestSupport.startStub();
        TestSupport.click(a, R.string.retry);
        waitShown(a, a.getString(R.string.board_empty));

        // A guest game shows the no-rank notice and leaves the board empty, so the guest score is
        // not submitted.
        TestSupport.click(a, R.string.start_game);
        TestSupport.click(a, R.string.start_game);
        TestSupport.fall(TestSupport.game(a));
        assertTrue(TestSupport.shows(a, a.getString(R.string.guest_no_rank)));
        TestSupport.click(a, R.string.home);
        TestSupport.click(a, R.string.leaderboard);
        waitShown(a, a.getString(R.string.board_empty));
        TestSupport.close(app);
    }

    /**
     * Polls until the text is on screen, since board and submission results arrive after the tap
     * rather than at once.
     */
    private static void waitShown(MainActivity a, String text) {
        TestSupport.waitFor(() -> TestSupport.shows(a, text));
    }
}
