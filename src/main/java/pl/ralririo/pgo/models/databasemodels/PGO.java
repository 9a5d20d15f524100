package pl.ralririo.pgo.models.databasemodels;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.utils.Locationable;

/**
 * Model reprezentujący PGO (punkt gromadzenia odpadów) zapisany w bazie
 */
@TableName(PGO.TABLE_NAME)
public class PGO extends SmartModel implements Serializable, Locationable {

    static final String TABLE_NAME = "PGO";
    public static final String C_ID = "id";
    public static final String C_TMP_ID = "tmp_id";
    public static final String C_NAME = "name";
    public static final String C_DESCRIPTION = "description";
    public static final String C_TYPE = "type";
    public static final String C_CLIENT_ID = "client_id";
    public static final String C_TASK_ID = "task_id";
    public static final String C_COUNTRY = "a_country";
    public static final String C_PROVINCE = "a_province";
    public static final String C_DISTRICT = "a_distinct";
    public static final String C_COMMUNE = "a_commune";
    public static final String C_CITY = "a_city";
    public static final String C_ZIP = "a_zip";
    public static final String C_STREET = "a_street";
    public static final String C_HOUSE = "a_house";
    public static final String C_FULL = "a_full";
    public static final String C_LONGITUDE = "longitude";
    public static final String C_LATITUDE = "latitude";
    public static final String C_LOADS = "loads";
    public static final String C_LOADS_WITH_CODE = "loads_with_code";
    public static final String C_INVENTORY_DATE = "inventory_date";
    public static final String C_PGO_IDENTIFIER = "pgo_identifier";
    public static final String C_CLIENT_IDENTIFIER = "client_identifier";

    /**
     * By full address, as PGOGet.addressComparator (getAddress is never null here).
     */
    public static Comparator<PGO> addressComparator = (p1, p2) -> Address.comparator.compare(p1.getAddress(), p2.getAddress());
    public static Comparator<PGO> addressComparatorRev = (p1, p2) -> -addressComparator.compare(p1, p2);

    /**
     * Id from the service; 0 or less for a PGO not approved yet.
     */
    @Column(value = C_ID, primaryKey = true)
    private Long id;
    @Column(C_TMP_ID)
    private Long tmp_id;
    @Column(C_NAME)
    private String name;
    @Column(C_DESCRIPTION)
    private String description;
    // typ zabudowy
    @Column(C_TYPE)
    private Long type;
    @Column(C_CLIENT_ID)
    private Long clientId;
    @Column(C_TASK_ID)
    private Long task_id;
    @Column(C_COUNTRY)
    private String country;
    @Column(C_PROVINCE)
    private String province;
    @Column(C_DISTRICT)
    private String district;
    @Column(C_COMMUNE)
    private String commune;
    @Column(C_CITY)
    private String city;
    @Column(C_ZIP)
    private String zip;
    @Column(C_STREET)
    private String street;
    @Column(C_HOUSE)
    private String house;
    @Column(C_FULL)
    private String full;
    @Column(C_LONGITUDE)
    private double longitude;
    @Column(C_LATITUDE)
    private double latitude;
    @Column(C_LOADS)
    private Integer loads;
    @Column(C_LOADS_WITH_CODE)
    private Integer loadsWithCode;
    @Column(C_INVENTORY_DATE)
    private Date inventoryDate;
    @Column(C_PGO_IDENTIFIER)
    private String pgoIdentifier;
    @Column(C_CLIENT_IDENTIFIER)
    private String clientIdentifier;

    /**
     * Counts this PGO's loads, and those with a code, from the Load table and stores both.
     */
    public void refreshLoadCount() {
        SmartCursor cursor = Select.select(Load.class).whereEqual(Load.C_PGO, this).findCursor();
        loads = cursor.getCount();
        cursor.close();
        cursor = Select.select(Load.class).whereEqual(Load.C_PGO, this).where(Load.C_CODE + " IS NOT NULL").findCursor();
        loadsWithCode = cursor.getCount();
        cursor.close();
        insert();
    }

    /**
     * The address columns as an Address; full is the stored full address, possibly null.
     */
    public Address getAddress() {
        Address address = new Address();
        address.country = country;
        address.province = province;
        address.district = district;
        address.commune = commune;
        address.city = city;
        address.zip = zip;
        address.street = street;
        address.house = house;
        address.full = full;
        return address;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * The full address, followed by the name when withName; the key string when both are empty.
     */
    public String toString(boolean withName) {
        String str = TextUtils.isEmpty(full) ? null : full;
        if (withName && !TextUtils.isEmpty(name))
            str = str != null ? str + ", " + name : name;
        return str != null ? str : super.toString();
    }

    /**
     * The name first, then the full address: the reverse of toString.
     */
    public String description() {
        String str = TextUtils.isEmpty(name) ? null : name;
        if (!TextUtils.isEmpty(full))
            str = str != null ? str + ", " + full : full;
        return str != null ? str : super.toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTmp_id() {
        return tmp_id;
    }

    public void setTmp_id(Long tmp_id) {
        this.tmp_id = tmp_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setTask_id(Long task_id) {
        this.task_id = task_id;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCommune() {
        return commune;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setFull(String full) {
        this.full = full;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Integer getLoads() {
        return loads;
    }

    public void setLoads(Integer loads) {
        this.loads = loads;
    }

    public Integer getLoadsWithCode() {
        return loadsWithCode;
    }

    public void setLoadsWithCode(Integer loadsWithCode) {
        this.loadsWithCode = loadsWithCode;
    }

    public Date getInventoryDate() {
        return inventoryDate;
    }

    public void setInventoryDate(Date inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public String getPgoIdentifier() {
        return pgoIdentifier;
    }

    public void setPgoIdentifier(String pgoIdentifier) {
        this.pgoIdentifier = pgoIdentifier;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }
}
