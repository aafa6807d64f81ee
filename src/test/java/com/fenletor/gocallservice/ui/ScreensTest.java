/*
 * Walks the screens around the main one: the lock screen and its idle timer, the drawer that leads
 * to the keypad, the keypad code that opens the settings, and the settings writing a shared
 * preference. It also covers the about text, which is refreshed on network changes, and the kiosk
 * bars. Every test uses the Host made with its instance and closes it in tearDown; JUnit makes a
 * new instance per test, so no two tests share a host.
 */
package com.fenletor.gocallservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.gocallservice.Host;
import com.fenletor.gocallservice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String NO_SERVER = "http://127.0.0.1:1";

    private final Host host = new Host(NO_SERVER);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Clicks the keypad buttons in the given order, one digit per id.
     */
    private static void type(PasswordActivity keypad, int... buttons) {
        for (int b : buttons) {
            keypad.findViewById(b).performClick();
        }
    }

    @Test
    public void unlockStartsTheIdleTimerThatLocksAgainAndATouchPutsItOff() throws Exception {
        MainActivity main = host.startMain(NO_SERVER, Host.BROKER);
        View lock = main.findViewById(R.id.lock_screen);
        assertEquals(View.VISIBLE, lock.getVisibility());
        host.swipe(main.findViewById(R.id.unlock_slider));
        assertEquals(View.GONE, lock.getVisibility());
        main.findViewById(R.id.button_soup).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();

        // Sleeping 6 seconds before the touch and 6 after it tells a restarted timer from one that
        // was not reset only if the idle timeout lies between 6 and 12 seconds. The lock must then
        // come within the further 8 seconds of the wait.
        Thread.sleep(6000);
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at (5, 5), with its down time and event time both set to now, handed
        // to the activity's dispatchTouchEvent the way a tap would be.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(6000);
        host.pump();
        assertEquals("a touch put the lock off", View.GONE, lock.getVisibility());

        host.await("locked", 8000, () -> lock.getVisibility() == View.VISIBLE);
        // Locking also dismisses the soup confirm dialog, which had stayed open since before the
        // sleeps.
        assertFalse(confirm.isShowing());
        host.swipe(main.findViewById(R.id.unlock_slider));
        assertEquals("the slider works again", View.GONE, lock.getVisibility());
    }

    @Test
    public void drawerOpensTheKeypadWhoseBackButtonReturnsAndReloadsTheMainScreen() {
        MainActivity main = host.startMain(NO_SERVER, Host.BROKER);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        // Drawer item 0 finishes the main screen and opens the keypad, and the keypad's back
        // button then brings up a new MainActivity rather than the old one.
        host.pump();
        assertTrue(main.isDestroyed());
        PasswordActivity keypad = host.top(PasswordActivity.class);
        assertNotNull(keypad);

        keypad.findViewById(R.id.bback).performClick();
        host.pump();
        MainActivity back = host.top(MainActivity.class);
        assertNotSame(main, back);

        ((ListView) back.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        // Item 1 reloads the screen: it is destroyed and another MainActivity takes its place.
        host.pump();
        assertTrue(back.isDestroyed());
        assertNotSame(back, host.top(MainActivity.class));
    }

    @Test
    public void keypadClearsAWrongCodeAndOpensTheSettingsOn2803() {
        PasswordActivity keypad = (PasswordActivity) host.launch(new Intent(host.app, PasswordActivity.class));
        type(keypad, R.id.b1, R.id.b2);
        // One indicator shows per digit typed, so after two digits p2 is visible. The fourth digit
        // checks the code, and a wrong one shows the toast and hides all four indicators.
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.p2).getVisibility());
        type(keypad, R.id.b3, R.id.b4);
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        for (int p : new int[]{R.id.p1, R.id.p2, R.id.p3, R.id.p4}) {
            assertEquals(View.INVISIBLE, keypad.findViewById(p).getVisibility());
        }

        // 2803 opens PreferenceActivity and finishes the keypad.
        type(keypad, R.id.b2, R.id.b8, R.id.b0, R.id.b3);
        host.pump();
        assertNotNull(host.top(PreferenceActivity.class));
        assertTrue(keypad.isDestroyed());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsScreenWritesTheServerUrlThatStartUpReads() {
        PreferenceActivity settings = (PreferenceActivity) host.launch(new Intent(host.app, PreferenceActivity.class));
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_serverDownloadUrl)))
                .setText("http://127.0.0.1:8080");
        // The resource pref_serverDownloadUrl and this literal key must name the same preference,
        // since the default shared preferences are read here by that key.
        assertEquals("http://127.0.0.1:8080", PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("serverDownloadUrl", null));
    }

    @Test
    public void aboutInfoShowsTheVersionAnewOnANetworkChangeUntilPaused() {
        MainActivity main = host.startMain(NO_SERVER, Host.BROKER);
        TextView about = main.findViewById(R.id.about_info);
        assertTrue(about.getText().toString().contains("1.1a"));
        about.setText("");
        // The text is cleared first, so only the receiver's rewrite on the connectivity broadcast
        // can bring the version back.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        assertTrue(about.getText().toString().contains("1.1a"));

        // After the host closes, no AboutInfo receiver may stay registered.
        host.close();
        assertFalse(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver() instanceof AboutInfo));
    }

    @Test
    public void kioskBarsAreHiddenOnResumeAndShownOnPauseOnlyThroughRoot() {
        host.startMain(NO_SERVER, Host.BROKER);
        host.close();
        // With RootTools reporting no root, the resume and the pause each log the no-root line
        // once, two in all.
        assertEquals("no root here: resume and pause leave the bar alone", 2, ShadowLog.getLogsForTag("Utils").stream()
                .filter(l -> l.msg.equals("no root, system bar left as it is")).count());
    }
}
