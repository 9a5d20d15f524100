/*
 * District id and name that own a map of communes keyed by commune id; parseTERC fills it.
 */
package pl.ralririo.pgo.teryt;

import android.util.SparseArray;

public class District {
    public int id;
    public String name;
    public SparseArray<Commune> communes = new SparseArray<>();

    public District(int id, String name, SparseArray<Commune> communes) {
        this.id = id;
        this.name = name;
        this.communes = communes;
    }
}
