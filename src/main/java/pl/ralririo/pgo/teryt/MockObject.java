/*
 * Intermediate row built by DOMTerytParser: three ids from the first cols plus an optional name
 * and city symbol, with two equality tests used to drop duplicates.
 */
package pl.ralririo.pgo.teryt;

import android.text.TextUtils;

public class MockObject {
    public int province_id;
    public int district_id;
    public int commune_id;
    public String name;
    public String city_symbol;

    public MockObject(int wID, int pID, int gID) {
        province_id = wID;
        district_id = pID;
        commune_id = gID;
    }

    /**
     * Compares ids only, so for TERC a second row with the same three ids is skipped whatever its
     * name.
     */
    public boolean sameBaseAs(MockObject object) {
        return province_id == object.province_id &&
                district_id == object.district_id &&
                commune_id == object.commune_id;
    }

    public boolean sameAs(MockObject object) {
        return province_id == object.province_id &&
                district_id == object.district_id &&
                commune_id == object.commune_id &&
                TextUtils.equals(city_symbol, object.city_symbol) &&
                TextUtils.equals(name, object.name);
    }
}
