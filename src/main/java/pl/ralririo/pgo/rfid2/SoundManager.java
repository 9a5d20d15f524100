/*
 * Plays short raw-resource sounds through a one-stream SoundPool on the system audio stream.
 * load() creates the pool and maps each resource id given at construction to its pool sound id.
 * playSound loads lazily, and unload releases everything, so a later play reloads.
 */
package pl.ralririo.pgo.rfid2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private Context context;
    private int[] soundsResIds;

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundsIds; // resId => id

    public SoundManager(Context context, int... soundsResIds) {
        this.context = context;
        this.soundsResIds = soundsResIds;
    }

    public void load() {
        if (isLoaded()) {
            return;
        }
        // With one stream, a new sound can cut off the one playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundsIds = new HashMap<>();
        if (soundsResIds != null) {
            for (int resId : soundsResIds) {
                // Non-positive ids are skipped here and ignored by playSound.
                if (resId > 0) {
                    soundsIds.put(resId, soundPool.load(context, resId, 1));
                }
            }
        }
    }

    public boolean isLoaded() {
        return soundPool != null;
    }

    public void playSound(int resId) {
        if (resId <= 0) {
            return;
        }
        load();
        // A resource not given to the constructor has no mapping and plays nothing.
        Integer soundId = soundsIds.get(resId);
        if (soundId != null) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void unload() {
        if (isLoaded()) {
            for (Integer soundId : soundsIds.values()) {
                soundPool.unload(soundId);
            }
            soundsIds.clear();
            soundsIds = null;
            soundPool.release();
            soundPool = null;
        }
    }
}
