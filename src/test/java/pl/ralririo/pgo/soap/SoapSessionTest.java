package pl.ralririo.pgo.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.ralririo.pgo.requests.GetConfigurationRequest;
import pl.ralririo.pgo.requests.LoginRequest;
import pl.ralririo.pgo.results.CfgResult;
import pl.ralririo.pgo.results.LoginResult;
import pl.ralririo.pgo.results.Result;

@RunWith(RobolectricTestRunner.class)
public class SoapSessionTest extends StandInServerBase {

    @Test
    public void loginIssuesASession() {
        LoginRequest request = new LoginRequest("DEMO", "jan", "jan123", "0123456789AB");
        request.os = "ANDROID 15";
        request.lang = "pl";
        request.ver = "2.7.4";
        LoginResult result = send(request);
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
        assertNotNull(result.uid);
    }

    @Test
    public void wrongPasswordIsRejected() {
        // The password carries XML special characters, and the request must still come back as a
        // plain login error.
        LoginResult result = send(new LoginRequest("DEMO", "jan", "wrong & <bad>", "0123456789AB"));
        assertEquals(Result.Code.STATUS_ERR_LOGIN, result.resultCode());
        assertNull(result.uid);
    }

    @Test
    public void unknownOrExpiredSessionIsRefused() {
        CfgResult result = send(new GetConfigurationRequest("not-a-session"));
        assertEquals(Result.Code.STATUS_ERR_SESSION, result.resultCode());
        assertNull(result.user_position_frequency);
    }
}
