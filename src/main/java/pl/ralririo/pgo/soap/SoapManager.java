package pl.ralririo.pgo.soap;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.requests.*;
import pl.ralririo.pgo.results.*;

/**
 * Sends a request to the web service and parses the answer into the request's result class. A
 * request with a hand-built envelope (getSoapEnvelope) is posted as it is, with getSoapAction as
 * the SOAPAction, and read with the result's fromXML; any other goes as its getSoapBody, with
 * getSoapMethod as the SOAPAction, and is read with fromSoapBody. Blocking: call it off the UI
 * thread. Any failure gives null.
 */
public class SoapManager {

    private static final String TAG = "SoapManager";

    /** The service address, a string in the default shared preferences (as the SettingsKey values). */
    public static final String SERVER_URL = "SERVER_URL";
    /** The address used while SERVER_URL is unset: the service on this machine. */
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080/SmokConnector";

    private static final int TIMEOUT_MS = 30000;

    /** Each request class's result class. */
    private static final Map<Class<? extends Request>, Supplier<Result>> RESULTS = new HashMap<>();

    static {
        RESULTS.put(LoginRequest.class, LoginResult::new);
        RESULTS.put(GetConfigurationRequest.class, CfgResult::new);
        RESULTS.put(GetDictionaryRequest.class, DictionaryResult::new);
        RESULTS.put(GetTasks.class, GetTasksResult::new);
        RESULTS.put(GetTaskPGO.class, () -> new PGOGetResult(true));
        RESULTS.put(GetPGORequest.class, () -> new PGOGetResult(false));
        RESULTS.put(GetLoadRequest.class, LoadResult::new);
        RESULTS.put(PutLoadRequest.class, PutLoadResult::new);
        RESULTS.put(PutLoadCommissionRequest.class, PutLoadCommissionResult::new);
        RESULTS.put(PutPGORequest.class, PutPGOResult::new);
        RESULTS.put(AddNoteRequest.class, PutNoteResult::new);
        RESULTS.put(AddUserPositionRequest.class, PutPositionResult::new);
        RESULTS.put(GetPGODeclarations.class, DeclarationGetResult::new);
        RESULTS.put(GetPGOEstatesRequest.class, GetPGOEstatesResult::new);
        RESULTS.put(GetCapitaPanelAutoLogin.class, GetCapitaPanelAutoLoginResult::new);
    }

    private final Context context;

    public SoapManager(Context context) {
        this.context = context;
    }

    /**
     * @param task the AsyncTask making the call, or null; once it is cancelled the answer is
     *             dropped (null)
     */
    @SuppressWarnings("unchecked")
    public <T extends Result> T invokeSoapMethod(Request request, AsyncTask<?, ?, ?> task) {
        try {
            Result result = newResult(request);
            if (result == null || isCancelled(task)) return null;
            String envelope = request.getSoapEnvelope();
            Result answer = envelope != null
                    ? result.fromXML(post(envelope, request.getSoapAction()))
                    : result.fromSoapBody(call(request));
            return isCancelled(task) ? null : (T) answer;
        } catch (Exception e) {
            Log.w(TAG, request.getSoapMethod() + " failed", e);
            return null;
        }
    }

    /** Sends getSoapBody and returns the response's body element, e.g. GetPGOResponse. */
    public SoapObject call(Request request) throws IOException {
        String answer = post(CustomSoapEnvelope.write(request.getSoapBody()), request.getSoapMethod());
        return CustomSoapEnvelope.read(answer);
    }

    public String getServerUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL, null);
        return TextUtils.isEmpty(url) ? DEFAULT_SERVER_URL : url;
    }

    /** Returns the response text; a SOAP fault (HTTP 500) is returned too, for the parser. */
    private String post(String envelope, String soapAction) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = code == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream()) {
                return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Result newResult(Request request) {
        Supplier<Result> result = RESULTS.get(request.getClass());
        return result == null ? null : result.get();
    }

    private static boolean isCancelled(AsyncTask<?, ?, ?> task) {
        return task != null && task.isCancelled();
    }
}
