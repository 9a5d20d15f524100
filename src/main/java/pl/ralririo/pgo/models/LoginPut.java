/*
 * Builds the login request. The credentials go in as child properties, while the client's os, lang
 * and ver are gathered into a separate app_info child as attributes. setModel does no parsing and
 * returns the instance.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class LoginPut implements Model, Serializable {

    public String firm;
    public String login;
    public String password;
    public String device_id;
    /**
     * Requested locale for data on login.
     */
    public String lang;
    public String ver; //version
    public String os; //operating system


    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(true);
        // TextUtils.isEmpty treats null and the empty string alike, so blank credentials are left
        // out rather than sent empty.
        if (!TextUtils.isEmpty(firm)) {
            mAppInfo.addProperty("firm", firm);
        }
        if (!TextUtils.isEmpty(login)) {
            mAppInfo.addProperty("login", login);
        }
        if (!TextUtils.isEmpty(password)) {
            mAppInfo.addProperty("password", password);
        }

        // The two parallel lists keep each attribute name at the same index as its value, in the
        // order os, lang, ver.
        List<String> elements=new ArrayList<>();
        List<String> values=new ArrayList<>();

        if(!StringUtils.isEmpty(os)) {
            elements.add("os");
            values.add(os);
        }

        if(!StringUtils.isEmpty(lang)) {
            elements.add("lang");
            values.add(lang);
        }

        if(!StringUtils.isEmpty(ver)) {
            elements.add("ver");
            values.add(ver);
        }

        // app_info is added only when at least one of the three values is non-empty; with only os
        // and ver set, it carries exactly those two attributes.
        if(values.size()>0) {
            // app_info is built and attached to the request
            CustomSoapObject mAppInfo2 = new CustomSoapObject("app_info");
            for (int i = 0; i < values.size(); i++)
                mAppInfo2.addAttribute(elements.get(i), values.get(i));
            mAppInfo.addSoapObject(mAppInfo2);
        }


        // Returns the built request body.
        return mAppInfo;
    }

    @Override
    public LoginPut setModel(SoapObject object) {
        return this;
    }
}
