/*
 * Downloads the estates of one PGO through SoapManager and either stores them locally
 * (syncEstates) or returns them (getEstatesOnline). fromSoapBody fills estateList on the receiver,
 * reading for each estate its id attribute, name, address parts, identifier and number, and
 * clearing its deleted flag. syncEstates builds on that flag: it first marks every stored estate
 * of the PGO as deleted, then inserts the downloaded ones.
 */
package pl.ralririo.pgo.results;

import android.content.Context;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.database.Update;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.GetPGOEstatesRequest;
import pl.ralririo.pgo.soap.SoapManager;

public class GetPGOEstatesResult extends BaseResult implements Result {

    /**
     * Starts empty, so a reply that lists no estates gives an empty list, not null.
     */
    private List<Estate> estateList = new LinkedList<>();

    public GetPGOEstatesResult() {
    }

    /**
     * The database is left unchanged when pgo is null, uid is empty, or the reply is null. A
     * successful reply with no estates marks all of the PGO's estates deleted.
     */
    public static void syncEstates(Context context, String uid, PGO pgo) {

        if (pgo == null || TextUtils.isEmpty(uid)) return;

        GetPGOEstatesResult result =
                (GetPGOEstatesResult) new SoapManager(context)
                        .invokeSoapMethod(new GetPGOEstatesRequest(uid, pgo.getId()), null);

        if (result != null) {
            // Must run before the loop; flagging afterwards would also mark the estates just
            // inserted as deleted.
            Update.update(Estate.class)
                    .whereEqual("pgo", pgo)
                    .set("is_deleted", true)
                    .update();

            for (Estate estate : result.estateList) {
                // Links each estate to the PGO so the whereEqual("pgo", pgo) filter finds it on
                // the next sync.
                estate.setPgo(pgo);
                estate.insert();
            }
        }
    }


    /**
     * Sends the same request as syncEstates but leaves the database alone. Returns null for
     * missing input or a null reply, otherwise the parsed list, which may be empty.
     */
    public static List<Estate> getEstatesOnline(Context context, String uid, Long pgoId) {

        if (pgoId == null || TextUtils.isEmpty(uid)) return null;

        GetPGOEstatesResult result =
                (GetPGOEstatesResult) new SoapManager(context)
                        .invokeSoapMethod(new GetPGOEstatesRequest(uid, pgoId), null);

        if (result != null) {
            return result.estateList;
        }

        return null;
    }

    @Override
    public GetPGOEstatesResult fromSoapBody(SoapObject soapBody) {
        SoapObject estatesRes = (SoapObject) soapBody.getPropertySafely("PGOEstatesResult", null);
        if (estatesRes == null) return null;

        // A missing EstatesList gives null. A value that is present but not a SoapObject gives
        // this with no estates.
        Object est =  estatesRes.getPropertySafely("EstatesList");
        if (est == null) return null;
        if (est == null || !(est instanceof SoapObject)) return this;
        SoapObject estatesList = (SoapObject) est;
        for (int i = 0; i < estatesList.getPropertyCount(); i++) {
            Object con = estatesList.getProperty(i);
            if (con == null) continue;
            Estate estate = new Estate();
            try {
                // An estate whose id is absent, or fails to cast or parse, is skipped. For
                // example, id "abc" throws NumberFormatException, which is printed, and the loop
                // moves on.
                String tmp = (String) ((SoapObject) con).getAttributeSafelyAsString("id");
                if (TextUtils.isEmpty(tmp)) continue;
                estate.setId(Long.parseLong(tmp));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            SoapObject obj = (SoapObject) con;
            String name = obj.getPropertySafelyAsString("name", null);
            // "anyType{}" is the string ksoap2 gives for an empty element, so it is not taken as a
            // name.
            if (!StringUtils.isEmpty(name) && !name.equalsIgnoreCase("anyType{}")) {
                estate.setName(name);
            }
            SoapObject source = (SoapObject) obj.getPropertySafely("address", null);
            if (source != null) {
                // Copies each parsed Address part onto the estate's flat columns.
                Address address = new Address().setModel(source);
                estate.setStreet(address.street);
                estate.setHouse(address.house);
                estate.setCity(address.city);
                estate.setCommune(address.commune);
                estate.setCountry(address.country);
                estate.setDistinct(address.district);
                estate.setProvince(address.province);
                estate.setZip(address.zip);
                estate.setFull(address.full);
            }
            String value = obj.getPropertySafelyAsString("identifier", null);
            if (!StringUtils.isEmpty(value))
                estate.setIdentifier(value);

            // Unlike identifier, number is set even when null or empty.
            value = obj.getPropertySafelyAsString("number", null);
            estate.setNumber(value);

            estate.setDeleted(false);
            estateList.add(estate);
        }
        return this;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
