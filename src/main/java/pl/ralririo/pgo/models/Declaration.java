/*
 * Reads one declaration from a SOAP reply. Numeric ids come from attributes or properties and are
 * parsed to Long, text fields and both dates stay as strings, and a nested address element becomes
 * an Address. Empty or missing values become null, while a non-numeric value in a numeric field
 * makes Long.parseLong throw NumberFormatException.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

public class Declaration implements Model {
    public Long declarationID;
    public Address address;
    public Long containerTypeID;
    public Long wasteID;
    public Long cycleID;
    public Long amount;
    public String identifier;
    public String dateFrom;
    public String dateTo;
    public Long freqID;

    @Override
    public SoapObject getModel(String nameSpace, String methodName, Boolean isOut) {
        return null;
    }

    @Override
    public Declaration setModel(SoapObject soapObject) {
        String idStr = soapObject.getAttributeSafelyAsString("id");
        declarationID = TextUtils.isEmpty(idStr) ? null : Long.parseLong(idStr);

        // getPropertySafely returns the given default of null when there is no address child, and
        // address then keeps its earlier value.
        SoapObject sAddress = (SoapObject) soapObject.getPropertySafely("address", null);
        if(sAddress != null){
            address = new Address().setModel(sAddress);
        }

        // id, container_type_id, waste_id and cycle_id are read as attributes; the remaining
        // fields are child properties.
        String ctype_STR = soapObject.getAttributeSafelyAsString("container_type_id");
        containerTypeID = TextUtils.isEmpty(ctype_STR) ? null : Long.parseLong(ctype_STR);

        String waste_STR = soapObject.getAttributeSafelyAsString("waste_id");
        wasteID = TextUtils.isEmpty(waste_STR) ? null : Long.parseLong(waste_STR);

        String cycle_STR = soapObject.getAttributeSafelyAsString("cycle_id");
        cycleID = TextUtils.isEmpty(cycle_STR) ? null : Long.parseLong(cycle_STR);

        String amount_STR = soapObject.getPrimitivePropertySafelyAsString("amount");
        amount = TextUtils.isEmpty(amount_STR) ? null : Long.parseLong(amount_STR);

        String ident_STR = soapObject.getPrimitivePropertySafelyAsString("identifier");
        identifier = TextUtils.isEmpty(ident_STR) ? null : ident_STR;

        // Dates are kept as the raw strings from the reply, with no parsing.
        String dateFrom_STR = soapObject.getPrimitivePropertySafelyAsString("date_from");
        dateFrom = TextUtils.isEmpty(dateFrom_STR) ? null : dateFrom_STR;

        String dateTo_STR = soapObject.getPrimitivePropertySafelyAsString("date_to");
        dateTo = TextUtils.isEmpty(dateTo_STR) ? null : dateTo_STR;

        String freqId_STR = soapObject.getPrimitivePropertySafelyAsString("freq_id");
        freqID = TextUtils.isEmpty(freqId_STR) ? null : Long.parseLong(freqId_STR);

        return this;
    }
}
