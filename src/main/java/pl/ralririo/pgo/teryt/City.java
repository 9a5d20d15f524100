/*
 * Plain record for one city row: three numeric ids tying it to a commune, its symbol and its name,
 * filled by either parser.
 */
package pl.ralririo.pgo.teryt;

public class City {
    public int province_id;
    public int district_id;
    public int commune_id;
    public String symbol;
    public String name;

    public City() {}

    public City(int province_id, int district_id, int commune_id, String symbol, String name) {
        this.province_id = province_id;
        this.district_id = district_id;
        this.commune_id = commune_id;
        this.symbol = symbol;
        this.name = name;
    }
}
