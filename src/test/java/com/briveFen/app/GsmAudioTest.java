/*
 * Decodes 16 GSM frames of a test tone and checks the PCM's pitch by counting zero crossings and
 * its level by RMS.
 */
package com.briveFen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class GsmAudioTest {
    @Test
    public void decodesWav49ToneIntoPcm() throws Exception {
        byte[] wav;
        try (InputStream in = getClass().getResourceAsStream("tone.wav")) {
            wav = in.readAllBytes();
        }
        // tone.wav: 0.32 s of 440 Hz made by sox, 8 WAV49 blocks of 65 bytes after a 60-byte header.
        int data = 60;
        GsmAudio gsm = new GsmAudio();
        // A result below 0 means the library or the decoder could not be set up.
        assertTrue(gsm.InitDecoder() >= 0);
        // Direct and in native order, because the library writes the samples straight into the
        // buffer in native byte order.
        ByteBuffer out = ByteBuffer.allocateDirect(320).order(ByteOrder.nativeOrder());
        short[] pcm = new short[16 * 160];
        for (int frame = 0, at = data; frame < 16; frame++) {
            // Each 65-byte WAV49 block splits into a 33-byte and a 32-byte frame: 8 blocks give 16
            // frames, 2560 samples.
            int size = frame % 2 == 0 ? 33 : 32;
            ByteBuffer in = ByteBuffer.allocateDirect(size);
            in.put(wav, at, size).rewind();
            assertEquals(0, gsm.DecodeAudio(in, out, size));
            // Absolute reads leave the buffer's position alone, so it can be reused for the next
            // frame.
            for (int i = 0; i < 160; i++) pcm[frame * 160 + i] = out.getShort(i * 2);
            at += size;
        }
        gsm.KillDecoder();
        // A second call finds no decoder and does nothing.
        gsm.KillDecoder();

        int crossings = 0;
        long energy = 0;
        // Measures samples 400 to 2559 only, 2160 samples or 0.27 s at 8000 per second.
        for (int i = 400; i < pcm.length; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            energy += (long) pcm[i] * pcm[i];
        }
        double seconds = (pcm.length - 400) / 8000.0;
        // A 440 Hz sine crosses zero twice per cycle, 880 times a second, with 60 either way
        // allowed.
        assertEquals(880, crossings / seconds, 60);
        assertTrue(Math.sqrt(energy / (pcm.length - 400.0)) > 3000);
    }
}
