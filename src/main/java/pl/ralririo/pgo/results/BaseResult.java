/*
 * Holds the reply fields that every result shares: status, uid, result_info, comm_id and load_id.
 * They are filled either from a ksoap2 SoapObject or from the child nodes of a parsed DOM element.
 * Both fillers turn an empty or absent value into null, never into zero or "". Numbers go through
 * Integer.parseInt or Long.parseLong, which throw NumberFormatException on non-numeric text.
 * Subclasses call a filler on the result they create, then read their own fields.
 */
package pl.ralririo.pgo.results;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.NodeList;

/**
 * Base class for all SOAP result messages
 */

public class BaseResult {

    public Integer status;
    public String uid;
    public String result_info;
    public Long comm_id;//commission id
    public Long load_id;

    /**
     * Never fails on a missing status: "0" yields 0, while an absent status yields -1.
     */
    public int resultCode() {
        return status != null ? status : -1;
    }

    /**
     * uid and result_info take a second step only so that "" becomes null, matching the numeric
     * fields.
     */
    public void setBaseResult(SoapObject soapSource) {
        String tmpStatus = soapSource.getPrimitivePropertySafelyAsString("status");
        status = TextUtils.isEmpty(tmpStatus) ? null : Integer.parseInt(tmpStatus);
        uid = soapSource.getPrimitivePropertySafelyAsString("uid");
        uid = TextUtils.isEmpty(uid) ? null : uid;
        result_info = soapSource.getPrimitivePropertySafelyAsString("resultInfo");
        result_info = TextUtils.isEmpty(result_info) ? null : result_info;
        String tmp = soapSource.getPrimitivePropertySafelyAsString("comm_id");
        comm_id = TextUtils.isEmpty(tmp) ? null : Long.parseLong(tmp);
        tmp = soapSource.getPrimitivePropertySafelyAsString("load_id");
        load_id = TextUtils.isEmpty(tmp) ? null : Long.parseLong(tmp);
    }

    /**
     * Scans every sibling, so each numeric and string field present in the list is read.
     */
    public void setBaseResult(NodeList list) {
        // When a name appears twice, its last occurrence wins, because each match overwrites the
        // field. Whitespace text nodes match no name and are passed over.
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeName().equals("load_id")) {
                String tmp = list.item(i).getTextContent();

                load_id = TextUtils.isEmpty(tmp) ? null : Long.parseLong(tmp);
            }
            if (list.item(i).getNodeName().equals("comm_id")) {
                String tmp = list.item(i).getTextContent();
                comm_id = TextUtils.isEmpty(tmp) ? null : Long.parseLong(tmp);
            }
            if (list.item(i).getNodeName().equals("status")) {
                String tmp = list.item(i).getTextContent();
                status = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
            }
            if (list.item(i).getNodeName().equals("resultInfo")) {
                String tmp = list.item(i).getTextContent();
                result_info = TextUtils.isEmpty(tmp) ? null : tmp;
            }
            if (list.item(i).getNodeName().equals("uid")) {
                String tmp = list.item(i).getTextContent();
                uid = TextUtils.isEmpty(tmp) ? null : tmp;
            }
        }
    }
}
