/*
 * Checks the activity's start state, the settings round trip, the About dialog and the daily trial
 * counter under Robolectric, with TestRadio as the server where a stream is needed.
 */
package com.briveFen.app;

import static com.briveFen.app.TestRadio.idleUntil;
import static com.briveFen.app.TestRadio.ready;
import static com.briveFen.app.TestRadio.settings;
import static com.briveFen.app.TestRadio.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BriveFenTest {
    @Test
    public void startsReadyToConnectWithKeysOff() {
        // "soon" cannot parse, so readNumber keeps the default 5000.
        settings().putString("timeoutMillis", "soon").commit();
        BriveFen app = startApp();
        assertTrue(app.streamButton.isEnabled());
        assertFalse(app.stopButton.isEnabled());
        assertFalse(app.findViewById(R.id.up).isEnabled());
        assertFalse(app.findViewById(R.id.select).isEnabled());
        assertEquals(5000, app.timeoutMillis);
    }

    @Test
    public void settingsScreenChangesReachTheApp() {
        // The controller is kept so that pause and resume can run onResume again after the
        // settings change.
        ActivityController<BriveFen> controller = Robolectric.buildActivity(BriveFen.class).setup();
        BriveFen app = controller.get();
        app.applyPreferences.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ((EditTextPreference) settings.findPreference("port")).setText("6001");
        controller.pause().resume();
        assertEquals(6001, app.port);
    }

    @Test
    public void aboutShowsTrialCountAndChecksumErrors() {
        // With no stream run yet, the checksum error count shown is 0.
        settings().putLong("totalRuntime", 1234).commit();
        BriveFen app = startApp();
        shadowOf(app).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        String legal = ((TextView) about.findViewById(R.id.legal_text)).getText().toString();
        assertTrue(legal, legal.contains("Total packets used so far = 1234"));
        assertTrue(legal, legal.contains("Total chksum errors : 0"));
        about.findViewById(R.id.bOK).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void trialCountStartsAgainOnANewDay() throws Exception {
        // 6999 saved on another day: after one ready packet the total is 1, so the old count was
        // dropped instead of growing to 7000.
        settings().putLong("totalRuntime", 6999).putString("runDate", "20000101").commit();
        try (TestRadio radio = new TestRadio()) {
            BriveFen app = radio.start();
            app.streamButton.performClick();
            radio.accept();
            radio.send(ready(0));
            idleUntil(() -> app.totalRuntime == 1);
            // Stopping lets the radio's close find the task finished.
            app.stopButton.performClick();
        }
    }

    @Test
    public void trialAtItsLimitEndsTheStream() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A total equal to totalRuntimeLimit, saved today, must end the stream with the trial
        // message and bring Connect back.
        settings().putLong("totalRuntime", 7000).putString("runDate", today).commit();
        try (TestRadio radio = new TestRadio()) {
            BriveFen app = radio.start();
            app.streamButton.performClick();
            radio.accept();
            radio.send(ready(0));
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Trial period ended for today", shadowOf(dialog).getMessage().toString());
            assertTrue(app.streamButton.isEnabled());
        }
    }
}
