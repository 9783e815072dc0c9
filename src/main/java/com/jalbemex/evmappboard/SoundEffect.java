package com.jalbemex.evmappboard;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Short game sounds: load each raw sound once, then play it by the id load returned.
 */
public class SoundEffect {
    private final Context context;
    private final SoundPool soundPool;

    public SoundEffect(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }

    public int load(int rawId) {
        return soundPool.load(context, rawId, 1);
    }

    public void play(int soundId, float volume) {
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }
}
