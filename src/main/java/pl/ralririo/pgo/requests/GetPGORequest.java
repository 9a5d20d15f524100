/*
 * Carries a paged, filtered query for PGO records, made of a page number, a page size and a
 * PGOFilter, tied to a session uid. getSoapBody adds each field only when it holds a usable value,
 * and the filter contributes its own nested element through getModel. fromString and toString
 * convert the fields to and from Gson JSON.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.PGOFilter;
import pl.ralririo.pgo.soap.CustomSoapObject;

public class GetPGORequest implements Request, Serializable {

    public String uid;
    public Integer page_number;
    public Integer records_per_page;
    public PGOFilter pgo_filter;

    public GetPGORequest(final String uid, final Integer page_number, final Integer records_per_page, final PGOFilter pgoFilter) {
        this.uid = uid;
        this.page_number = page_number;
        this.records_per_page = records_per_page;
        this.pgo_filter = pgoFilter;
    }

    public GetPGORequest() {}

    /**
     * A null string returns null without calling Gson, while malformed JSON surfaces as the
     * exception Gson throws.
     */
    public static GetPGORequest fromString(final String str) {
        if (str == null) return null;
        return new Gson().fromJson(str, GetPGORequest.class);
    }

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "GetPGO");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        // Paging values at or below zero are omitted, so page_number 0 with records_per_page 20
        // sends only the records_per_page element.
        if (page_number != null && page_number > 0) {
            CustomSoapObject pageNumberSoapObject = new CustomSoapObject("page_number");
            pageNumberSoapObject.setPropertyValue(this.page_number.toString());
            body.addSoapObject(pageNumberSoapObject);
        }
        if (records_per_page != null && records_per_page > 0) {
            CustomSoapObject recordsPerPageSoapObject = new CustomSoapObject("records_per_page");
            recordsPerPageSoapObject.setPropertyValue(this.records_per_page.toString());
            body.addSoapObject(recordsPerPageSoapObject);
        }
        if (pgo_filter != null) {
            // The filter is added as an element named pgo_filter with an empty namespace, and the
            // final flag is handed through unchanged to PGOFilter.getModel.
            body.addSoapObject(pgo_filter.getModel("", "pgo_filter", true));
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetPGORequest";
    }

    @Override
    public String getSoapEnvelope() {
        return null;
    }

    @Override
    public String getSoapAction() {
        return null;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
