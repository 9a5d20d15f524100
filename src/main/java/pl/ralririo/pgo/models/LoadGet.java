/*
 * Parses a load record from a SOAP reply into public fields and converts it into a
 * databasemodels.Load row tied to a PGO. setModel must run first, because toLoad only copies what
 * setModel filled. toLoad also reads the static StocktakingRoadsActivity.TASK_ID, so that value
 * must be set before conversion for the task id to be carried over. Empty or missing values become
 * null, and a non-numeric value in a numeric field makes parseLong or parseInt throw
 * NumberFormatException.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.activities.StocktakingRoadsActivity;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.utils.Parser;

public class LoadGet implements Model, Serializable {

    public Long id;
    public Long tmp_id;
    public Long container_type_id;
    public Long waste_id;
    public String code;
    public String rfid_1;
    public String rfid_2;
    public String note;
    public String last_inventory_date;
    public String last_load_date;
    public String containerNumber;
    public long pgoId;
    public GpsCoordinates location;
    public Misc misc;
    /**
     * frequencyType holds the cycle_id value, not freq_id; toLoad passes it to setFrequency, while
     * freq_id goes to setFreq_id.
     */
    public Long frequencyType;
    public Long comm_id;
    public boolean isCheck;
    public Integer action_type;
    public String freq_name;
    public Long freq_id;
    public Long task_id;



    public boolean isUpdate = false;
    public boolean remove = false;

    @Override
    public SoapObject getModel(String nameSpace, String methodName, Boolean isOut) {
        return null;
    }

    @Override
    public LoadGet setModel(SoapObject soapObject) {

        String containerTypeId = soapObject.getPrimitivePropertySafelyAsString("container_type_id");
        container_type_id = TextUtils.isEmpty(containerTypeId) ? null : Long.parseLong(containerTypeId);

        String wasteId = soapObject.getPrimitivePropertySafelyAsString("waste_id");
        waste_id = TextUtils.isEmpty(wasteId) ? null : Long.parseLong(wasteId);

        // When the location child is present, GpsCoordinates parses it; otherwise location keeps
        // its previous value.
        SoapObject sGpsCoordinates = (SoapObject) soapObject.getPropertySafely("location", null);
        if (sGpsCoordinates != null) {
            location = new GpsCoordinates().setModel(sGpsCoordinates);
        }

        String code_str = soapObject.getPrimitivePropertySafelyAsString("code");
        code = TextUtils.isEmpty(code_str) ? null : code_str;

        String rfid_str = soapObject.getPrimitivePropertySafelyAsString("rfid_1");
        rfid_1 = TextUtils.isEmpty(rfid_str) ? null : rfid_str;

        rfid_str = soapObject.getPrimitivePropertySafelyAsString("rfid_2");
        rfid_2 = TextUtils.isEmpty(rfid_str) ? null : rfid_str;

        String inventory_date_str = soapObject.getPrimitivePropertySafelyAsString("last_inventory_date");
        last_inventory_date = TextUtils.isEmpty(inventory_date_str) ? null : inventory_date_str;

        // id, comm_id and tmp_id come from attributes; the other fields are child properties.
        String idStr = soapObject.getAttributeSafelyAsString("id");
        id = TextUtils.isEmpty(idStr) ? null : Long.parseLong(idStr);

        String commId = soapObject.getAttributeSafelyAsString("comm_id");
        comm_id = TextUtils.isEmpty(commId) ? null : Long.parseLong(commId);

        String actionType_str = soapObject.getPrimitivePropertySafelyAsString("action_type");
        action_type = TextUtils.isEmpty(actionType_str) ? null : Integer.parseInt(actionType_str);

        // Unlike the other fields, frequencyType is assigned only when cycle_id is present, so a
        // reused object keeps its old value when a later reply lacks cycle_id.
        String frequencyTypeStr = soapObject.getPrimitivePropertySafelyAsString("cycle_id");
        if (!TextUtils.isEmpty(frequencyTypeStr)) {
            frequencyType = Long.parseLong(frequencyTypeStr);
        }

        String tmpIdStr = soapObject.getAttributeSafelyAsString("tmp_id");
        tmp_id = TextUtils.isEmpty(tmpIdStr) ? null : Long.parseLong(tmpIdStr);

        String last_load_date_str = soapObject.getPrimitivePropertySafelyAsString("last_load_date");
        last_load_date = TextUtils.isEmpty(last_load_date_str) ? null : last_load_date_str;

        String notes_str = soapObject.getPrimitivePropertySafelyAsString("note");
        note = TextUtils.isEmpty(notes_str) ? null : notes_str;

        final String freqId = soapObject.getPrimitivePropertySafelyAsString("freq_id");
        freq_id = TextUtils.isEmpty(freqId) ? null : Long.parseLong(freqId);

        final String freqName = soapObject.getPrimitivePropertySafelyAsString("freq_name");
        freq_name = TextUtils.isEmpty(freqName) ? null : freqName;

        final String containerNumber = soapObject.getPrimitivePropertySafelyAsString("container_number");
        this.containerNumber = TextUtils.isEmpty(containerNumber) ? null : containerNumber;

        return this;
    }

    /**
     * Copies the parsed fields into a new database Load linked to the given PGO, or returns null
     * when id is missing.
     */
    public pl.ralririo.pgo.models.databasemodels.Load toLoad(PGO pgo) {

        pl.ralririo.pgo.models.databasemodels.Load load = new pl.ralririo.pgo.models.databasemodels.Load();
        // The check comes after the Load is created, so a record without an id allocates an object
        // that is then discarded.
        if(id == null){
            return null;
        }
        load.setId(id);
        load.setInventoryDate(Parser.toDate(last_inventory_date));
        load.setCode(code);
        load.setContainerType(container_type_id);
        // Without a location the coordinate setters are not called, so the Load keeps whatever
        // coordinates it already had.
        if (location != null) {
            load.setLatitude(location.lat);
            load.setLongitude(location.lon);
        }
        load.setPgo(pgo);
        load.setRfid_1(rfid_1);
        load.setRfid_2(rfid_2);
        load.setTmpId(tmp_id);
        load.setFrequency(frequencyType);
        load.setWaste(waste_id);
        load.setLastLoadDate(last_load_date);
        load.setNote(note);
        // comm_id, freq_id and freq_name are set only when non-null, so otherwise the Load keeps
        // whatever values it had for them.
        if (comm_id != null) {
            load.setCommId(comm_id);
        }
        load.setActionType(action_type);
        if (freq_id != null) {
            load.setFreq_id(freq_id);
        }
        // The task id is global state taken from the activity and is applied only when positive,
        // for example 7 but not 0.
        if(StocktakingRoadsActivity.TASK_ID > 0) {
            load.setTask_id(StocktakingRoadsActivity.TASK_ID);
        }
        if(freq_name != null) {
            load.setFreqName(freq_name);
        }
        load.setContainerNumber(containerNumber);
        return load;
    }
}
