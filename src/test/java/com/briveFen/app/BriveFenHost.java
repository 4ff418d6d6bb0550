/*
 * Drives BriveFen from outside the normal run: it saves the host and port properties as settings,
 * starts the activity and replays a comma-separated list of taps. Each tap looks up an id name,
 * first in a showing dialog, then in the activity, then in the options menu, and clicks it. After
 * every step the main looper is idled and show prints the LCD lines, the status, the enabled
 * controls and any dialog texts. Finally the window is drawn into a PNG.
 */
package com.briveFen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, outside the normal test run: stores -Dhost and -Dport as the settings, starts
 * BriveFen, taps the views and menu items named in -Dtaps (by id name; "wait" runs about a second),
 * prints what the screen shows after each, and saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BriveFenHost {
    @Test
    public void run() throws Exception {
        // Committed before the activity starts, so its first onResume reads them; the port is
        // stored as text because the app parses it from a string.
        TestRadio.settings().putString("host", System.getProperty("host", ""))
                .putString("port", System.getProperty("port", "")).commit();
        BriveFen app = TestRadio.startApp();
        show(app, "start");
        // An empty property splits into one empty entry, which is skipped, so only the start state
        // is printed.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            if (tap.equals("wait")) {
                // Fifty rounds of 20 ms, roughly a second, idling the main looper each time so UI
                // work posted by the stream thread runs meanwhile.
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else {
                int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
                // Falls back to framework ids, so an alert dialog's standard buttons can be named
                // too.
                if (id == 0) id = app.getResources().getIdentifier(tap, "id", "android");
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog is searched first, so its button wins over an activity view
                // with the same id.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
                if (view == null) view = app.findViewById(id);
                if (view != null) view.performClick();
                else if (!shadowOf(app).clickMenuItem(id)) System.out.println("no view or menu item " + tap);
                // Idling runs whatever the click posted before the state is printed.
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(app, tap);
        }
        View root = app.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void show(BriveFen app, String tap) {
        StringBuilder text = new StringBuilder("== after " + tap + "\nLCD:\n");
        for (TextView line : new TextView[] { app.lcdPanel.line2View, app.lcdPanel.line3View, app.lcdPanel.line4View,
                app.lcdPanel.line5View, app.lcdPanel.line6View, app.lcdPanel.line7View }) {
            // Bars around each line make trailing spaces and empty lines visible.
            text.append("  |").append(line.getText()).append("|\n");
        }
        if (app.statusText.getVisibility() == View.VISIBLE) text.append("status: ").append(app.statusText.getText()).append('\n');
        text.append("enabled:");
        for (String name : new String[] { "streamButton", "stopButton", "applyPreferences", "up", "down", "left", "right", "select" }) {
            View v = app.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            // Only controls that are both enabled and shown are listed, so the hidden Connect
            // button is left out while streaming.
            if (v.isEnabled() && v.isShown()) text.append(' ').append(name);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\ndialog:");
            appendTexts(dialog.getWindow().getDecorView(), text);
        }
        System.out.println(text);
    }

    /**
     * Walks the tree depth first and prints every shown, non-empty TextView, which includes dialog
     * buttons because a Button is a TextView.
     */
    private static void appendTexts(View view, StringBuilder text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), text);
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
    }
}
