/*
 * Fetches an auto-login URL for one estate. getUrl sends a GetCapitaPanelAutoLogin request through
 * SoapManager and reads url from the reply. Unlike most results here, fromSoapBody fills the
 * receiver itself and returns it.
 */
package pl.ralririo.pgo.results;

import android.content.Context;
import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.requests.GetCapitaPanelAutoLogin;
import pl.ralririo.pgo.soap.SoapManager;

public class GetCapitaPanelAutoLoginResult extends BaseResult implements Result {

    private String url;

    public GetCapitaPanelAutoLoginResult() {
    }

    public static String getUrl(Context context, String uid, Estate estate) {

        // Sends no request and returns null when estate is null or uid is null or empty.
        if (estate == null || TextUtils.isEmpty(uid)) return null;

        // The cast expects invokeSoapMethod to return this class for this request. A null reply
        // makes getUrl return null.
        GetCapitaPanelAutoLoginResult result =
                (GetCapitaPanelAutoLoginResult) new SoapManager(context)
                        .invokeSoapMethod(new GetCapitaPanelAutoLogin(uid, estate.getId()), null);

        if (result != null) {
            return result.url;
        }

        return null;
    }

    @Override
    public GetCapitaPanelAutoLoginResult fromSoapBody(SoapObject soapBody) {
        SoapObject res = (SoapObject) soapBody.getPropertySafely("CapitaPanelAutoLoginResult", null);
        if (res == null) return null;
        // Leaves the base fields unread; only the URL is taken from the reply.
        url = res.getPropertySafelyAsString("auto_login_url");
        return this;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
