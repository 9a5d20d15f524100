/*
 * SmartModel entity stored in the "Load" table: each @Column field maps to the column named by its
 * C_ constant, and the primary key is on commId. Being Serializable, a Load can travel in intent
 * extras, and AddNoteActivity accepts one under "load_options_dialog_load_get". Most members are
 * plain accessors. getPgoId and the address methods translate between the stored columns and what
 * callers use. updateRfid changes both tags and writes the row in one call.
 */
package pl.ralririo.pgo.models.databasemodels;

import android.app.Activity;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.io.Serializable;
import java.util.Date;

import pl.ralririo.pgo.models.Address;

/**
 * A load (container) of a task. The key is its commission comm_id, so one container can be in
 * several tasks; a load added here without a commission gets the row number SQLite gives it.
 */
@TableName(Load.TABLE_NAME)
public class Load extends SmartModel implements Serializable {

    static final String TABLE_NAME = "Load";
    /**
     * The column names are public so that queries elsewhere can use the same names as this
     * mapping.
     */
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
    public static final String C_FREQ_ID = "freq_id";
    public static final String C_FREQ_NAME = "freq_name";
    public static final String C_COMM_ID = "comm_id";
    public static final String C_ACTION_TYPE = "action_type";
    public static final String C_LAST_LOAD_DATE = "last_load_date";
    public static final String C_TASK_ID = "task_id";
    public static final String C_CONTAINER_NUMBER = "container_number";
    public static final String C_PGO_NAME = "pgo_name";
    /**
     * Holds only the full address text; see getAddress and setAddress.
     */
    public static final String C_FULL = "a_full";
    public static final String C_LOAD_STATE = "load_state";
    public static final String C_IS_EDIT = "is_edit";

    /**
     * The primary key field of the row for SmartModel.
     */
    @Column(primaryKey = true, value = C_COMM_ID)
    private Long commId;
    /**
     * A separate column from the key; AddNoteActivity sends it as the note's load_id.
     */
    @Column(C_ID)
    private Long id;
    /**
     * The referenced PGO, mapped to the pgo_id column.
     */
    @Column(C_PGO)
    private PGO pgo;
    /**
     * AddNoteActivity passes this on only when it is positive.
     */
    @Column(C_TMP_ID)
    private Long tmpId;
    @Column(C_INVENTORY_DATE)
    private Date inventoryDate;
    @Column(C_CONTAINER_TYPE)
    private Long containerType;
    @Column(C_WASTE)
    private Long waste;
    @Column(C_CODE)
    private String code;
    /**
     * Primitive, so it reads 0.0 when it was never set, and so does latitude.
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
    @Column(C_FREQUENCY)
    private Long frequency;
    @Column(C_FREQ_ID)
    private Long freq_id;
    @Column(C_FREQ_NAME)
    private String freqName;
    /**
     * Boxed, so it can be null, unlike loadState and edit.
     */
    @Column(C_ACTION_TYPE)
    private Integer actionType;
    @Column(C_LAST_LOAD_DATE)
    private String lastLoadDate;
    @Column(C_TASK_ID)
    private Long task_id;
    @Column(C_CONTAINER_NUMBER)
    private String containerNumber;
    @Column(C_PGO_NAME)
    private String pgoName;
    @Column(C_FULL)
    private String full;
    /**
     * 1 = added or edited here.
     */
    @Column(C_LOAD_STATE)
    private int loadState;
    @Column(C_IS_EDIT)
    private boolean edit;

    /**
     * Id of the PGO given by setPgoId; without one, the id of the referenced PGO.
     */
    private Long pgoId;

    /**
     * Stores the new tags of this load, then runs onDone on the activity's thread.
     */
    public void updateRfid(Activity activity, String rfid1, String rfid2, boolean quickRead, Runnable onDone) {
        // Sets both tags and then calls insert(), so the row is written with the new tags before
        // onDone is queued.
        this.rfid_1 = rfid1;
        this.rfid_2 = rfid2;
        insert();
        // runOnUiThread runs onDone at once when called on the UI thread, and otherwise posts it
        // there.
        activity.runOnUiThread(onDone);
    }

    public Long getCommId() {
        return commId;
    }

    public void setCommId(Long commId) {
        this.commId = commId;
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

    public Long getPgoId() {
        // An explicit pgoId wins: setPgoId(3) gives 3 whatever pgo is. Without one, a PGO with id
        // 8 gives 8, and no PGO gives null.
        return pgoId != null || pgo == null ? pgoId : pgo.getId();
    }

    public void setPgoId(Long pgoId) {
        this.pgoId = pgoId;
    }

    public void setPgoName(String pgoName) {
        this.pgoName = pgoName;
    }

    public Long getTmpId() {
        return tmpId;
    }

    public void setTmpId(Long tmpId) {
        this.tmpId = tmpId;
    }

    public void setInventoryDate(Date inventoryDate) {
        this.inventoryDate = inventoryDate;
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

    public void setNote(String note) {
        this.note = note;
    }

    public Long getFrequency() {
        return frequency;
    }

    public void setFrequency(Long frequency) {
        this.frequency = frequency;
    }

    public Long getFreq_id() {
        return freq_id;
    }

    public void setFreq_id(Long freq_id) {
        this.freq_id = freq_id;
    }

    public String getFreqName() {
        return freqName;
    }

    public void setFreqName(String freqName) {
        this.freqName = freqName;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getLastLoadDate() {
        return lastLoadDate;
    }

    public void setLastLoadDate(String lastLoadDate) {
        this.lastLoadDate = lastLoadDate;
    }

    public Long getTask_id() {
        return task_id;
    }

    public void setTask_id(Long task_id) {
        this.task_id = task_id;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    /**
     * Only the full address is kept for a load.
     */
    public Address getAddress() {
        // Builds a new Address on each call with only full set, so changes to it are not written
        // back to this load.
        Address address = new Address();
        address.full = full;
        return address;
    }

    public void setAddress(Address address) {
        // A null address clears the stored text.
        this.full = address != null ? address.full : null;
    }

    public String getFull() {
        return full;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
