/*
 * Sends a batch of loads for one session. getSoapBody puts the uid element first and then a
 * LoadList element that wraps each non-null LoadPut of load_list as a Load child. No envelope text
 * or action is supplied, because both return null.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.soap.CustomSoapObject;

public class PutLoadRequest implements Request {

    public String uid;
    public ArrayList<LoadPut> load_list;

    public PutLoadRequest(final String uid, final ArrayList<LoadPut> load_list) {
        this.uid = uid;
        this.load_list = load_list;
    }

    public PutLoadRequest() {}

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "PutLoad");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        // A null list omits LoadList entirely, while an empty list still sends an empty LoadList.
        // Null entries are skipped, so a list of three with one null yields two Load children.
        if (load_list != null) {
            CustomSoapObject listSoapObject = new CustomSoapObject("LoadList");
            listSoapObject.hasChildNodes(true);
            for (LoadPut model : load_list) {
                if (model == null) continue;
                listSoapObject.addSoapObject(model.getModel("", "Load", false));
            }
            body.addSoapObject(listSoapObject);
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/PutLoadRequest";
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
