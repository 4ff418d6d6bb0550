/*
 * Connects to the radio's server, shows its LCD and sends its keys; the network work runs in a
 * RadioStreamTask built with this activity, which reads the activity's fields and calls its
 * methods back. Settings are read into fields on every resume, so they take effect at the next
 * Connect. A d-pad key, a swipe in control mode or a double-click handler stores a command number
 * in the running task's pendingCommand for the task to send. When the stream fails, onStreamError
 * shows the message and may offer Reconnect. Runtime totals live in the same default shared
 * preferences as the settings.
 */
package com.briveFen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The launcher activity: connects to the radio's server, shows its LCD and sends its keys.
 */
public class BriveFen extends Activity {
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Each key's command is its index plus one, so up sends 1 and right sends 4; this order must
     * stay in step with the swipe directions, whose ordinal plus one gives the same numbers.
     */
    private static final int[] KEY_IDS = { R.id.up, R.id.down, R.id.left, R.id.right, R.id.select };

    LcdPanel lcdPanel;
    MediaSessionHelper mediaSessionHelper;
    RadioStreamTask streamTask;
    Button streamButton;
    Button stopButton;
    Button applyPreferences;
    TextView statusText;
    ViewGroup dPadLayout;
    Menu optionsMenu;

    /**
     * Defaults, kept whenever a preference is missing or will not parse as a number.
     */
    String host = "";
    int port = 5000;
    int timeoutMillis = 5000;
    int delay = 2;
    Boolean keepAwake = false;
    Boolean btButtons = false;
    Boolean showScanning = false;

    // No registration exists: the daily trial limit always applies.
    Boolean unregistered = true;
    /**
     * Trial counters: loaded from preferences at creation and saved with today's date by
     * saveRuntimeStats.
     */
    long totalRuntime = 0;
    long totalRuntimeLimit = 7000;
    String runDate = "";

    /**
     * Reconnect is offered only while reconnectPending is set and reconnectAttempts is below
     * MAX_RECONNECT_ATTEMPTS; stopStream and the dialog's OK both clear it.
     */
    boolean reconnectPending = false;
    int reconnectAttempts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        streamButton = findViewById(R.id.streamButton);
        stopButton = findViewById(R.id.stopButton);
        applyPreferences = findViewById(R.id.applyPreferences);
        statusText = findViewById(R.id.statusText);
        dPadLayout = findViewById(R.id.dPadLayout);
        lcdPanel = new LcdPanel(this);
        mediaSessionHelper = new MediaSessionHelper(this, this);

        streamButton.setOnClickListener(v -> startStream());
        stopButton.setOnClickListener(v -> stopStream());
        applyPreferences.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        for (int i = 0; i < KEY_IDS.length; i++) {
            final int command = i + 1;
            // Keys start disabled and are enabled during a stream, so a click normally finds a
            // running task.
            findViewById(KEY_IDS[i]).setOnClickListener(v -> streamTask.pendingCommand = command);
        }

