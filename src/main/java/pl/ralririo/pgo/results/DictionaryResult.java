/*
 * Turns a DictionaryResult element into the base fields plus one Dictionary model per child of
 * DictionaryList. A missing outer element gives null. A missing list leaves dictionary_list null
 * while the base fields still hold.
 */
package pl.ralririo.pgo.results;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.Dictionary;

public class DictionaryResult extends BaseResult implements Result {

    public ArrayList<Dictionary> dictionary_list;

    @Override
    public DictionaryResult fromSoapBody(SoapObject soapBody) {
        SoapObject dictionaryRes = (SoapObject) soapBody.getPropertySafely("DictionaryResult", null);
        if (dictionaryRes == null) return null;
        DictionaryResult result = new DictionaryResult();
        result.setBaseResult(dictionaryRes);
        SoapObject dicList = (SoapObject) dictionaryRes.getPropertySafely("DictionaryList", null);
        if (dicList == null) return result;
        result.dictionary_list = new ArrayList<>();
        for (int i = 0; i < dicList.getPropertyCount(); i++) {
            // Children are cast to SoapObject and null ones skipped; each Dictionary fills itself
            // through setModel.
            SoapObject con = (SoapObject) dicList.getProperty(i);
            if (con == null) continue;
            Dictionary dic = new Dictionary().setModel(con);
            result.dictionary_list.add(dic);
        }
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
