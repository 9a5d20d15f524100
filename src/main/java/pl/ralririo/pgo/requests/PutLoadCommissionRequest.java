/*
 * Submits one commission load, a LoadPut, for a user session. getSoapBody wraps the load as a
 * nested Load element through LoadPut.getModel. getSoapEnvelope writes the envelope by hand,
 * emitting each load field only when it carries a meaningful value, and getSoapAction gives the
 * PutLoadCommission action. getSoapEnvelope requires a non-null load because it reads the load's
 * fields directly, while getSoapBody just skips a null load.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.soap.CustomSoapObject;
import pl.ralririo.pgo.soap.MTOMHelper;

public class PutLoadCommissionRequest implements Request, Serializable {

    public String uid;
    public LoadPut load;

    public PutLoadCommissionRequest(final String uid, final LoadPut load) {
        this.uid = uid;
        this.load = load;
    }

    public PutLoadCommissionRequest() {}

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "PutLoadCommission");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        if (load != null) {
            // The element is named Load with an empty namespace, and the flag true goes through to
            // LoadPut.getModel, where the batch request passes false.
            body.addSoapObject(load.getModel("", "Load", true));
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/PutLoadCommission";
    }

    @Override
    public String getSoapAction() {
        return "PutLoadCommission";
    }

    @Override
    public String getSoapEnvelope() {
        StringBuilder body = new StringBuilder();
        body.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header/><v:Body>");
        body.append("<PutLoadCommission xmlns=\"http://inventory.ws.com/\" id=\"o0\" c:root=\"1\">");

        body.append(MTOMHelper.simpleProperty(true, "uid", uid));
        // uid is written before Load is opened, so it sits beside Load inside PutLoadCommission.
        body.append(MTOMHelper.openNode(true, "Load"));

        // A new commission load has no id yet; the server answers with the load_id it gave it.
        if (load.id != null && load.id > 0)
            body.append(MTOMHelper.simpleProperty("id", load.id.toString()));
        // Numeric ids follow one rule: a null or non-positive value means unset and the element is
        // left out, so a pgo_tmp_id of 0 writes nothing.
        if (load.pgo_id != null && load.pgo_id > 0)
            body.append(MTOMHelper.simpleProperty("pgo_id", load.pgo_id.toString()));
        if (load.pgo_tmp_id != null && load.pgo_tmp_id > 0)
            body.append(MTOMHelper.simpleProperty("pgo_tmp_id", load.pgo_tmp_id.toString()));
        if (load.comm_id != null && load.comm_id > 0)
            body.append(MTOMHelper.simpleProperty("comm_id", load.comm_id.toString()));
        if (load.container_type_id != null && load.container_type_id > 0)
            body.append(MTOMHelper.simpleProperty("container_type_id", load.container_type_id.toString()));
        if (load.waste_id != null && load.waste_id > 0)
            body.append(MTOMHelper.simpleProperty("waste_id", load.waste_id.toString()));
        // frequency_id is written under the element name cycle_id, while freq_id keeps its own
        // name, so here the wire names differ from the field names.
        if (load.frequency_id != null && load.frequency_id > 0)
            body.append(MTOMHelper.simpleProperty("cycle_id", load.frequency_id.toString()));
        if (load.freq_id != null && load.freq_id > 0)
            body.append(MTOMHelper.simpleProperty("freq_id", load.freq_id.toString()));
        // Location goes out as lat and lon attributes only when both are non-null and neither is
        // exactly 0, so a lat of 0 with any lon writes no location element.
        if (load.location != null && load.location.lat != null && load.location.lon != null && load.location.lat.doubleValue() != 0 && load.location.lon.doubleValue() != 0)
            body.append(MTOMHelper.simpleProperty("location", null, new String[]{"lat", "lon"}, new String[]{load.location.lat.toString(), load.location.lon.toString()}));
        // remove is written whenever it is non-null, with no check of its value.
        if (load.remove != null)
            body.append(MTOMHelper.simpleProperty("remove", load.remove.toString()));
        // Text fields are skipped when null or empty. Element order follows these statements, so
        // rfid_2 is written before rfid_1.
        if (!TextUtils.isEmpty(load.inventory_date))
            body.append(MTOMHelper.simpleProperty("inventory_date", load.inventory_date.toString()));
        if (!TextUtils.isEmpty(load.rfid_2))
            body.append(MTOMHelper.simpleProperty("rfid_2", load.rfid_2.toString()));
        if (!TextUtils.isEmpty(load.rfid_1))
            body.append(MTOMHelper.simpleProperty("rfid_1", load.rfid_1.toString()));
        if (!TextUtils.isEmpty(load.code))
            body.append(MTOMHelper.simpleProperty("code", load.code.toString()));
        if (load.task_id != null && load.task_id > 0)
            body.append(MTOMHelper.simpleProperty("task_id", load.task_id.toString()));

        // Load is closed before PutLoadCommission, the reverse of the order in which the two were
        // opened.
        body.append(MTOMHelper.closeNode("Load"));

        body.append(MTOMHelper.closeNode("PutLoadCommission"));

        body.append("</v:Body></v:Envelope>");

        return body.toString();
    }
}
