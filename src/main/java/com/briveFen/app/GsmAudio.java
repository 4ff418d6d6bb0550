package com.briveFen.app;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

/**
 * GSM 06.10 decoder in WAV49 mode, handing on to the system's libgsm: frames come alternately as
 * 33 and 32 bytes and each gives 160 16-bit samples in native byte order.
 */
public class GsmAudio {
    /**
     * libgsm's option number for WAV49 framing.
     */
    private static final int GSM_OPT_WAV49 = 4;

    interface LibGsm extends Library {
        Pointer gsm_create();
        void gsm_destroy(Pointer g);
        int gsm_option(Pointer g, int option, IntByReference value);
        int gsm_decode(Pointer g, ByteBuffer frame, ByteBuffer samples);
    }

    /**
     * The library is loaded once and shared; each instance has its own decoder state.
     */
    private static LibGsm lib;
    private Pointer decoder;

    public int InitDecoder() {
        try {
            if (lib == null) {
                lib = Native.load("gsm", LibGsm.class);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // The earlier decoder, if any, is kept when loading fails.
            return -1;
        }
        // Destroys any earlier decoder, so calling InitDecoder again does not leak it.
        KillDecoder();
        decoder = lib.gsm_create();
        if (decoder == null) {
            return -1;
        }
        // Returns gsm_option's result; the test expects 0 or more.
        return lib.gsm_option(decoder, GSM_OPT_WAV49, new IntByReference(1));
    }

    /** Decodes one frame of size bytes from in into 320 bytes of out; below 0 on failure. */
    public int DecodeAudio(ByteBuffer in, ByteBuffer out, int size) {
        // In WAV49 mode, frames must be given in stream order, starting after InitDecoder with a
        // 33-byte one.
        if (decoder == null || in.capacity() < size || out.capacity() < 160 * 2) {
            return -1;
        }
        return lib.gsm_decode(decoder, in, out);
    }

    public void KillDecoder() {
        // Does nothing without a decoder, so KillDecoder may be called twice.
        if (decoder != null) {
            lib.gsm_destroy(decoder);
            decoder = null;
        }
    }
}
