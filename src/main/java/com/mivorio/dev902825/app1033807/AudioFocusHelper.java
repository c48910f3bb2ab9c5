/*
 * Wraps the platform AudioManager to request and release audio focus for music playback, and turns
 * focus-change callbacks into the two calls of AudioFocusListener. The int-hint pair registers
 * this object itself as the change listener. The AudioFocusRequest pair relies on whatever
 * listener the caller built into the request.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener audioFocusListener) {
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = audioFocusListener;
    }

    /**
     * durationHint is one of the AudioManager focus-gain constants. Returns true only when focus
     * was granted at once.
     */
    public final boolean requestFocus(int durationHint) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        durationHint);
    }

    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
        this.audioManager.abandonAudioFocus(this);
    }

    /**
     * A transient loss that allows ducking passes true, so the listener may lower volume instead
     * of pausing; transient and permanent losses both pass false. Any other value, such as a
     * transient gain, is ignored, and nothing happens when no listener was given.
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (listener == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLoss(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onFocusLoss(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
        }
    }

    /**
     * A delayed grant also counts as success here. A null request returns false without calling
     * AudioManager.
     */
    public final boolean requestFocusWithRequest(AudioFocusRequest focusRequest) {
        boolean result = false;
        if (focusRequest != null) {
            int focused = this.audioManager.requestAudioFocus(focusRequest);
            result = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focused) ||
                    (AudioManager.AUDIOFOCUS_REQUEST_DELAYED == focused);
        }
        return result;
    }

    public final boolean abandonFocusWithRequest(AudioFocusRequest focusRequest) {
        boolean result = false;
        if (focusRequest != null) {
            result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest
                    (focusRequest);
        }
        return result;
    }
}
