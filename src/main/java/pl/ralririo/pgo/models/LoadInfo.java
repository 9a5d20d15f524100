/*
 * Reads a load's two identifiers from a ksoap2 response into a serializable object. setModel fills
 * both fields and returns the same instance, so the call can be chained. Only this reading
 * direction does any work here.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class LoadInfo implements Model, Serializable {
    private String pgoIdentifier;
    private String clientIdentifier;

    public String getPgoIdentifier() {
        return pgoIdentifier;
    }

    public void setPgoIdentifier(String pgoIdentifier) {
        this.pgoIdentifier=pgoIdentifier;
    }

    public String getClientIdentifier() {return clientIdentifier;}

    public void setClientIdentifier(String clientIdentifier) {this.clientIdentifier=clientIdentifier;}

    @Override
    public LoadInfo setModel(SoapObject response) {
        /*
        Properties:
            pgoIdentifier
            clientIdentifier
         */

        String pgoIdentifierTmp=(response.getPrimitivePropertySafelyAsString("pgo_identifier"));
        // A missing or empty property is stored as null rather than as an empty string, so callers
        // need to test the identifiers only against null.
        pgoIdentifier=(TextUtils.isEmpty(pgoIdentifierTmp))?null:pgoIdentifierTmp;

        String clientIdentifierTmp=(response.getPrimitivePropertySafelyAsString("client_identifier"));
        clientIdentifier=(TextUtils.isEmpty(clientIdentifierTmp))?null:clientIdentifierTmp;

        return this;
    }

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        return null;
    }
}
