package com.briveFen.app;

import static com.briveFen.app.TestRadio.idleUntil;
import static com.briveFen.app.TestRadio.packet;
import static com.briveFen.app.TestRadio.ready;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadata;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    TestRadio radio;
    BriveFen app;

    @Before
    public void connect() throws Exception {
        radio = new TestRadio();
        app = radio.start();
        app.streamButton.performClick();
        radio.accept();
    }

    @After
    public void close() throws Exception {
        radio.close();
    }

    /**
     * Builds a 'D' packet: the text is padded with zeros to 99 bytes and the last of them carries
     * the last key number.
     */
    static byte[] display(String lines, int lastKey) {
        byte[] payload = Arrays.copyOf(lines.getBytes(), 99);
        payload[98] = (byte) lastKey;
        return packet('D', payload);
    }

    void readyKeys() throws Exception {
        radio.send(ready(0));
        idleUntil(() -> app.findViewById(R.id.up).isEnabled());
    }

    /** Wakes the stream with a packet, so that it sends its queued key, and checks the key. */
    void assertKeySent(int command) throws Exception {
        // Key packets are answered only when a packet arrives, so a ready packet prompts the one
        // queued; its command is the first byte after the 7-byte header.
        radio.send(ready(0));
        byte[] key = radio.readPacket();
        assertEquals('k', key[0]);
        assertEquals(command, key[7]);
    }

    String errorShown() throws Exception {
        // Waiting for any alert dialog; ShadowAlertDialog.reset beforehand keeps an older one from
        // counting.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Stores one setting, connects again and returns the error that the app then shows. */
    String errorAfterSetting(String key, String value) throws Exception {
        ShadowAlertDialog.reset();
        TestRadio.settings().putString(key, value).commit();
        // Calling onResume directly rereads the settings, as returning from the settings screen
        // would.
        app.onResume();
        app.streamButton.performClick();
        return errorShown();
    }

    @Test
    public void showsTheLcdOfTheLastPacket() throws Exception {
        // The text is cut into 16-character lines, so the first 16 go to line2 and the last 16 to
        // line7.
        radio.send(display("FIRST LINE .....LINE THREE .....LINE FOUR  .....LINE FIVE  ....."
                + "LINE SIX   .....LINE SEVEN .....", 0));
        idleUntil(() -> app.lcdPanel.line7View.getText().toString().equals("LINE SEVEN ....."));
        assertEquals("FIRST LINE .....", app.lcdPanel.line2View.getText().toString());
        assertEquals("LINE FOUR  .....", app.lcdPanel.line4View.getText().toString());
        assertEquals(View.VISIBLE, app.statusText.getVisibility());
    }

    @Test
    public void readyEnablesKeysThatSendCommands() throws Exception {
        // Both packets arrive in one write; the second must not be lost while the first is
        // handled.
        radio.send(ready(0), display("FOLLOWS AT ONCE", 0)); // each packet reaches the screen as it was
        idleUntil(() -> app.findViewById(R.id.up).isEnabled());
        app.findViewById(R.id.right).performClick();
        assertKeySent(4);
    }

    @Test
    public void statusPacketColoursTheDPad() throws Exception {
        byte[] status = new byte[16];
        // Payload bytes 8, 9 and 10 become the red, green and blue of the d-pad's background.
        status[8] = 0x20;
        status[9] = 0x60;
        status[10] = 0x40;
        radio.send(packet('S', status));
        idleUntil(() -> app.dPadLayout.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) app.dPadLayout.getBackground()).getColor() == Color.rgb(0x20, 0x60, 0x40));
    }

    @Test
    public void gsmAndPcmAudioReachTheSpeaker() throws Exception {
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.clone()));
        byte[] gsm;
        try (InputStream in = getClass().getResourceAsStream("tone.wav")) {
            // 195 bytes are three WAV49 blocks, six frames of 160 samples at 2 bytes, hence the
            // 1920 bytes written; the 'n' payload must reach the speaker unchanged.
            gsm = Arrays.copyOfRange(in.readAllBytes(), 60, 60 + 195);
        }
        byte[] pcm = new byte[320];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        radio.send(packet('N', gsm), packet('n', pcm));
        idleUntil(() -> written.size() == 2);
        assertEquals(1920, written.get(0).length);
        assertFalse(Arrays.equals(new byte[1920], written.get(0)));
        assertArrayEquals(pcm, written.get(1));
    }

    @Test
    public void stopPutsTheScreenBack() throws Exception {
        radio.send(display("SOMETHING SHOWN", 0));
        readyKeys();
        assertTrue((app.getWindow().getAttributes().flags & KEEP_ON) != 0);
        app.stopButton.performClick();
        // The cancelled stream only notices once a packet wakes it, after which the screen is put
        // back.
        radio.send(ready(0));
        idleUntil(() -> app.streamButton.isEnabled());
        assertEquals(View.VISIBLE, app.streamButton.getVisibility());
        assertEquals(View.VISIBLE, app.applyPreferences.getVisibility());
        assertFalse(app.stopButton.isEnabled());
        assertFalse(app.findViewById(R.id.up).isEnabled());
        assertEquals(View.INVISIBLE, app.statusText.getVisibility());
        assertEquals("", app.lcdPanel.line2View.getText().toString());
        assertEquals(0, app.getWindow().getAttributes().flags & KEEP_ON);
    }

    @Test
    public void swipeOnTheLcdInControlModeSendsItsCommand() throws Exception {
        readyKeys();
        View lcd = app.findViewById(R.id.lcd);
        // Idling a second before each step keeps the two clicks apart from earlier taps and keeps
        // the swipe from being taken as part of a double-click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lcd.performClick();
        lcd.performClick();
        assertTrue(app.lcdPanel.controlOn);
        assertFalse(app.findViewById(R.id.up).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 130 is a downward fling, which sends command 2.
        lcd.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        lcd.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        lcd.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 90, 0));
        lcd.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 130, 0));
        assertKeySent(2);
    }

    @Test
    public void headsetShowsTheLcdAndItsPlayButtonSendsAKey() throws Exception {
        // Set directly because the stream only reads the field; the display packet's last-key byte
        // is 3.
        app.btButtons = true;
        radio.send(display("LINE TWO        LINE THREE      LINE FOUR       LINE FIVE", 3));
        MediaSessionHelper headset = app.mediaSessionHelper;
        readyKeys(); // once the next packet shows, the stream thread has set the track info and playback state
        // The title comes from the fourth 16-character line, trimmed.
        assertEquals("LINE FIVE", headset.metadataBuilder.build().getString(MediaMetadata.METADATA_KEY_TITLE).trim());
        // The system hands a headset's play/pause key to the session through its binder stub.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(headset.mediaSession);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        stub.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class)
                .invoke(stub, "headset", 0, 0, button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap wait
        // The headset's play/pause key sends command 9.
        assertKeySent(9);
    }

    @Test
    public void badChecksumIsDroppedAndCounted() throws Exception {
        byte[] bad = display("NOT SHOWN", 0);
        // Changing the checksum's last byte makes the packet invalid: it must leave the LCD empty
        // and raise the counter to 1.
        bad[bad.length - 1]++;
        radio.send(bad);
        readyKeys();
        assertEquals("", app.lcdPanel.line2View.getText().toString());
        shadowOf(app).clickMenuItem(R.id.action_about);
        String legal = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.legal_text)).getText().toString();
        assertTrue(legal, legal.contains("Total chksum errors : 1"));
    }

    @Test
    public void streamErrorsShowTheirMessage() throws Exception {
        // A nonzero disconnect byte in the ready packet makes the server end the stream.
        radio.send(ready(0x44));
        assertEquals("Server requested disconnect", errorShown());

        // Names under .invalid are reserved never to resolve, so the lookup fails for certain.
        assertEquals("  Host is unknown\nPlease check settings.\n", errorAfterSetting("host", "radio.invalid"));
        assertEquals("IllegalArgumentError\nBad server info or other error. \nPlease check settings.\n",
                errorAfterSetting("delay", "0"));
    }

    @Test
    public void reconnectAfterALostLinkConnectsAgain() throws Exception {
        // Closing from the server's side must offer Reconnect, the negative button; pressing it
        // starts a new task, whose hello packet accept then checks.
        radio.link.close();
        assertEquals("Disconnected from host.", errorShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        radio.accept();
    }
}
