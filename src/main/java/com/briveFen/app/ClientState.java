/*
 * Holds the client's control levels, key and status characters, display lines, feature flags and
 * chosen screen as package-private fields open to direct access, with copy() giving a detached
 * snapshot.
 */
package com.briveFen.app;

public class ClientState implements Cloneable {
    /**
     * These three, the strings and screen start as null, while the later flags start false.
     */
    Boolean powerOn;
    Boolean muted;
    Boolean locked;
    short volumeLevel= 0;
    short squelchLevel= 0;
    short gainLevel= 0;
    char selector= 0;

    char keyChar= 0;
    char statusChar= 0;
    char messageChar= 0;
    char modeChar= 0;
    char cursorChar= 0;

    String lastMessage;
    String line1;
    String line2;
    String line3;
    String line4;
    String line5;
    String line6;
    String line7;
    long byteCount = 0;

    Boolean ready = false;
    Boolean audioOn = false;
    Boolean lcdOn = false;
    Boolean msgOn = false;
    Boolean statusOn = false;
    Boolean controlOn = false;
    Boolean rxOn=false;
    Boolean txOn=false;
    Boolean beepsOn=false;
    Boolean scanning=false;
    Boolean locking=false;
    char lastKey='\0';
    Boolean dtmfOn=false;
    Boolean holding=false;
    Boolean flagX=false;
    Boolean flagY=false;
    Boolean flagZ=false;
    Boolean flagA=false;
    Boolean flagB=false;

    public enum Screen { LCD, MSG, STATUS, AUDIO, CONTROL };
    Screen screen;

    /** A snapshot for the UI thread, so that later packets do not change what it shows. */
    ClientState copy() {
        try {
            // Object.clone copies each field, and every field is a primitive, boxed value, String
            // or enum, none of them mutable, so the copy shares nothing that later updates can
            // change.
            return (ClientState) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
