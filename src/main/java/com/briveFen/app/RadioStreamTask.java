package com.briveFen.app;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

class RadioStreamTask extends AsyncTask<Void, ClientState, String> {

    BufferedOutputStream outputStream = null;
    BufferedInputStream inputStream = null;
    public BriveFen client;
    int pcmBufferSize;
    int speakerBufferSize;
    int errorCount;
    int pausedCount = 0;
    String displayText;
    String lineFour, lineTwo;
    long checksumErrors;

    Boolean running = true;
    Boolean controlOn = true;
    Boolean paused;
    Boolean stopped;
    AudioTrack voiceTrack;
    AudioTrack pcmTrack;
    ByteBuffer scratchBuffer;
    ByteBuffer outBuffer;
    ClientState status;
    int pendingCommand = 0;
    int sequence = 0;
    Boolean ready = true;
    byte[] readBuffer;
    Socket socket = null;
    GsmAudio gsmDecoder;


    byte[] wavHeader = new byte[] {
            'R', 'I', 'F', 'F',
            -13, 0,0,0, /* Filesize */
            'W', 'A', 'V', 'E',
            'f', 'm', 't', ' ',
            20, 0, 0, 0,
            49, 0,
            1, 0,
            64, 31, 0, 0,
            89, 6, 0, 0,
            65, 0,
            0, 0,
            2, 0,
            64, 1,
            'd', 'a', 't', 'a',
            (byte)(195%256), (byte)(195/256),(byte)(195%256/256),(byte)(195/(256*256)) /* Data size */
    };

