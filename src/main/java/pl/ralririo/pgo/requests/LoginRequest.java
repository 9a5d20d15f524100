/*
 * Builds the login call from firm, login, password and device id, plus optional app information
 * (os, lang, ver). It offers two renderings of the same data: getSoapBody builds a ksoap2
 * SoapObject tree, and getSoapEnvelope writes a complete SOAP envelope string with MTOMHelper.
 * Both gather the app fields in the same order, so a change to one must be mirrored in the other
 * to keep the two renderings equal.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;
import pl.ralririo.pgo.soap.MTOMHelper;

public class LoginRequest implements Request, Serializable {

    public String firm;
    public String login;
    public String password;
    public String device_id;

    public String lang;
    public String ver;
    public String os;

    /**
     * The no-argument constructor leaves every field null, and lang, ver and os have no
     * constructor parameter, so they are set through the public fields.
     */
    public LoginRequest () {}

    public LoginRequest(final String firm, final String login, final String password, final String device_id) {
        this.firm = firm;
        this.login = login;
        this.password = password;
        this.device_id = device_id;
    }

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "login");

        if (!TextUtils.isEmpty(firm)) {
            CustomSoapObject firmSoapObject = new CustomSoapObject("firm");
            firmSoapObject.setPropertyValue(firm);
            body.addSoapObject(firmSoapObject);
        }
        if (!TextUtils.isEmpty(login)) {
            CustomSoapObject loginSoapObject = new CustomSoapObject("login");
            loginSoapObject.setPropertyValue(login);
            body.addSoapObject(loginSoapObject);
        }
        if (!TextUtils.isEmpty(password)) {
            CustomSoapObject passwordSoapObject = new CustomSoapObject("password");
            passwordSoapObject.setPropertyValue(password);
            body.addSoapObject(passwordSoapObject);
        }
        if (!TextUtils.isEmpty(device_id)) {
            CustomSoapObject deviceIdSoapObject = new CustomSoapObject("device_id");
            deviceIdSoapObject.setPropertyValue(device_id);
            body.addSoapObject(deviceIdSoapObject);
        }

        // params and values are parallel lists in which index i of each forms one attribute, so
        // they must always be appended together. With only lang and ver set, they hold [lang, ver]
        // and the two matching values.
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (!StringUtils.isEmpty(os)) {
            params.add("os");
            values.add(os);
        }
        if (!StringUtils.isEmpty(lang)) {
            params.add("lang");
            values.add(lang);
        }
        if (!StringUtils.isEmpty(ver)) {
            params.add("ver");
            values.add(ver);
        }
        // app_info is emitted only when at least one of os, lang or ver is non-empty, and it
        // carries them as attributes rather than as child elements.
        if (values.size() > 0) {
            CustomSoapObject so = new CustomSoapObject("app_info");
            for(int i=0; i<values.size(); i++) {
                so.addAttribute(params.get(i), values.get(i));
            }
            body.addSoapObject(so);
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/loginRequest";
    }

    @Override
    public String getSoapAction() {
        return "login";
    }

    @Override
    public String getSoapEnvelope() {
        StringBuilder body = new StringBuilder();
        body.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header/><v:Body>");
        // Under SOAP encoding, the id and c:root attributes mark this element as the root object
        // of the body.
        body.append("<login xmlns=\"http://inventory.ws.com/\" id=\"o0\" c:root=\"1\">");

        // Unlike getSoapBody, this passes the four credentials without emptiness checks, so
        // MTOMHelper.simpleProperty decides how a null or empty value is written.
        body.append(MTOMHelper.simpleProperty(true, "firm", firm));
        body.append(MTOMHelper.simpleProperty(true, "login", login));
        body.append(MTOMHelper.simpleProperty(true, "password", password));
        body.append(MTOMHelper.simpleProperty(true, "device_id", device_id));

        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (!StringUtils.isEmpty(os)) {
            params.add("os");
            values.add(os);
        }
        if (!StringUtils.isEmpty(lang)) {
            params.add("lang");
            values.add(lang);
        }
        if (!StringUtils.isEmpty(ver)) {
            params.add("ver");
            values.add(ver);
        }
        if (values.size() > 0) {
            // The app data goes through the attribute form of simpleProperty, with a null element
            // value and the names and values turned into arrays of equal length.
            body.append(MTOMHelper.simpleProperty(true, "app_info", null,
                    params.toArray(new String[params.size()]), values.toArray(new String[values.size()])));
        }

        // Closing login before the body and envelope tags keeps the nesting opened at the top
        // balanced.
        body.append(MTOMHelper.closeNode("login"));
        body.append("</v:Body></v:Envelope>");

        return body.toString();
    }
}
