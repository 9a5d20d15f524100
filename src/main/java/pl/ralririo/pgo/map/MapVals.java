/*
 * Serializable wrapper around a list of Locationable items; serialization succeeds only if the
 * list and its elements are serializable.
 */
package pl.ralririo.pgo.map;

import java.io.Serializable;
import java.util.List;

import pl.ralririo.pgo.utils.Locationable;

public class MapVals implements Serializable{
    public List<? extends Locationable> data;

    public MapVals(List<? extends Locationable> data) {
        this.data = data;
    }
}