    public RadioStreamTask(BriveFen client) {
        this.readBuffer = new byte[2048];
        this.paused = false;
        this.stopped = false;
        this.scratchBuffer = ByteBuffer.allocateDirect(1024);
        this.outBuffer = ByteBuffer.allocateDirect(1024*4);

        this.client = client;
        status = new ClientState();
        gsmDecoder = new GsmAudio();
        speakerBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * client.delay;
        pcmBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT) * client.delay;
    }

    void buildDisplayString() {
        char[] displayArray = status.line2.toCharArray();
        int n = 0;

        if(status.audioOn)
           displayArray[0]=(char)0x53;

        switch (status.selector) {
            case 1:
                displayArray[1] = 3;
                break;
            case 2:
                displayArray[1] = 4;
                break;
            case 4:
                displayArray[1] = 4;
                displayArray[2] = 6;
                break;
            case 3:
                displayArray[2] = 5;
                displayArray[1] = 4;
                break;
            case 5:
                displayArray[3] = 7;
                displayArray[2] = 6;
                displayArray[1] = 4;
                break;
            default:
                break;
        }


        if(status.dtmfOn) {
            displayArray[4]=(char)0x87;
        }

        if(status.beepsOn) {
            displayArray[5]=(char)0x01;
        } else {
            if(status.flagY)
                displayArray[5]=(char)0xFE;
            else {
                if (status.holding) {
                    displayArray[5] = (char)0x01;
                }
            }
        }

        if(status.rxOn) {
            displayArray[6]=(char)0x47;
        }

        if(status.txOn) {
            displayArray[7]=(char)0x41;
        }

        if(status.flagX) {
            displayArray[9]=(char)0xD9;
            n=2;
        } else {

            switch (status.lastKey) {
                case '\u0001':
                    displayArray[9] = (char) 0x82;
                    n = 2;
                    break;
                case '\u0002':
                    displayArray[9] = (char) 0x83;
                    n = 2;
                    break;
                case '\u0003':
                    displayArray[9] = (char) 0x80;
                    n = 2;
                    break;
                case '\u0004':
                    displayArray[9] = (char) 0x7F;
                    n = 2;
                    break;
                case '\u0005':
                    displayArray[9] = (char) 0x81;
                    n = 2;
                    break;
                case '\u0006':
                    displayArray[9] = (char) 0x85;
                    n = 2;
                    break;
                case '\u0007':
                    displayArray[9] = (char) 0x84;
                    n = 2;
                    break;
            }
        }

        if(status.scanning) {
            displayArray[13-n]=(char)0x93;
        } else {
            if(status.locking) {
                displayArray[13-n]=(char)0x94;
            }
        }

        if(status.controlOn) {
            displayArray[14-n]=(char)0x11;
            n++;
        } else {
            if (status.lcdOn) {
                displayArray[14 - n] = (char) 0x02;
                n++;
            } else {
                if (status.msgOn) {
                    displayArray[14 - n] = (char) 0x89;
                    n++;
                } else {
                    if (status.statusOn) {
                        displayArray[14 - n] = (char) 0x8A;
                        n++;
                    }
                }
            }
        }

        status.line2 = String.valueOf(Arrays.copyOfRange(displayArray, 0, 16-n));
    }

    int checksum(byte[] data, int nbytes)
    {
        int i, sum = 0;

        for (i = 0; i < nbytes; i++) {
            sum += HexUtils.toUnsignedInt(data[i]);
        }

        return (sum);
    }

    String handlePacket(byte[] packet, short packetLength) {

        char packetTypeChar = (char)packet[0];

        if(client.unregistered) {
            client.totalRuntime++;
            if (client.totalRuntime > client.totalRuntimeLimit) {
                return ("Trial period ended for today");
            }
        }

        // Header bytes 3 to 6 are read but not used
        HexUtils.toUnsignedInt(packet[3]);
        HexUtils.toUnsignedInt(packet[4]);
        HexUtils.toUnsignedInt(packet[5]);
        HexUtils.toUnsignedInt(packet[6]);

        byte[] payload = Arrays.copyOfRange(packet, 7, packetLength - 2);

        int packetChecksum = (HexUtils.toUnsignedInt(packet[packetLength-2]) | (HexUtils.toUnsignedInt(packet[packetLength-1]) << 8));


        if((packetTypeChar != 'n') && (packetChecksum!=checksum(packet, packetLength - 2))) {
            // Bad Checksum
            this.checksumErrors++;
            return("");
        }

        switch(packetTypeChar) {
            case 'D':
                if(payload.length != 99) {
                    return("");
                }
                status.screen = ClientState.Screen.LCD;
                displayText = "";
                status.line2 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 0, 16));
                displayText += status.line2;
                displayText += "\r\n";
                status.line3 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 16, 32));
                lineTwo = status.line3;
                displayText += status.line3;
                displayText += "\r\n";

                status.line4 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 32, 48));
                displayText += status.line4;
                displayText += "\r\n";
                status.line5 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 48, 64));
                lineFour = status.line5;
                displayText += status.line5;
                status.line6 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 64, 80));
                displayText += status.line6;
                status.line7 = HexUtils.bytesToString(Arrays.copyOfRange(payload, 80, 96));
                displayText += status.line7;
                status.line1 = displayText;

                status.selector = (char)(payload[96]&0x07);
                status.audioOn = (((payload[96]&0x08) >> 3) == 1);
                status.lcdOn = (((payload[96]&0x10) >> 4) == 1);
                status.msgOn = (((payload[96]&0x20) >> 5) == 1);
                status.statusOn = (((payload[96]&0x40) >> 6) == 1);
                status.controlOn = (((payload[97]&0x01)) == 1);
                status.rxOn = (((payload[97]&0x02) >> 1) == 1);
                status.txOn = (((payload[97]&0x04) >> 2) == 1);
                status.beepsOn = (((payload[97]&0x08) >> 3) == 1);
                status.flagZ = (((payload[97]&0x10) >> 4) == 1);
                status.flagA = (((payload[97]&0x20) >> 5) == 1);
                status.scanning = (((payload[97]&0x40) >> 6) == 1);
                status.locking = (((payload[97]&0x80) >> 7) == 1);
                status.lastKey = (char)(payload[98]&0x07);
                status.dtmfOn = (((payload[98]&0x08) >> 3) == 1);
                status.holding = (((payload[98]&0x10) >> 4) == 1);
                status.flagX = (((payload[98]&0x20) >> 5) == 1);
                status.flagY = (((payload[98]&0x40) >> 6) == 1);


                buildDisplayString();

                if((status.lastKey==0) && (client.showScanning)) {
                    lineFour = "Scanning";
                    lineTwo = "Scanning ";
                    client.sendBluetoothStatus("Scanning","Scanning ");
                } else if(status.lastKey!=0) {
                    client.sendBluetoothStatus(lineFour,lineTwo);
                }

                break;
            case 'S':
                status.screen = ClientState.Screen.STATUS;
                if(payload.length != 16) {
                    return("");
                }
                status.cursorChar = HexUtils.toUnsignedChar(payload[0]);
                status.powerOn = ((payload[1] & 0x01) == 1);
                status.muted =  (((payload[1] & 0x02) >> 1) == 1);
                status.locked =  (((payload[1] & 0x04) >> 2) == 1);
                status.volumeLevel = (short)(HexUtils.toUnsignedInt(payload[2]) | (HexUtils.toUnsignedInt(payload[3]) << 8));
                status.squelchLevel = (short)(HexUtils.toUnsignedInt(payload[4]) | (HexUtils.toUnsignedInt(payload[5]) << 8));
                status.gainLevel = (short)(HexUtils.toUnsignedInt(payload[6]) | (HexUtils.toUnsignedInt(payload[7]) << 8));
                status.modeChar = HexUtils.toUnsignedChar(payload[8]);
                status.statusChar = HexUtils.toUnsignedChar(payload[9]);
                status.messageChar = HexUtils.toUnsignedChar(payload[10]);
                status.byteCount = (HexUtils.toUnsignedInt(payload[11]) | (HexUtils.toUnsignedInt(payload[12]) << 8) | (HexUtils.toUnsignedInt(payload[13]) << 16) | (HexUtils.toUnsignedInt(payload[14]) << 24));
                status.keyChar = HexUtils.toUnsignedChar(payload[15]);
                break;
            case 'N':
                // Six GSM frames, alternating 33 and 32 bytes, each decoded to 320 PCM bytes
                byte pcmBytes[] = new byte[1920];
                int pPayload = 0;
                int pPcmBytes = 0;

                for(int i=0;i<6;i++) {
                    int frameSize = 32;
                    if((i%2)==0) { frameSize++; }

                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(frameSize);
                    ByteBuffer tempBuffer = ByteBuffer.allocateDirect(160*2);
                    for(int j=0;j<frameSize;j++) { byteBuffer.put(j, payload[pPayload+j]); }
                    try {
                        if(gsmDecoder.DecodeAudio(byteBuffer, tempBuffer, frameSize) < 0) {
                            return("Decode audio failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return("Decode audio failed");
                    }
                    for(int j=0;j<160*2;j++) { pcmBytes[pPcmBytes+j] = tempBuffer.get(j); }
                    pPayload += frameSize;
                    pPcmBytes += 160*2;
                }
                if(paused == false) {
                    pcmTrack.write(pcmBytes,0,pcmBytes.length);
                    pcmTrack.play();
                } else {
                    pausedCount = 0;
                    pcmTrack.pause();
                    pcmTrack.flush();
                }
                break;
            case 'n':
                if(paused == false) {
                    voiceTrack.play();
                    voiceTrack.write(payload,0,payload.length);
                } else {
                    pausedCount = 0;
                    voiceTrack.pause();
                    voiceTrack.flush();
                }
                break;
            case 'u':
                break;
            case 'R':
                status.screen = ClientState.Screen.CONTROL;
                if(payload.length != 5) {
                    return("");
                }
                status.ready = payload[0] != 0;
                if(payload[4]==0x44)
                    return("Server requested disconnect");
                break;
            default:
                status.screen = ClientState.Screen.MSG;
                status.lastMessage = "not tracked";
                break;
        }
    publishProgress(status.copy());
    return(null);
    }

    protected void sendHello(){
        try {
            if(this.socket != null) {
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
                byte[] msg = new byte[9];
                msg[0] = (byte)'c';
                msg[1] = 9;
                msg[2] = 0;
                long ts = System.currentTimeMillis();
                msg[3] = (byte)(ts & 0xFF);
                msg[4] = (byte)((ts >> 8) & 0xFF);
                msg[5] = (byte)((ts >> 16) & 0xFF);
                msg[6] = (byte)((ts >> 24) & 0xFF);
                int sum = 0;
                for(int n=0;n<7;n++) { sum += HexUtils.toUnsignedInt(msg[n]); }
                msg[7] = (byte)(sum & 0xFF);
                msg[8] = (byte)((sum>>8)&0xFF);
                this.outputStream.write(msg, 0, msg.length);
                this.outputStream.flush();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void sendCommand(int commandID){
        try {
            if(this.socket != null) {
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
                byte[] msg = new byte[10];
                msg[0] = (byte)'k';
                msg[1] = 10;
                msg[2] = 0;
                long ts = System.currentTimeMillis();
                msg[3] = (byte)(ts & 0xFF);
                msg[4] = (byte)((ts >> 8) & 0xFF);
                msg[5] = (byte)((ts >> 16) & 0xFF);
                msg[6] = (byte)((ts >> 24) & 0xFF);
                msg[7] = (byte)commandID;
                int sum = 0;
                for(int n=0;n<9;n++) { sum += HexUtils.toUnsignedInt(msg[n]); }
                msg[8] = (byte)(sum & 0xFF);
                msg[9] = (byte)((sum>>8)&0xFF);
                this.outputStream.write(msg, 0, msg.length);
                this.outputStream.flush();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {

        if(this.gsmDecoder.InitDecoder() >= 0) {

            try {

                // Create AudioTrack Object
                this.voiceTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        speakerBufferSize,
                        AudioTrack.MODE_STREAM);
                this.pcmTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        speakerBufferSize,
                        AudioTrack.MODE_STREAM);
                this.pausedCount = 0;

                // Socket First
                this.socket = new Socket();
                this.socket.setSoTimeout(this.client.timeoutMillis);
                this.socket.connect(new InetSocketAddress(this.client.host, this.client.port), this.client.timeoutMillis);
                this.inputStream = new BufferedInputStream(this.socket.getInputStream());
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());

                byte[] packetBuffer;
                short packetLength;
                byte[] rxBuffer = new byte[2048];
                byte[] scratchBuffer = new byte[8096];
                byte[] nuBuffer = new byte[20000];
                int leftovers = 0;
                int bytesRead;

                sendHello();

                client.resetReconnectAttempts();
                client.reconnectPending = true;

                while (!this.isCancelled()) {
                    if(this.pendingCommand > 0) {
                        sendCommand(pendingCommand);
                        this.pendingCommand = 0;
                    }
                    bytesRead = this.inputStream.read(rxBuffer, 0, rxBuffer.length);
                    if(bytesRead > 0) { // Ready to read packets
                        if(leftovers > 0) {
                           System.arraycopy(scratchBuffer, 0, nuBuffer, 0, leftovers);
                        }
                        System.arraycopy(rxBuffer, 0, nuBuffer, leftovers, bytesRead);
                        int bufferLength = bytesRead + leftovers;
                        int pBuffer = 0;
                        do{

                            while((pBuffer < (bufferLength - 3)) && ((pBuffer + (packetLength = (short)(HexUtils.toUnsignedInt(nuBuffer[pBuffer+1]) | (HexUtils.toUnsignedInt( nuBuffer[pBuffer+2]) <<8)))) <= bufferLength)) {
                                // Begin processing packet
                                packetBuffer = Arrays.copyOfRange(nuBuffer, pBuffer, pBuffer + packetLength);
                                String errMsg = handlePacket(packetBuffer, packetLength);
                                if ((errMsg == "") || (errMsg == null)){
                                    pBuffer += packetLength;
                                } else {
                                    return(errMsg);
                                }
                                // Finished processing packet
                            }

                            if(pBuffer < bufferLength) {
                                // Keep the unprocessed rest for the next read
                                leftovers = bufferLength - pBuffer;
                                System.arraycopy(nuBuffer, pBuffer, scratchBuffer, 0, leftovers);
                                break;
                            }
                            // Whole buffer consumed
                            leftovers = 0;
                        } while(false);

                    } else if(bytesRead==0) {
                        Thread.sleep(500);
                    } else {
                        // End of stream
                        return ("Disconnected from host.");
                     }
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return("Timed out connecting with host\n     Please reconnect.\n");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return("  Host is unknown\nPlease check settings.\n");
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
                return ("IllegalArgumentError\nBad server info or other error. \nPlease check settings.\n");
            } catch (IOException e) {
                e.printStackTrace();
                return("IO Error\nBad server info or other error. \nPlease check settings.\n");
            } catch (Exception e) {
                e.printStackTrace();
                return("Unknown generic error.\nPlease check settings.\n");
            } finally {
                if(client.unregistered) {
                    client.saveRuntimeStats();
                }
                this.gsmDecoder.KillDecoder();
                if (this.socket != null) {
                    try {
                        this.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return("Could not close socket");
                    }
                }

                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return("Could not close input buffer");
                    }
                }
                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return("could not close output buffer");
                    }
                }
                if (this.voiceTrack != null && this.voiceTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    this.voiceTrack.stop();
                    this.voiceTrack.release();
                }
                if (this.pcmTrack != null && this.pcmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    this.pcmTrack.stop();
                    this.pcmTrack.release();
                }
            }

            // Exited socket loop because the task was cancelled
            client.setButtonsEnabled(false);
            return ("");

        }
        else {
            return("Failed!");
        }
    }

    @Override
    protected void onPostExecute(String s) {
        if(client.unregistered) {
            client.saveRuntimeStats();
        }

        this.gsmDecoder.KillDecoder();
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.voiceTrack != null && this.voiceTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            this.voiceTrack.stop();
            this.voiceTrack.release();
        }
        if (this.pcmTrack != null && this.pcmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            this.pcmTrack.stop();
            this.pcmTrack.release();
        }
        client.setButtonsEnabled(false);
        client.streamButton.setEnabled(true);
        client.streamButton.setVisibility(View.VISIBLE);
        client.lcdPanel.clearDisplay();
        client.lcdPanel.resetDisplay();
        client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);

        client.applyPreferences.setVisibility(View.VISIBLE);
        client.stopButton.setEnabled(false);
        client.statusText.setVisibility(View.INVISIBLE);
        if(client.optionsMenu!=null) client.optionsMenu.findItem(R.id.action_stop).setVisible(false);

        client.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(s.length() > 0) {
            client.onStreamError(s);
        }
    }

    @Override
    protected void onProgressUpdate(ClientState... values) {
        if(isCancelled()) {
            return;
        }

        if (values[0].screen == ClientState.Screen.LCD) {
            client.lcdPanel.line2View.setText(values[0].line2);
            client.lcdPanel.line2View.postInvalidate();
            client.lcdPanel.line3View.setText(values[0].line3);
            client.lcdPanel.line3View.postInvalidate();
            client.lcdPanel.line4View.setText(values[0].line4);
            client.lcdPanel.line4View.postInvalidate();
            client.lcdPanel.line5View.setText(values[0].line5);
            client.lcdPanel.line5View.postInvalidate();
            client.lcdPanel.line6View.setText(values[0].line6);
            client.lcdPanel.line6View.postInvalidate();
            client.lcdPanel.line7View.setText(values[0].line7);
            client.lcdPanel.line7View.postInvalidate();
        } else if(values[0].screen == ClientState.Screen.CONTROL) {
            client.setButtonsEnabled(values[0].ready&&(!client.lcdPanel.controlOn));
            controlOn = values[0].ready;
        } else if(values[0].screen == ClientState.Screen.STATUS) {
            client.lcdPanel.line2View.setText(values[0].line2);
            client.lcdPanel.line2View.postInvalidate();
        }
        int color = Color.rgb(values[0].modeChar, values[0].statusChar, values[0].messageChar);
        if(color != Color.BLACK) {
            client.dPadLayout.setBackgroundColor(color);
        } else {
            client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    protected void onCancelled() {
        if(client.unregistered) {
            client.saveRuntimeStats();
        }

        client.setButtonsEnabled(false);
        client.streamButton.setEnabled(true);
        client.streamButton.setVisibility(View.VISIBLE);
        client.lcdPanel.clearDisplay();
        client.lcdPanel.resetDisplay();
        client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);

        client.applyPreferences.setVisibility(View.VISIBLE);
        client.stopButton.setEnabled(false);
        if(client.optionsMenu!=null) client.optionsMenu.findItem(R.id.action_stop).setVisible(false);
        client.statusText.setVisibility(View.INVISIBLE);
        client.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(client.keepAwake) {
            client.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if(client.unregistered) {
            client.loadRuntimeStats();
            if(!client.isRunToday()) {
                client.totalRuntime = 0;
            }
        }
    }
}
