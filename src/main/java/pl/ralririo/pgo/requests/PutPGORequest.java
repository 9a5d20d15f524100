/*
 * Sends a batch of PGO records for one session, in the same shape as the load batch. getSoapBody
 * puts uid first, then a PGOList element holding one PGO child for each non-null PGOPut entry,
 * each built by PGOPut.getModel with the flag false. Envelope and action are null.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.soap.CustomSoapObject;

public class PutPGORequest implements Request {

    public String firm;
    public String login;

    public String uid;
    public ArrayList<PGOPut> pgo_list;

    public PutPGORequest(final String uid, final ArrayList<PGOPut> pgo_list) {
        this.uid = uid;
        this.pgo_list = pgo_list;
    }

    public PutPGORequest() {
    }

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "PutPGO");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        // A null pgo_list omits PGOList, and an empty one sends PGOList with no children. Null
        // entries are passed over without stopping the loop.
        if (pgo_list != null) {
            CustomSoapObject listSoapObject = new CustomSoapObject("PGOList");
            listSoapObject.hasChildNodes(true);
            for (PGOPut model : pgo_list) {
                if (model == null) continue;
                listSoapObject.addSoapObject(model.getModel("", "PGO", false));
            }
            body.addSoapObject(listSoapObject);
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/PutPGORequest";
    }

    @Override
    public String getSoapEnvelope() {
        return null;
    }

    @Override
    public String getSoapAction() {
        return null;
    }
}
