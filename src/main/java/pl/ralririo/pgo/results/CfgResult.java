/*
 * Parses a CfgResult element into the base fields plus configuration values: integers for
 * frequencies, widths and versions, and booleans for flags. Any value that is empty or absent
 * stays null, so callers can tell "not sent" from false or zero.
 */
package pl.ralririo.pgo.results;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

public class CfgResult extends BaseResult implements Result {

    public Integer user_position_frequency;
    public Integer photo_max_width;
    public Integer translation_version;
    public Boolean save_user_position;
    public Boolean notes_blocked;
    public Boolean cp_auto_login;
    public Boolean changes_blocked;
    public Integer frequency_dic_id;

    @Override
    public  CfgResult fromSoapBody(SoapObject soapBody) {
        // Builds a new instance and does not fill the receiver. A body without CfgResult yields
        // null.
        SoapObject cfgResult = (SoapObject) soapBody.getPropertySafely("CfgResult", null);
        if (cfgResult == null) return null;
        CfgResult result = new CfgResult();
        result.setBaseResult(cfgResult);
        // Non-numeric text here throws NumberFormatException, which escapes fromSoapBody.
        String tmp = cfgResult.getPrimitivePropertySafelyAsString("user_position_frequency");
        result.user_position_frequency = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("photo_max_width");
        result.photo_max_width = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("translation_version");
        result.translation_version = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);
        // Boolean.parseBoolean ignores case and gives false for any text but "true", so "1" yields
        // false rather than an error.
        tmp = cfgResult.getPrimitivePropertySafelyAsString("save_user_position");
        result.save_user_position = TextUtils.isEmpty(tmp) ? null : Boolean.parseBoolean(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("notes_blocked");
        result.notes_blocked = TextUtils.isEmpty(tmp) ? null : Boolean.parseBoolean(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("cp_auto_login");
        result.cp_auto_login = TextUtils.isEmpty(tmp) ? null : Boolean.parseBoolean(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("changes_blocked");
        result.changes_blocked = TextUtils.isEmpty(tmp) ? null : Boolean.parseBoolean(tmp);
        tmp = cfgResult.getPrimitivePropertySafelyAsString("frequency_dic_id");
        result.frequency_dic_id = TextUtils.isEmpty(tmp) ? null : Integer.parseInt(tmp);

        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
