/*
 * Switches the device into call audio and back. start() remembers the current audio mode, takes
 * transient focus on the voice-call stream, enters communication mode and picks the first route.
 * stop() gives each of these back. setSpeakerOn reports every route change to the Events passed to
 * start(), so start() has to run before any route is set.
 */
package engine.rtc.common;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Puts the device's audio in call mode while calls run: audio focus for the voice-call stream,
 * communication mode, the speakerphone and the microphone mute, all given back by stop().
 */
public class AudioController {
    public boolean speakerOn;
    private final AudioManager audioManager;
    private final boolean video;
    private Events events;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * The mode in force before start(), so stop() puts back the device's own mode rather than a
     * fixed one.
     */
    private int savedMode;

    private AudioController(AudioManager audioManager, boolean video) {
        this.audioManager = audioManager;
        this.video = video;
    }

    public static AudioController create(Context context, boolean video) {
        return new AudioController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE), video);
    }

    public void start(Events events, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.events = events;
        this.focusListener = focusListener;
        // Read before setMode below; reading it after would capture communication mode, and stop()
        // could never leave it.
        savedMode = audioManager.getMode();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Video calls open on the speaker and voice calls on the earpiece.
        setSpeakerOn(video);
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        audioManager.setSpeakerphoneOn(on);
        // Both routes are always reported as available; only the selected one follows the flag.
        events.onAudioDeviceChanged(on ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE, EnumSet.allOf(AudioDevice.class));
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    public void stop() {
        audioManager.abandonAudioFocus(focusListener);
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
    }

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface Events {
        void onAudioDeviceChanged(AudioDevice selected, Set<AudioDevice> available);
    }
}
