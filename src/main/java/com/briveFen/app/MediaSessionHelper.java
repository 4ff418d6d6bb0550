/*
 * Registers a media session on API 21 and later so media button presses reach the client, and
 * publishes the station name and utc string as now-playing metadata. The constructor builds the
 * session, its callback and the artwork once; setTrackInfo can then be called repeatedly to
 * refresh metadata and playback state. Play and pause presses become a pending command on the
 * client's stream task, but only while client.btButtons is true. Below API 21 supported stays
 * false and nothing happens beyond storing the context.
 */
package com.briveFen.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

public class MediaSessionHelper
{
    Context context;
    private Bitmap artwork;
    MediaSession mediaSession;
    MediaMetadata.Builder metadataBuilder = null;
    public Boolean supported=false;
    AudioManager audioManager;

    public MediaSessionHelper(Context _context, final BriveFen client) {
        context = _context;
        if (Build.VERSION.SDK_INT >= 21) {
            // setTrackInfo depends on this flag, since the builder and session stay null below API
            // 21.
            supported = true;
            // Init button media
            metadataBuilder = new MediaMetadata.Builder();
            if (audioManager == null)
            {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            if (mediaSession == null)
            {
                mediaSession = new MediaSession(context, MediaSessionHelper.class.getSimpleName());
                mediaSession.setCallback(new MediaSession.Callback()
                {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent)
                    {
                        // The default implementation turns media key events into the onPlay and
                        // onPause calls below.
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    @Override
                    public void onPlay()
                    {
                        if( client.btButtons) {
                            // Play and pause both write the same value, so either press posts the
                            // same command.
                            client.streamTask.pendingCommand = 9;
                        }
                        super.onPlay();
                    }
                    @Override
                    public void onPause()
                    {
                        if( client.btButtons) {
                            client.streamTask.pendingCommand = 9;
                        }
                        super.onPause();
                    }
                    @Override
                    public void onStop()
                    {
                        super.onStop();
                    }
                });
                // Set the media session flags
                {
                    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    // Playback state is first set in setTrackInfo.
                    // Must be active before the system delivers media button events to this
                    // session.
                    mediaSession.setActive(true);
                }
            }
            artwork = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_launcher, null);
        }
    }

    public void setTrackInfo(String stationName, String utc)
    {
        if (supported)
        {
            // The builder is reused, so each call overwrites the same five keys; the artwork
            // decoded in the constructor fills both art fields.
            MediaMetadata trackMetadata = metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, stationName)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, utc)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "TRXa")
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork).build();

            mediaSession.setMetadata(trackMetadata);

            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_FAST_FORWARD |
                                    PlaybackState.ACTION_PLAY_PAUSE
                    )
                    .setState(PlaybackState.STATE_PLAYING, 0, 0, 0)
                    .build();

            mediaSession.setPlaybackState(state);
        }
    }
}
