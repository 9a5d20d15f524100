/*
 * Holds one PGO record as received from the SOAP service, fills itself from a SoapObject in
 * setModel and turns into a database PGO through toPGO or saveAsPGO. When built with forTask set,
 * setModel also stores each entry of the nested LoadList as a Load row linked to this PGO and then
 * recounts loads and loads_with_code from the database. The address comparators and the text and
 * coordinate getters serve sorting, display and map placement.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.activities.StocktakingRoadsActivity;
import pl.ralririo.pgo.models.databasemodels.Info;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Parser;

public class PGOGet implements Model, Serializable, Locationable {
    public Long id;
    public Long tmp_id;
    public Address address;
    public GpsCoordinates location;
    public Long pgoType;
    public String last_inventory_date;
    public Integer loads;
    public Long clientId;
    public Integer loads_with_code;
    public Boolean is_modified;
    public String description;
    public String name;
    public Long task_id;
    /**
     * Sorts by address, placing entries without an address after those that have one; two
     * addressed entries are ordered by Address.comparator.
     */
    public static Comparator<PGOGet> addressComparator = (p1, p2) -> {
        if (p1.address == null)
            return 1;
        if (p2.address == null)
            return -1;
        return Address.comparator.compare(p1.address, p2.address);
    };
    /**
     * Reverse of addressComparator: the address order is negated and entries without an address
     * come first.
     */
    public static Comparator<PGOGet> addressComparatorRev = (p1, p2) -> {
        if (p1.address == null)
            return -1;
        if (p2.address == null)
            return 1;
        return Address.comparator.compare(p1.address, p2.address) * -1;
    };
    private String pgoIdentifier;
    private String clientIdentifier;
    public Misc misc;
    /**
     * Set only through the constructor; decides whether setModel also reads and stores the
     * LoadList.
     */
    public boolean forTask;

    public PGOGet(boolean forTask) {
        this.forTask = forTask;
    }

    /**
     * Copies the fields into a new database PGO without saving it. Coordinates and address parts
     * are copied only when those objects exist, and the two identifiers only when non-empty,
     * otherwise the PGO keeps its own defaults.
     */
    public PGO toPGO() {
        PGO pgo = new PGO();
        pgo.setId(id);
        pgo.setTmp_id(tmp_id);
        pgo.setName(name);
        if (location != null) {
            pgo.setLongitude(location.lon);
            pgo.setLatitude(location.lat);
        }
        if (address != null) {
            pgo.setCity(address.city);
            pgo.setCommune(address.commune);
            pgo.setCountry(address.country);
            pgo.setDistrict(address.district);
            pgo.setHouse(address.house);
            pgo.setStreet(address.street);
            pgo.setProvince(address.province);
            pgo.setZip(address.zip);
            pgo.setFull(address.full);
        }
        pgo.setLoads(loads);
        pgo.setLoadsWithCode(loads_with_code);

        // Parser.toDate turns the server's date text into the stored inventory date.
        pgo.setInventoryDate(Parser.toDate(last_inventory_date));

        pgo.setDescription(description);
        pgo.setTask_id(task_id);
        if (!StringUtils.isEmpty(pgoIdentifier)) {
            pgo.setPgoIdentifier(pgoIdentifier);
        }
        if (!StringUtils.isEmpty(clientIdentifier)) {
            pgo.setClientIdentifier(clientIdentifier);
        }

        return pgo;
    }


    /**
     * Saves the PGO and its link to the given task, plus an Info row when either identifier is
     * present. Because of &&, the task link is not inserted when the PGO insert returns false; the
     * result is true only when both inserts succeed.
     */
    public boolean saveAsPGO(Task task) {
        PGO pgo = toPGO();
        PGOTask pgo_task = new PGOTask(task, pgo);

        if (!StringUtils.isEmpty(pgo.getPgoIdentifier()) || !StringUtils.isEmpty(pgo.getClientIdentifier())) {
            Info info = new Info();
            info.setId(pgo.getId());
            if (!StringUtils.isEmpty(pgo.getPgoIdentifier())) {
                info.setPgoIdentifier(pgo.getPgoIdentifier());
            }
            if (!StringUtils.isEmpty(pgo.getClientIdentifier())) {
                info.setClientIdentifier(pgo.getClientIdentifier());
            }
            // The Info row is inserted before the PGO, and its result does not affect the return
            // value.
            info.insert();
        }

        return pgo.insert() && pgo_task.insert();
    }

    @Override
    public SoapObject getModel(String nameSpace, String name, Boolean allowEmpty) {
        return null;
    }

    /**
     * Reads id and tmp_id as attributes and all other values as primitive properties or nested
     * objects; an empty value becomes null. Non-numeric text in a numeric field throws
     * NumberFormatException. address, location and pgoType are assigned only when present, so a
     * reused instance keeps their earlier values.
     */
    @Override
    public PGOGet setModel(SoapObject object) {

        Object idObject = object.getAttributeSafelyAsString("id");
        if (TextUtils.isEmpty((String) idObject)) {
            id = null;
        } else {
            id = Long.parseLong((String) idObject);
        }

        Object tmpIdObject = object.getAttributeSafelyAsString("tmp_id");
        if (TextUtils.isEmpty((String) tmpIdObject)) {
            tmp_id = null;
        } else {
            tmp_id = Long.parseLong((String) tmpIdObject);
        }

        Object addressObject = object.getPropertySafely("address", null);
        if (addressObject != null) {
            address = new Address().setModel((SoapObject) addressObject);
        }

        String val = object.getPrimitivePropertySafelyAsString("pgo_identifier");
        pgoIdentifier = TextUtils.isEmpty(val) ? null : val;

        val = object.getPrimitivePropertySafelyAsString("client_identifier");
        clientIdentifier = TextUtils.isEmpty(val) ? null : val;

        Object locationObject = object.getPropertySafely("location", null);
        if (locationObject != null) {
            location = new GpsCoordinates().setModel((SoapObject) locationObject);
        }

        Object typeIdObject = object.getPrimitivePropertySafelyAsString("building_type_id");
        if (!TextUtils.isEmpty((String) typeIdObject)) {
            pgoType = Long.parseLong((String) typeIdObject);
        }

        Object lastInventoryDateObject = object.getPrimitivePropertySafelyAsString("last_inventory_date");
        last_inventory_date = TextUtils.isEmpty((String) lastInventoryDateObject) ? null : (String) lastInventoryDateObject;

        Object loadsObject = object.getPrimitivePropertySafelyAsString("loads");
        loads = TextUtils.isEmpty((String) loadsObject) ? null : Integer.parseInt((String) loadsObject);

        Object clientIdObject = object.getPrimitivePropertySafelyAsString("client_id");
        clientId = TextUtils.isEmpty((String) clientIdObject) ? null : Long.parseLong((String) clientIdObject);
        Object loadsWithCodeObject = object.getPrimitivePropertySafelyAsString("loads_with_code");
        loads_with_code = TextUtils.isEmpty((String) loadsWithCodeObject) ? null : Integer.parseInt((String) loadsWithCodeObject);

        Object isModifiedObject = object.getPrimitivePropertySafelyAsString("is_modified");
        // A missing flag becomes false, and any text other than true, in any letter case, also
        // yields false.
        is_modified = TextUtils.isEmpty((String) isModifiedObject) ? false : Boolean.parseBoolean((String) isModifiedObject);

        val = object.getPrimitivePropertySafelyAsString("description");
        description = TextUtils.isEmpty(val) ? null : val;

        val = object.getPrimitivePropertySafelyAsString("name");
        name = TextUtils.isEmpty(val) ? null : val;

        // task_id is not read from the SOAP object, so the caller must set it before setModel for
        // the loads to carry it.
        if (forTask) {
            Object loadListObject = object.getPropertySafely("LoadList");
            if (loadListObject != null && loadListObject instanceof SoapObject) {
                SoapObject loadList = (SoapObject) loadListObject;
                // Built after all scalar fields are parsed, so each load gets this PGO's address,
                // id, name and coordinates.
                PGO pgo = toPGO();

                for (int nr = 0; nr < loadList.getPropertyCount(); nr++) {
                    LoadGet load = new LoadGet().setModel((SoapObject) loadList.getProperty(nr));
                    load.task_id = this.task_id;
                    Load db_load = load.toLoad(pgo);
                    db_load.setAddress(pgo.getAddress());
                    db_load.setPgoId(pgo.getId());
                    db_load.setPgo(pgo);
                    db_load.setPgoName(pgo.getName());
                    db_load.setFreqName(db_load.getFreqName());
                    // A zero latitude or longitude counts as no position, and the load then keeps
                    // the coordinates it got from toLoad.
                    if (pgo.getLatitude() != 0.0 && pgo.getLongitude() != 0.0) {
                        db_load.setLongitude(pgo.getLongitude());
                        db_load.setLatitude(pgo.getLatitude());
                    }
                    // A positive task id held by StocktakingRoadsActivity overrides the task id
                    // set on the load above.
                    if (StocktakingRoadsActivity.TASK_ID > 0) {
                        db_load.setTask_id(StocktakingRoadsActivity.TASK_ID);
                    }

                    if (db_load != null) {
                        db_load.insert();
                    }
                }
                // The counts cover every Load row stored for this PGO, not only the ones just
                // inserted, and replace the loads and loads_with_code values read from the server.
                // Example: 3 stored rows, 2 of them with a code, give loads 3 and loads_with_code
                // 2.
                Select select = Select.select(Load.class).whereEqual("pgo_id", pgo);
                SmartCursor cursor = select.findCursor();
                int count = cursor.getCount();
                loads = count;
                cursor.close();
                Select select_loadsWithCode = Select.select(Load.class).whereEqual("pgo_id", pgo)
                        .where("code IS NOT NULL");
                SmartCursor cursor_code = select_loadsWithCode.findCursor();
                int count_loadswithcode = cursor_code.getCount();
                loads_with_code = count_loadswithcode;
                cursor_code.close();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Joins the full address and, when keyToString is true, the name, as in "Main St 1, Container
     * A"; with neither present it falls back to Object.toString.
     */
    public String toString(boolean keyToString) {
        String str = null;
        if (address != null && !TextUtils.isEmpty(address.full)) {
            str = address.full;
        }
        if (keyToString) {
            if (!TextUtils.isEmpty(name)) {
                if (str != null)
                    str += ", " + name;
                else
                    str = name;
            }
        }

        if (str != null)
            return str;

        return super.toString();
    }

    /**
     * Same parts as toString but with the name first and the address always included, as in
     * "Container A, Main St 1".
     */
    public String description() {
        String str = null;
        if (!TextUtils.isEmpty(name)) {
            str = name;
        }
        if (address != null && !TextUtils.isEmpty(address.full)) {
            if (str != null)
                str += ", " + address.full;
            else
                str = address.full;
        }
        if (str != null)
            return str;

        return super.toString();
    }

    /**
     * Both coordinate getters return 0 when the location or that coordinate is missing, so callers
     * see 0 as no position.
     */
    @Override
    public double getLongitude() {
        if (location != null && location.lon != null)
            return location.lon.doubleValue();
        return 0;
    }

    @Override
    public double getLatitude() {
        if (location != null && location.lat != null)
            return location.lat.doubleValue();
        return 0;
    }

}
