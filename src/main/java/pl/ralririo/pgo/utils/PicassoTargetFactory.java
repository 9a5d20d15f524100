/*
 * Process-wide registry that keeps one PicassoTarget per file name. A target is created with
 * putTarget, fetched by getTarget to hand to Picasso, and removed by the target itself once its
 * bitmap is saved.
 */
package pl.ralririo.pgo.utils;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

public class PicassoTargetFactory {
    private static PicassoTargetFactory instance;
    /**
     * Keyed by the file name alone, so files with the same name in different folders replace each
     * other's entry.
     */
    private HashMap<String, PicassoTarget> targets = new HashMap<>();

    private PicassoTargetFactory () { }

    public static PicassoTargetFactory getInstance() {
        if(instance == null) instance = new PicassoTargetFactory();
        return instance;
    }

    public void putTarget(File file, Handler handler) {
        targets.put(file.getName(), new PicassoTarget(file, handler));
    }

    public PicassoTarget getTarget(File file) {
        return targets.get(file.getName());
    }

    public void removeTarget(File file) {
        targets.remove(file.getName());
    }
}
