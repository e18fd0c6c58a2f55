/*
 * Helpers that run the local HTTPS server as a child JVM, launch MainActivity with a paused
 * Choreographer, move Robolectric's main looper clock on in 16 ms frames, and find and click views
 * by their visible text across the activity window and any showing dialogs. Game helpers turn the
 * current preset's jump settings into a hold time, so tests can land or overshoot on purpose. The
 * server process is static state shared by tests; startStub stops any earlier one first, and tests
 * stop it in a finally block or an @After method.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server of stubs/ and drives MainActivity's screens as a player would. */
final class TestSupport {
    /**
     * The single running server process, or null; startStub and stopStub keep at most one alive.
     */
    private static Process stub;

    private TestSupport() {
    }

    /**
     * Each setting becomes a -D property of the child JVM, so "stub.versionName=1.8" becomes
     * -Dstub.versionName=1.8; the .java file is run by the JDK's source-file launcher, on the port
     * from the test JVM's stub.port property.
     */
    static void startStub(String... settings) throws Exception {
        stopStub();
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String setting : settings) command.add("-D" + setting);
        command.add("stubs/StubServer.java");
        command.add(System.getProperty("stub.port"));
        // Output and errors go to target/stub.log, where a failed start can be read.
        stub = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stub.log")).start();
        // Polls with a TCP connect every 100 ms for up to 60 s; a refused connect retries, while a
        // dead process or the deadline fails the test at once.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", Integer.parseInt(System.getProperty("stub.port")))) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !stub.isAlive()) throw new AssertionError("stub did not start");
                Thread.sleep(100);
            }
        }
    }

    /**
     * waitFor after destroy makes sure the old process has ended before a new one is started on
     * the same port.
     */
    static void stopStub() throws Exception {
        if (stub != null) {
            stub.destroy();
            stub.waitFor();
            stub = null;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Agreed and declaration seen, as after the first run, optionally as a guest. */
    static void pastFirstRun(boolean guest) {
        Session.setAgreed(context(), true);
        Session.setDeclarationSeen(context(), true);
        Session s = Session.load(context());
        s.guest = guest;
        s.save(context());
    }

    /**
     * A paused Choreographer with a 16 ms frame delay runs frames only as the looper clock moves,
     * so advance decides when drawing and animation happen.
     */
    static ActivityController<MainActivity> launch() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * finish comes before the lifecycle calls, so the activity is finishing when it is destroyed.
     */
    static void close(ActivityController<MainActivity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /** Runs what is due, with one frame so that a pending layout lifts its barrier. */
    static void idle() {
        advance(16);
    }

    /** Moves the clock on frame by frame, as the display's vsync would. */
    static void advance(long ms) {
        for (long done = 0; done < ms; done += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - done)));
        }
    }

    /**
     * The server and download threads run outside the looper clock, so each round moves one frame
     * and also sleeps 20 ms of real time; after 30 s of wall time it fails with the last toast as
     * a clue.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + toast());
            advance(16);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Walks the activity's decor view and then each showing dialog's, depth first, so text inside
     * dialogs can be found too.
     */
    static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The last shown view with this text, so the start button wins over the tab of the same name. */
    static TextView find(Activity activity, String text) {
        // found is overwritten on each match, so the last one in walk order wins and a dialog's
        // view beats a window view with the same text; only shown views with exactly this text
        // count.
        TextView found = null;
        for (View view : views(activity)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                found = (TextView) view;
            }
        }
        return found;
    }

    /**
     * Unlike find, containing the text is enough, and the first hit returns.
     */
    static boolean shows(Activity activity, String text) {
        for (View view : views(activity)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails on a missing or disabled view; one frame after the click lets posted work and layout
     * run before the next step.
     */
    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull("no " + text, view);
        assertTrue(text + " is off", view.isEnabled());
        view.performClick();
        idle();
    }

    static void click(Activity activity, int text) {
        click(activity, activity.getString(text));
    }

    /**
     * The field is matched by its hint string; no shown field with that hint fails the test.
     */
    static void type(Activity activity, int hint, String value) {
        for (View view : views(activity)) {
            if (view instanceof EditText && view.isShown() && activity.getString(hint).equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(value);
                return;
            }
        }
        throw new AssertionError("no field " + activity.getString(hint));
    }

    /** Registers a new account on the login screen and waits for the home screen. */
    static void register(Activity a, String email, String nickname, String password) {
        fillRegistration(a, email, nickname, password);
        waitFor(() -> shows(a, a.getString(R.string.splash_tagline)));
    }

    static void fillRegistration(Activity a, String email, String nickname, String password) {
        // click asserts the view is enabled, so the register tab is clicked only when it is;
        // otherwise the form is taken to be on register already.
        if (find(a, a.getString(R.string.tab_register)).isEnabled()) click(a, R.string.tab_register);
        type(a, R.string.email_hint, email);
        type(a, R.string.field_password_hint, password);
        type(a, R.string.password_confirm, password);
        type(a, R.string.field_nickname_hint, nickname);
        click(a, R.string.register_action);
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /**
     * Null when no toast has been shown.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first GameView in walk order, or null when no game is showing.
     */
    static GameView game(Activity activity) {
        for (View view : views(activity)) {
            if (view instanceof GameView) return (GameView) view;
        }
        return null;
    }

    /** Holds the screen for as long as a jump of the given distance needs, then lets the jump finish. */
    static void hold(GameView game, long ms) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        advance(ms);
        now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        advance(700);
    }

    /** A press that lands the piece on the centre of the next block: a perfect landing. */
    static void jumpToNext(GameView game) {
        // Treats jump length as baseJump + maxJump × held / chargeSeconds and solves for the hold:
        // with distance 300, baseJump 100, maxJump 400 and chargeSeconds 1, the hold is 500 ms.
        float distance = (float) Math.hypot(game.next.x - game.pieceX, game.next.y - game.pieceY);
        hold(game, Math.round((distance - game.preset.baseJump) / game.preset.maxJump * game.preset.chargeSeconds * 1000));
    }

    /** A press held past full charge: the piece overshoots, falls, and the run ends. */
    static void fall(GameView game) {
        // Holding 100 ms past chargeSeconds and then a further second must end the run.
        hold(game, Math.round(game.preset.chargeSeconds * 1000) + 100);
        advance(1000);
        assertEquals(true, game.over);
    }
}
