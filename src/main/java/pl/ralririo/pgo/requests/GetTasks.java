/*
 * Asks for the task list of one user. The only input is the session uid, which getSoapBody sends
 * as a uid element unless it is null or empty; in that case the body is a bare GetTasks element.
 * No envelope or action is supplied.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class GetTasks implements Request, Serializable {

    public String uid;

    public GetTasks(final String uid) {
        this.uid = uid;
    }

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "GetTasks");

        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetTasksRequest";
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
