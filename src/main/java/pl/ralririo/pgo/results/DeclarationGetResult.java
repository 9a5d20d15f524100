/*
 * Turns a PGODeclarationsResult element into the base fields plus one Declaration model per child
 * of DeclarationsList. With no PGODeclarationsResult the result is null. With no DeclarationsList
 * the base fields are kept and declarations stays null, which is distinct from an empty list.
 */
package pl.ralririo.pgo.results;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.Declaration;

public class DeclarationGetResult extends BaseResult implements Result {

    public ArrayList<Declaration> declarations;

    @Override
    public DeclarationGetResult fromSoapBody(SoapObject soapBody) {
        SoapObject declarationsRes = (SoapObject) soapBody.getPropertySafely("PGODeclarationsResult", null);
        if (declarationsRes == null) return null;
        DeclarationGetResult result = new DeclarationGetResult();
        result.setBaseResult(declarationsRes);
        SoapObject declarationsList = (SoapObject) declarationsRes.getPropertySafely("DeclarationsList", null);
        if (declarationsList == null) return result;
        result.declarations = new ArrayList<>();
        for (int i = 0; i < declarationsList.getPropertyCount(); i++) {
            // Each child is cast to SoapObject; null children are skipped, and each Declaration
            // fills itself through setModel.
            SoapObject soapSource = (SoapObject) declarationsList.getProperty(i);
            if (soapSource == null) continue;
            Declaration dec = new Declaration().setModel(soapSource);
            result.declarations.add(dec);
        }
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
