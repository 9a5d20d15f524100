/*
 * Wraps app sound playback in a helper that, after init, holds a SoundPool with a beep clip and a
 * SoundManager built from three raw clips. Callers must call init once before playSounds,
 * loadSoundManager or unloadSoundManager, because those methods use the SoundManager that init
 * creates.
 */
package pl.ralririo.pgo.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.rfid2.SoundManager;

public class CommMonitorUtil {
    public static final class SoundsHelper {
        private static final String TAG = "SoundsHelper";
        private final Context context;
        private SoundPool sp;
        private HashMap<Integer, Integer> spMap;
        private static Boolean isExit1 = false;
        private SoundManager soundManager;

        public SoundsHelper(Context context) {
            this.context = context;
        }

        public void init() {
            // Set up sound effects
            sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            spMap = new HashMap<Integer, Integer>();
            spMap.put(1, sp.load(context, R.raw.beep, 1));

            // SoundManager gets the scan, init and fail clips and loads them straight away;
            // unloadSoundManager and loadSoundManager release and reload this same instance.
            soundManager = new SoundManager(context, R.raw.scan, R.raw.init, R.raw.fail);
            soundManager.load();
        }

        public void playSounds(int sound, int loop) {
            soundManager.playSound(R.raw.init);
        }

        public void loadSoundManager() {
            soundManager.load();
        }

        public void unloadSoundManager() {
            soundManager.unload();
        }
    }
}
