/*
 * Street row tied to its area by three ids and a city symbol; fullName is joined from type, name1
 * and name2 by whichever parser reads it.
 */
package pl.ralririo.pgo.teryt;

public class Street {
    public int province_id;
    public int district_id;
    public int commune_id;
    public String city_symbol;
    public String fullName;
    public String type;
    public String name1;
    public String name2;

    public Street() {}

    public Street(int province_id, int district_id, int commune_id, String city_symbol, String fullName) {
        this.province_id = province_id;
        this.district_id = district_id;
        this.commune_id = commune_id;
        this.city_symbol = city_symbol;
        this.fullName = fullName;
    }
}
