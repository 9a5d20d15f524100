/*
 * Checks that firm, login and password are filled in, then builds a LoginRequest that also carries
 * the device id, app version, language and OS release. LoginTask sends it through SoapManager off
 * the main thread. onPostExecute sorts the outcome into no network, no usable result, success with
 * a uid, rejected credentials, or another server error. The static getLocation gives other
 * screens, such as AddNoteActivity, the shared best position.
 */
package pl.ralririo.pgo.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Locale;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.requests.LoginRequest;
import pl.ralririo.pgo.results.LoginResult;
import pl.ralririo.pgo.results.Result;
import pl.ralririo.pgo.services.UpdateService;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;
import pl.ralririo.pgo.utils.VersionProvider;

/**
 * The launcher: firm, login and password are sent as a LoginRequest. On success the session uid
 * and the credentials are stored where the other screens and Tools.relogUser read them, the
 * configuration update starts and the PGO list opens.
 */
public class LoginActivity extends BaseActivity {

    EditText etFirm;
    EditText etLogin;
    EditText etPassword;
    Button btnLogin;
    /**
     * Wrapper that holds the persisted user data and supplies the device id sent with each
     * request.
     */
    Preferences prefs;
    /**
     * The last task started; kept so that further clicks start nothing while it is pending or
     * running.
     */
    LoginTask task;

    /**
     * The best position the app's location manager holds, or null before it has one.
     */
    public static Location getLocation() {
        Global global = Global.getInstance();
        // Null until BaseActivity has set up Global's manager, and also while that manager has no
        // fix.
        return global.geoLocationReady() ? global.getGeoLocation().getBestLocation() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before the click handler reads VersionProvider.getVersionName.
        VersionProvider.Init(this);
        prefs = new Preferences(this);

        etFirm = findViewById(R.id.login_firm);
        etLogin = findViewById(R.id.login_name);
        etPassword = findViewById(R.id.login_password);
        btnLogin = findViewById(R.id.login_button);
        // Firm and login are prefilled from the last successful login; the password field always
        // starts empty.
        etFirm.setText(prefs.getString(Preferences.Key.PERSISTANT_USER_FIRM));
        etLogin.setText(prefs.getString(Preferences.Key.PERSISTANT_USER_NAME));

        btnLogin.setOnClickListener(v -> {
            if (TextUtils.isEmpty(etFirm.getText()) || TextUtils.isEmpty(etLogin.getText()) || TextUtils.isEmpty(etPassword.getText())) {
                Tools.makeToast(this, getString(R.string.loginFieldsRequired));
                return;
            }
            // A new request starts only when no task exists or the last one has finished, so
            // repeated clicks send one login.
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                // Firm and login are trimmed, but the password is sent exactly as typed, spaces
                // included.
                LoginRequest request = new LoginRequest(etFirm.getText().toString().trim(), etLogin.getText().toString().trim(),
                        etPassword.getText().toString(), prefs.getDeviceID());
                request.ver = VersionProvider.getVersionName();
                request.lang = Locale.getDefault().getLanguage();
                request.os = "ANDROID " + Build.VERSION.RELEASE;
                task = new LoginTask(request);
                task.execute();
            }
        });

        ImageButton ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    private void onLoggedIn(LoginRequest request, String uid) {
        prefs.set(Preferences.Key.PERSISTANT_USER_UID, uid);
        prefs.set(Preferences.Key.PERSISTANT_USER_FIRM, request.firm);
        prefs.set(Preferences.Key.PERSISTANT_USER_NAME, request.login);
        prefs.set(Preferences.Key.PERSISTANT_USER_PASSWORD, request.password);
        prefs.set(Preferences.Key.PERSISTANT_USER_VER, request.ver);
        prefs.set(Preferences.Key.PERSISTANT_USER_LANG, request.lang);
        // A second copy of login and firm in the "pfref" file, which AddNoteActivity copies into
        // each note.
        getSharedPreferences("pfref", Context.MODE_PRIVATE).edit()
                .putString("login", request.login).putString("firm", request.firm).apply();

        startService(new Intent(this, UpdateService.class));
        startActivity(new Intent(this, PGOListActivity.class));
        // Closing the login screen keeps back navigation from the PGO list from returning here.
        finish();
    }

    private class LoginTask extends AsyncTask<Void, Void, LoginResult> {
        private final LoginRequest request;
        /**
         * Set in doInBackground and read in onPostExecute to pick between the no-connection and
         * unexpected-error messages.
         */
        private boolean connected;

        LoginTask(LoginRequest request) {
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.pleaseWait));
        }

        @Override
        protected LoginResult doInBackground(Void... voids) {
            connected = Tools.isConnected(LoginActivity.this);
            if (!connected) return null;
            // The task is passed to the SOAP call; any result that is not a LoginResult is treated
            // as null.
            Result result = new SoapManager(LoginActivity.this).invokeSoapMethod(request, this);
            return result instanceof LoginResult ? (LoginResult) result : null;
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            dismissProgressDialog();
            // Null means either no network or no usable LoginResult, and connected tells which.
            if (result == null) {
                Tools.makeToast(LoginActivity.this, getString(connected ? R.string.unexpectedErrorOccured : R.string.noInternetConnection));
            } else if (result.resultCode() == Result.Code.STATUS_OK && !TextUtils.isEmpty(result.uid)) {
                onLoggedIn(request, result.uid);
            } else if (result.resultCode() == Result.Code.STATUS_ERR_LOGIN || result.resultCode() == Result.Code.STATUS_ERR_LOGIN_AD) {
                Tools.makeToast(LoginActivity.this, getString(R.string.loginFailed));
            } else {
                // The server's result_info is appended when present, so info "x" shows as the
                // loginError text followed by ": x".
                Tools.makeToast(LoginActivity.this, getString(R.string.loginError)
                        + (result.result_info != null ? ": " + result.result_info : ""));
            }
        }
    }
}
