package pl.ralririo.pgo.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOFilter;
import pl.ralririo.pgo.models.PGOFilterAdvanced;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.models.positionPut;
import pl.ralririo.pgo.requests.AddNoteRequest;
import pl.ralririo.pgo.requests.AddUserPositionRequest;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.requests.PutLoadCommissionRequest;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.requests.PutPGORequest;
import pl.ralririo.pgo.results.PutLoadCommissionResult;
import pl.ralririo.pgo.results.PutLoadResult;
import pl.ralririo.pgo.results.PutNoteResult;
import pl.ralririo.pgo.results.PutPGOResult;
import pl.ralririo.pgo.results.PutPositionResult;
import pl.ralririo.pgo.results.Result;

@RunWith(RobolectricTestRunner.class)
public class SoapWriteTest extends StandInServerBase {

    @Test
    public void newPgoIsStoredUnapproved() throws Exception {
        String uid = login();
        PGOPut pgo = new PGOPut();
        // The quotes and ampersand in the name test that the text is escaped on the way out and
        // comes back unchanged in the final check.
        pgo.name = "Kiosk \"Nord\" & Co";
        pgo.address = new Address();
        pgo.address.city = "Gdansk";
        pgo.location = new GpsCoordinates(18.6, 54.3);
        pgo.remove = false;
        pgo.pgoType = -1L;
        PutPGOResult result = send(new PutPGORequest(uid, new ArrayList<>(Arrays.asList(pgo))));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());

        PGOFilter filter = new PGOFilter();
        filter.advanced = new PGOFilterAdvanced();
        filter.advanced.unapproved = true;
        // The lower-case filter is expected to find the capitalised name and, together with the
        // unapproved flag, to match exactly the one PGO just added.
        filter.advanced.name_filter = "kiosk";
        // The PGO list sits under PGOResult and then PGOList. Each child is one PGO, whose name is
        // read as a string.
        SoapObject list = (SoapObject) ((SoapObject) new SoapManager(context)
                .call(new GetPGORequest(uid, 0, 10, filter)).getPropertySafely("PGOResult")).getPropertySafely("PGOList");
        assertEquals(1, list.getPropertyCount());
        assertEquals("Kiosk \"Nord\" & Co", ((SoapObject) list.getProperty(0)).getPrimitivePropertySafelyAsString("name"));
    }

    @Test
    public void newLoadIsStoredOnItsPgo() throws Exception {
        String uid = login();
        LoadPut load = newLoad(102L);
        load.code = "K2000";
        PutLoadResult result = send(new PutLoadRequest(uid, new ArrayList<>(Arrays.asList(load))));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
        // PGO 102 is then expected to hold two loads, with the new one second, at index 1.
        SoapObject loads = (SoapObject) ((SoapObject) new SoapManager(context).call(new GetLoadRequest(uid, 102L, null))
                .getPropertySafely("LoadResult")).getPropertySafely("LoadList");
        assertEquals(2, loads.getPropertyCount());
        assertEquals("K2000", ((SoapObject) loads.getProperty(1)).getPrimitivePropertySafelyAsString("code"));
    }

    @Test
    public void newCommissionLoadGetsItsIds() {
        PutLoadCommissionResult result = send(new PutLoadCommissionRequest(login(), newLoad(103L)));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
        // Both ids are expected in the answer for the single load sent.
        assertNotNull(result.load_id);
        assertNotNull(result.comm_id);
    }

    @Test
    public void loadOfAnUnknownPgoIsRefused() {
        // PGO 999 is not in the server's data, so the put is refused with STATUS_ERR_PARAM.
        PutLoadResult result = send(new PutLoadRequest(login(), new ArrayList<>(Arrays.asList(newLoad(999L)))));
        assertEquals(Result.Code.STATUS_ERR_PARAM, result.resultCode());
    }

    @Test
    public void noteWithPhoto() {
        NotePut note = new NotePut();
        // The angle brackets test escaping. The photo is 200 zero bytes, which gives a non-empty
        // payload to send.
        note.value = "Lid <broken>";
        note.date = "2024-05-06T10:00:00";
        note.pgo_id = 101L;
        note.dic_note_id = 1L;
        note.location = new GpsCoordinates(0d, 0d);
        PhotoData photo = new PhotoData();
        photo.name = "note_photo_1";
        photo.photo = new byte[200];
        note.photo_list = new ArrayList<>(Arrays.asList(photo));
        PutNoteResult result = send(new AddNoteRequest(login(), note));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
    }

    @Test
    public void position() {
        positionPut position = new positionPut();
        position.date = "2024-05-06T10:00:00";
        position.location = new GpsCoordinates(18.6466, 54.352);
        position.velocity = 30;
        position.azimuth = 90;
        PutPositionResult result = send(new AddUserPositionRequest(login(), position));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
    }

    /**
     * Builds a load with fixed container, waste, frequency, type, date and location values; only
     * the PGO id comes from the caller.
     */
    private static LoadPut newLoad(Long pgoId) {
        LoadPut load = new LoadPut();
        load.pgo_id = pgoId;
        load.container_type_id = 1L;
        load.waste_id = 2L;
        load.location = new GpsCoordinates(18.64, 54.36);
        load.remove = false;
        load.inventory_date = "2024-05-06T10:00:00";
        load.frequency_id = 1L;
        load.type = 1;
        return load;
    }
}