        View lcd = findViewById(R.id.lcd);
        lcd.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                // A double-click toggles control mode; while streaming, the d-pad is disabled in
                // control mode and enabled outside it, so only one input path is active.
                lcdPanel.controlOn = !lcdPanel.controlOn;
                if (isStreaming()) {
                    setButtonsEnabled(!lcdPanel.controlOn);
                }
            }
        });
        final GestureDetector gestures = new GestureDetector(this, new FlingGestureListener() {
            @Override
            public boolean onSwipe(Direction direction) {
                // Swipes count only in control mode on a live stream; returning false otherwise
                // lets the gesture pass unused.
                if (!lcdPanel.controlOn || !isStreaming()) {
                    return false;
                }
                streamTask.pendingCommand = direction.ordinal() + 1;
                return true;
            }
        });
        // Returning false leaves the event to the view itself, so clicks and double-clicks on the
        // LCD still arrive alongside the gesture detector.
        lcd.setOnTouchListener((v, event) -> {
            gestures.onTouchEvent(event);
            return false;
        });

        // Until a stream is running, nothing can be stopped and no key has a task to receive its
        // command.
        stopButton.setEnabled(false);
        setButtonsEnabled(false);
        loadRuntimeStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on return from the settings screen, so the next Connect uses them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences hold strings, so numbers go through readNumber and an unparsable value keeps
        // the field's current value.
        host = prefs.getString("host", host).trim();
        port = readNumber(prefs, "port", port);
        timeoutMillis = readNumber(prefs, "timeoutMillis", timeoutMillis);
        delay = readNumber(prefs, "delay", delay);
        keepAwake = prefs.getBoolean("keepAwake", keepAwake);
        btButtons = prefs.getBoolean("btButtons", btButtons);
        showScanning = prefs.getBoolean("showScanning", showScanning);
    }

    @Override
    protected void onDestroy() {
        if (mediaSessionHelper.supported) {
            mediaSessionHelper.mediaSession.release();
        }
        super.onDestroy();
    }

    /**
     * Missing keys read as the empty string, which fails to parse like any other non-number, so
     * "", "soon" or " " all return fallback; surrounding spaces are trimmed before parsing.
     */
    private static int readNumber(SharedPreferences prefs, String key, int fallback) {
        try {
            return Integer.parseInt(prefs.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean isStreaming() {
        // A task counts as streaming only while it exists, has not finished and has not been
        // cancelled; a cancelled task that is still winding down already counts as stopped.
        return streamTask != null && streamTask.getStatus() != AsyncTask.Status.FINISHED && !streamTask.isCancelled();
    }

    /**
     * A new task is made for every connect, because an AsyncTask can be executed only once; this
     * is also how Reconnect starts over.
     */
    void startStream() {
        streamButton.setEnabled(false);
        streamButton.setVisibility(View.INVISIBLE);
        applyPreferences.setVisibility(View.INVISIBLE);
        stopButton.setEnabled(true);
        statusText.setText(getString(R.string.connecting, host, port));
        statusText.setVisibility(View.VISIBLE);
        // The menu may not exist yet if it has never been created; onCreateOptionsMenu then sets
        // the stop item from isStreaming instead.
        if (optionsMenu != null) optionsMenu.findItem(R.id.action_stop).setVisible(true);
        streamTask = new RadioStreamTask(this);
        streamTask.execute();
    }

    void stopStream() {
        // Cleared first so that the error dialog raised by the cancellation offers no Reconnect.
        reconnectPending = false;
        if (streamTask != null) {
            streamTask.cancel(true);
        }
    }

    /** Enables or disables the d-pad keys; the stream task calls it from its own thread too. */
    void setButtonsEnabled(final boolean on) {
        // View changes must happen on the UI thread; posting through runOnUiThread makes the call
        // work from the stream thread and runs at once when already on the UI thread.
        runOnUiThread(() -> {
            for (int id : KEY_IDS) {
                findViewById(id).setEnabled(on);
            }
        });
    }

    void sendBluetoothStatus(String title, String artist) {
        mediaSessionHelper.setTrackInfo(title, artist);
    }

    void resetReconnectAttempts() {
        reconnectAttempts = 0;
    }

    void onStreamError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (d, which) -> reconnectPending = false);
        // For example, after three Reconnect presses reconnectAttempts is 3 and only OK is shown,
        // until resetReconnectAttempts sets it back to 0.
        if (reconnectPending && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            builder.setNegativeButton(R.string.reconnect, (d, which) -> {
                reconnectAttempts++;
                startStream();
            });
        }
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        menu.findItem(R.id.action_stop).setVisible(isStreaming());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_stop) {
            stopStream();
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            // Before any stream has run there is no task, so the dialog shows zero checksum
            // errors.
            new AboutDialog(this, totalRuntime, unregistered, streamTask != null ? streamTask.checksumErrors : 0).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String today() {
        // Gives the local date as digits, for example 20000101, so two days compare as plain
        // strings.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    void saveRuntimeStats() {
        // Each save stamps today's date, so isRunToday afterwards holds until midnight; apply
        // writes in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("totalRuntime", totalRuntime)
                .putString("runDate", today())
                .apply();
    }

    void loadRuntimeStats() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        totalRuntime = prefs.getLong("totalRuntime", 0);
        runDate = prefs.getString("runDate", "");
    }

    boolean isRunToday() {
        // An empty runDate, from a first run, never matches, so it counts as a different day.
        return today().equals(runDate);
    }
}
