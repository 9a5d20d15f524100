/*
 * Parses a PGOResult element into the base fields, paging attributes, a sync date and a list of
 * PGOGet entries. The constructor's forTask flag is handed on to the new result and to every
 * PGOGet, so one parser serves both kinds of list. Paging values and the date are read as
 * attributes of PGOResult, not as child elements.
 */
package pl.ralririo.pgo.results;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.requests.GetTaskPGO;

public class PGOGetResult extends BaseResult implements Result, Serializable {

    public ArrayList<PGOGet> pgo_list;
    public Integer pages_count;
    public Integer total_records;
    private boolean forTask;
    public Date syncDate;

    public PGOGetResult(boolean forTask) {
        this.forTask = forTask;
    }


    @Override
    public PGOGetResult fromSoapBody(SoapObject soapBody) {
        SoapObject pgoRes = (SoapObject) soapBody.getPropertySafely("PGOResult", null);
        if (pgoRes == null) return null;
        // Copies the receiver's forTask, so a parser made for tasks also yields task-mode results.
        PGOGetResult result = new PGOGetResult(forTask);
        result.setBaseResult(pgoRes);
        // Absent attributes leave pages_count and total_records null; non-numeric text throws
        // NumberFormatException.
        String tmp = pgoRes.getAttributeSafelyAsString("pages_count");
        result.pages_count = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
        tmp = pgoRes.getAttributeSafelyAsString("total_records");
        result.total_records = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
        // A sync_date that GetTaskPGO.DATE_FORMAT_READ cannot parse only prints the
        // ParseException. syncDate stays null and the list is still read.
        try {
            tmp = pgoRes.getAttributeSafelyAsString("sync_date");
            result.syncDate = TextUtils.isEmpty(tmp) ? null : GetTaskPGO.DATE_FORMAT_READ.parse(tmp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SoapObject pgoList = (SoapObject) pgoRes.getPropertySafely("PGOList", null);
        if (pgoList != null) {
            result.pgo_list = new ArrayList<>();
            for (int i = 0; i < pgoList.getPropertyCount(); i++) {
                // Children are cast to SoapObject and null ones skipped; each PGOGet receives
                // forTask before setModel.
                SoapObject con = (SoapObject) pgoList.getProperty(i);
                if (con == null) continue;
                PGOGet pgoGet = new PGOGet(forTask).setModel(con);
                result.pgo_list.add(pgoGet);
            }
        }
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
