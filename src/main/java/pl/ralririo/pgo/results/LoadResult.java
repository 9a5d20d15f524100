/*
 * Parses a LoadResult element into the base fields, a LoadGet per child of LoadList, and an
 * optional LoadInfo. The sections are independent: a missing LoadList leaves load_list null, a
 * missing LoadInfo leaves loadInfo null, and the rest is still read. A body without LoadResult
 * gives null.
 */
package pl.ralririo.pgo.results;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadInfo;

public class LoadResult extends BaseResult implements Result {

    public ArrayList<LoadGet> load_list;
    public LoadInfo loadInfo;

    @Override
    public LoadResult fromSoapBody(SoapObject soapBody) {
        SoapObject loadRes = (SoapObject) soapBody.getPropertySafely("LoadResult", null);
        if (loadRes == null) return null;
        LoadResult result = new LoadResult();
        result.setBaseResult(loadRes);
        SoapObject loadList = (SoapObject) loadRes.getPropertySafely("LoadList", null);
        if (loadList != null) {
            result.load_list = new ArrayList<>();
            for (int i = 0; i < loadList.getPropertyCount(); i++) {
                // Children are cast to SoapObject and null ones skipped; each LoadGet fills itself
                // through setModel.
                SoapObject source = (SoapObject) loadList.getProperty(i);
                if (source == null) continue;
                LoadGet load = new LoadGet().setModel(source);
                result.load_list.add(load);
            }
        }
        SoapObject load_info = (SoapObject) loadRes.getPropertySafely("LoadInfo", null);
        if (load_info != null) {
            result.loadInfo = new LoadInfo().setModel(load_info);
        }
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
