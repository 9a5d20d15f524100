/*
 * Commune id and name, stored in a District's communes map.
 */
package pl.ralririo.pgo.teryt;

public class Commune {
    public int id;
    public String name;

    public Commune(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
