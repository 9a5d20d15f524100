/*
 * Builds the AddNote SOAP call for one note in two independent ways. getSoapBody assembles a
 * ksoap2 SoapObject with the uid and the note model. getSoapEnvelope writes the whole envelope as
 * a string through MTOMHelper, adding each optional id, the location and the list of
 * Base64-encoded photos. getSoapAction and getSoapMethod supply the action name and method URI
 * that go with either form.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.soap.CustomSoapObject;
import pl.ralririo.pgo.soap.MTOMHelper;

/**
 * Class for making requests. Root tag contains name of the request class name and uid, data (request object)
 */
public class AddNoteRequest implements Request, Serializable{

    /*
     * Request fields
     */
    public String uid;
    /**
     * Public and set either by the constructor or directly; getSoapEnvelope reads its fields
     * without checking for null.
     */
    public NotePut note;

    /**
     * Leaves uid and note null. getSoapBody skips null fields, but getSoapEnvelope needs note to
     * be set.
     */
    public AddNoteRequest() {
    }

    /*
     * Constructor
     */
    public AddNoteRequest(String uid, NotePut note) {
        this.uid = uid;
        this.note = note;
    }

    @Override
    public SoapObject getSoapBody(){
        SoapObject request = new SoapObject("http://inventory.ws.com/", "AddNote");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            // uid is added only when it is neither null nor empty.
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

/*
 * Add item
 */
        if(this.note != null) {
            // The note serializes itself through getModel under the element name "note".
            SoapObject objectNote = this.note.getModel("", "note", true);
            request.addSoapObject(objectNote);
        }

        return request;
    }


    @Override
    public String getSoapEnvelope(){

/*
 * Create message
 */
        StringBuilder builder = new StringBuilder();

        // Declares the prefixes used further down: v for the envelope elements and c for the root
        // attribute on AddNote.
        builder.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">");

        builder.append("<v:Header/>");

        // body
        builder.append("<v:Body>");

        // request
        builder.append("<AddNote xmlns=\"http://inventory.ws.com/\" id=\"o0\" c:root=\"1\">");

        // Unlike getSoapBody, uid is appended here without an emptiness check.
        builder.append(MTOMHelper.simpleProperty(true, "uid", uid));

        builder.append(MTOMHelper.openNode(true, "note"));
            // value and date are always written, whether or not they are set; only the id fields
            // below are optional.
            builder.append(MTOMHelper.simpleProperty("value", note.value));
            builder.append(MTOMHelper.simpleProperty("date", note.date));
            // Each id is written only when it is non-null and positive. For example, pgo_id 0 or
            // null is left out, and 12 becomes a pgo_id property with the text "12".
            if (note.pgo_id != null && note.pgo_id > 0)
                builder.append(MTOMHelper.simpleProperty("pgo_id", note.pgo_id.toString()));
            if (note.pgo_tmp_id != null && note.pgo_tmp_id > 0)
                builder.append(MTOMHelper.simpleProperty("pgo_tmp_id", note.pgo_tmp_id.toString()));
            if (note.load_id != null && note.load_id > 0)
                builder.append(MTOMHelper.simpleProperty("load_id", note.load_id.toString()));
            if (note.load_tmp_id != null && note.load_tmp_id > 0)
                builder.append(MTOMHelper.simpleProperty("load_tmp_id", note.load_tmp_id.toString()));
            if (note.task_id != null && note.task_id > 0)
                builder.append(MTOMHelper.simpleProperty("task_id", note.task_id.toString()));
            if (note.comm_id != null && note.comm_id > 0)
                builder.append(MTOMHelper.simpleProperty("comm_id", note.comm_id.toString()));
            if (note.dic_note_id != null && note.dic_note_id > 0)
                builder.append(MTOMHelper.simpleProperty("dic_note_id", note.dic_note_id.toString()));

            // lokalizacja
            if (note.location != null && note.location.lat != null && note.location.lon != null)
                builder.append(MTOMHelper.simpleProperty("location", null, new String[]{"lat", "lon"}, new String[]{note.location.lat.toString(), note.location.lon.toString()}));

            // obsługa listy zdjęć
            if (note.photo_list != null && note.photo_list.size() > 0) {
                // otwórz nowy węzeł listy PhotoList
                builder.append(MTOMHelper.openNode("PhotoList"));
                // dodaj zdjęcie
                for (PhotoData photo : note.photo_list) {
                    // Each photo becomes a photo_data node that holds its name and a photo node
                    // with the Base64 image data.
                    builder.append(MTOMHelper.openNode("photo_data"));
                    builder.append(MTOMHelper.simpleProperty("name", photo.name));
                    // zakodowane zdjecie
                    builder.append(MTOMHelper.openNode("photo"));
                    // Base64.DEFAULT wraps the output with line breaks, so long photo data is
                    // split across lines inside the photo element.
                    builder.append(Base64.encodeToString(photo.photo, Base64.DEFAULT));
                    builder.append(MTOMHelper.closeNode("photo"));
                    // zamknij węzeł
                    builder.append(MTOMHelper.closeNode("photo_data"));
                }
                // zamknij liste zdjec
                builder.append(MTOMHelper.closeNode("PhotoList"));
            }

        // Nodes are closed in the reverse order of opening: note first, then the AddNote element
        // opened with the literal tag above.
        builder.append(MTOMHelper.closeNode("note"));

        builder.append(MTOMHelper.closeNode("AddNote"));

        builder.append("</v:Body>");

        builder.append("</v:Envelope>");


        return  builder.toString();
    }

    @Override
    public String getSoapAction(){

        // Action name that goes with the envelope built by getSoapEnvelope.
        return "AddNote";
    }

    @Override
    public String getSoapMethod() {
        // Method URI for AddNote, built from the same namespace as the body.
        return "http://inventory.ws.com/SmokConnector/AddNoteRequest";
    }
}
