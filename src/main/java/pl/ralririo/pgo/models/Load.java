/*
 * Describes one row of the Load table for the smartkit database layer, where each @Column field
 * maps to the column named by its matching constant. The class is a plain bean with a getter and
 * setter for each field and no logic of its own. isCheck has no annotation, so it lives only in
 * memory and is not mapped to a column.
 */
package pl.ralririo.pgo.models;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;

import java.util.Date;

import pl.ralririo.pgo.models.databasemodels.PGO;

public class Load {

    /**
     * TABLE_NAME is package-private, so only classes in this package can read it.
     */
    static final String TABLE_NAME = "Load";
    public static final String C_ID = "id";
    public static final String C_PGO = "pgo_id";
    public static final String C_TMP_ID = "tmp_id";
    public static final String C_INVENTORY_DATE = "inventory_date";
    public static final String C_CONTAINER_TYPE = "containter_type_id";
    public static final String C_WASTE = "waste_id";
    public static final String C_CODE = "code";
    public static final String C_LONGITUDE = "longitude";
    public static final String C_LATITUDE = "latitude";
    public static final String C_RFID_1 = "rfid_1";
    public static final String C_RFID_2 = "rfid_2";
    public static final String C_NOTE = "note";
    public static final String C_FREQUENCY = "frequency_id";
    public static final String C_COMM_ID = "comm_id";
    public static final String C_ACTION_TYPE = "action_type";
    public static final String C_LAST_LOAD_DATE = "last_load_date";

    @Column(C_ID)
    private Long id;
    /**
     * The PGO object is mapped through the pgo_id column.
     */
    @Column(C_PGO)
    private PGO pgo;
    @Column(C_INVENTORY_DATE)
    private Date inventoryDate;
    @Column(C_TMP_ID)
    private Long tmpId;
    @Column(C_CONTAINER_TYPE)
    private Long containerType;
    @Column(C_WASTE)
    private Long waste;
    @Column(C_CODE)
    private String code;
    /**
     * The coordinates are primitive doubles, so an unset position reads as 0.0 rather than null.
     */
    @Column(C_LONGITUDE)
    private double longitude;
    @Column(C_LATITUDE)
    private double latitude;
    @Column(C_RFID_1)
    private String rfid_1;
    @Column(C_RFID_2)
    private String rfid_2;
    @Column(C_NOTE)
    private String note;
    /**
     * comm_id, not id, is marked as the primary key, so it is the column that identifies a row.
     */
    @Column(primaryKey = true, value = C_COMM_ID)
    private Long commId;
    @Column(C_FREQUENCY)
    private Long frequency;
    /**
     * The last load date is kept as a String, while the inventory date is a Date.
     */
    @Column(C_LAST_LOAD_DATE)
    private String lastLoadDate;
    /**
     * Integer rather than int, so an absent action type can stay null.
     */
    @Column(C_ACTION_TYPE)
    private Integer actionType;
    private boolean isCheck;

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PGO getPgo() {
        return pgo;
    }

    public void setPgo(PGO pgo) {
        this.pgo = pgo;
    }

    public Long getTmpId() {
        return tmpId;
    }

    public void setTmpId(Long tmpId) {
        this.tmpId = tmpId;
    }

    public Long getContainerType() {
        return containerType;
    }

    public void setContainerType(Long containerType) {
        this.containerType = containerType;
    }

    public Long getWaste() {
        return waste;
    }

    public void setWaste(Long waste) {
        this.waste = waste;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRfid_1() {
        return rfid_1;
    }

    public void setRfid_1(String rfid_1) {
        this.rfid_1 = rfid_1;
    }

    public String getRfid_2() {
        return rfid_2;
    }

    public void setRfid_2(String rfid_2) {
        this.rfid_2 = rfid_2;
    }

    public Date getInventoryDate() {
        return inventoryDate;
    }

    public void setInventoryDate(Date inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getFrequency() {
        return frequency;
    }

    public void setFrequency(Long frequency) {
        this.frequency = frequency;
    }

    public String getLastLoadDate() {
        return lastLoadDate;
    }

    public void setLastLoadDate(String lastLoadDate) {
        this.lastLoadDate = lastLoadDate;
    }

    public Long getCommId() {
        return commId;
    }

    public void setCommId(Long commId) {
        this.commId = commId;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }
}
