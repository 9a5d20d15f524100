/*
 * Maps one building record, with its name, identifier, number and address parts, to a SmartModel
 * table, binding each field to a column through the C_ constants. getFullAddress turns city, zip,
 * street and house into one line on its first call while full is null. It keeps the result in
 * full, which is also a mapped column, so later calls and a save of the model reuse it. Address
 * setters called after that leave full unchanged until setFull replaces it. getName returns an
 * empty string in place of null.
 */
package pl.ralririo.pgo.models.databasemodels;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.io.Serializable;

/**
 * Model reprezentujący budynki
 */
@TableName(Estate.TABLE_NAME)
public class Estate extends SmartModel implements Serializable{

    static final String TABLE_NAME = "Estate";
    private static final String C_ID = "id";
    /**
     * Only C_PGO and C_IS_DELETED are public; the other column names are private to this class.
     */
    public static final String C_PGO = "pgo";
    public static final String C_IS_DELETED = "is_deleted";
    private static final String C_IDENTIFIER = "identifier";
    private static final String C_NAME = "name";
    private static final String C_NUMBER = "number";
    private static final String C_COUNTRY = "a_country";
    private static final String C_PROVINCE = "a_province";
    private static final String C_DISTINCT = "a_distinct";
    private static final String C_COMMUNE = "a_commune";
    private static final String C_CITY = "a_city";
    private static final String C_ZIP = "a_zip";
    private static final String C_STREET = "a_street";
    private static final String C_HOUSE = "a_house";

    /**
     * Column that holds the composed address that getFullAddress stores in full.
     */
    private static final String C_FULL = "a_full";


    /**
     * Primary key column of the Estate table.
     */
    @Column(primaryKey = true, value = C_ID)
    private long id;

    // flaga usunięcia budynku
    @Column(C_IS_DELETED)
    private boolean isDeleted;

    /**
     * Column that holds a reference to a PGO model; the SmartModel library decides how it is
     * stored.
     */
    @Column(value = C_PGO)
    private PGO pgo;

    @Column(value = C_IDENTIFIER)
    private String identifier;

    @Column(value = C_NAME)
    private String name;

    @Column(value = C_NUMBER)
    private String number;

    @Column(value = C_COUNTRY)
    private String country;
    @Column(value = C_PROVINCE)
    private String province;
    @Column(value = C_DISTINCT)
    private String distinct;
    @Column(value = C_COMMUNE)
    private String commune;
    @Column(value = C_CITY)
    private String city;
    @Column(value = C_ZIP)
    private String zip;
    @Column(value = C_STREET)
    private String street;
    @Column(value = C_HOUSE)
    private String house;

    /**
     * Filled either through setFull or by getFullAddress, and persisted like any other column.
     */
    @Column(value = C_FULL)
    private String full;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setDistinct(String distinct) {
        this.distinct = distinct;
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

    public String getFull() {
        return full;
    }

    public void setFull(String full) {
        this.full = full;
    }

    public PGO getPgo() {
        return pgo;
    }

    public void setPgo(PGO pgo) {
        this.pgo = pgo;
    }

    /**
     * Zwraca nazwe budynku
     * @return  - nazwa budynku lub "" jeśli nazwa jest pusta
     */
    public String getName() {
        if(name == null)
            return "";
        else
            return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFullAddress() {
        // A null full means no address has been composed yet. An empty result is kept as well, so
        // an estate with no address parts goes on returning "" without rebuilding.
        if(this.full == null){
            StringBuilder sb = new StringBuilder();

            if(!TextUtils.isEmpty(city))
                sb.append(city);

            if(!TextUtils.isEmpty(zip)){
                // The zip gets a leading space only when a city was written before it. For
                // example, city "Kraków" and zip "30-001" give "Kraków 30-001", and a zip alone
                // gives "30-001".
                if(!TextUtils.isEmpty(city))
                    sb.append(" " + zip);
                else
                    sb.append(zip);
            }

            // The ", " separator is written only when there is text both before it (city or zip)
            // and after it (street or house), so an address with no locality part starts directly
            // with the street.
            if( (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(zip))
                    && (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(house))
                    && sb.length() > 0)
                sb.append(", ");

            if(!TextUtils.isEmpty(street))
                sb.append(street);
            if(!TextUtils.isEmpty(house)){
                // The house number is separated by a space from whatever came before it. For
                // example, "Kraków 30-001", street "Długa" and house "5" give "Kraków 30-001,
                // Długa 5".
                if(sb.length() > 0)
                    sb.append(" " + house);
                else
                    sb.append(house);
            }



            // Storing into full means that a save of the model after this call writes the composed
            // address to the a_full column.
            this.full = sb.toString();
        }

        return this.full;
    }
}
