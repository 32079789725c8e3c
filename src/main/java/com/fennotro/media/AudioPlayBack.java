package com.fennotro.media;

import android.media.MediaPlayer;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Callback object for the audio player the Qt side knows by playerId. Set as a MediaPlayer's
 * prepared and completion listener, it reports both events to Qt with that id.
 */
public class AudioPlayBack implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private int mPlayerId;

    public AudioPlayBack(int playerId) {
        mPlayerId = playerId;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Fennotro.audioPlayerPrepared(mPlayerId);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Fennotro.audioPlayerCompletion(mPlayerId);
    }
}
