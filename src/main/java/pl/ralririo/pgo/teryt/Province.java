/*
 * Province id and name with its districts keyed by district id; parseTERC builds the whole tree
 * from these.
 */
package pl.ralririo.pgo.teryt;

import android.util.SparseArray;

public class Province {
    public int id;
    public String name;
    public SparseArray<District> districts = new SparseArray<>();

    public Province(int id, String name, SparseArray<District> districts) {
        this.id = id;
        this.name = name;
        this.districts = districts;
    }
}
