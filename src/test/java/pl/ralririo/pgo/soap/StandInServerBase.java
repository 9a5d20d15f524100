package pl.ralririo.pgo.soap;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.requests.LoginRequest;
import pl.ralririo.pgo.results.LoginResult;
import stubserver.InventoryServer;

/** Starts the stand-in server (stubs/server) for a test class and points the app's address setting at it. */
public abstract class StandInServerBase {

    /**
     * Static, so one server serves every test of a class, and what one test writes is seen by the
     * tests after it.
     */
    protected static InventoryServer server;

    Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort() reads back. The data file
        // path is relative to the working directory.
        server = InventoryServer.start(0, new File("stubs/server/inventory-data.xml"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes at once, unlike apply(), so the address is stored before the test's
        // first request.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SoapManager.SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/SmokConnector")
                .commit();
    }

    <T extends pl.ralririo.pgo.results.Result> T send(pl.ralririo.pgo.requests.Request request) {
        return new SoapManager(context).invokeSoapMethod(request, null);
    }

    /** Logs in as a user of the server's data and returns the session uid. */
    String login() {
        // These credentials exist in the server's data. A refused login would return a null uid.
        LoginResult result = send(new LoginRequest("DEMO", "jan", "jan123", "0123456789AB"));
        return result.uid;
    }
}
