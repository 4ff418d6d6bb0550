package com.briveFen.app;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls onDoubleClick only when two clicks land within doubleClickMillis; a single click does
 * nothing.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private long doubleClickMillis = 200;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        // Strictly under the limit: two clicks exactly 200 ms apart are two single clicks.
        if (currentTime - lastClickTime < doubleClickMillis) {
            onDoubleClick();
        }
        // Updated on every click, so a third quick click also counts as a double click.
        lastClickTime = SystemClock.elapsedRealtime();
    }

    public abstract void onDoubleClick();
}
