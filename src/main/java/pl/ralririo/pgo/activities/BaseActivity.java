/*
 * Shared base for the app's activities. On creation it applies default preferences, the temp-files
 * path and the theme, then checks five runtime permissions and sets up the global geolocation
 * manager only when none are missing. Otherwise it asks for the missing ones, and
 * onRequestPermissionsResult runs the setup only if every requested permission comes back granted.
 * Each resume reapplies the theme and, once the global geolocation is ready, rebinds it to this
 * activity and restarts localization. The toast and progress-dialog helpers post their work to the
 * UI thread, so background code can call them.
 */
package pl.ralririo.pgo.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.utils.Tools;

public class BaseActivity extends FragmentActivity
{
    private static final String TAG = "BaseActivity";

    static int CODE_WRITE_SETTINGS_PERMISSION = 1111;
    static int REQUEST_CODE_PERMISION_SYSTEM_ALERT_WINDOW = 2222;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    private Toast toast;
    private ProgressDialog mProgressDialog;
    private boolean mProgressDialogReady;

    /**
     * True after each resume until this activity launches another through the startActivity
     * override below.
     */
    public boolean doOnDestroy = false;
    /**
     * Filled by checkAndRequestPermissions; onRequestPermissionsResult compares its size with the
     * grant array, so it must hold the most recent request.
     */
    List<String> listPermissionsNeeded;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With readAgain false the defaults file is applied only if it has not been applied
        // before, and values already stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        Tools.setDefaultTempFilesPath(this, false);

        Tools.updateTheme(this);
        // When any permission is missing a request is fired instead, and geolocation setup waits
        // for onRequestPermissionsResult.
        if (checkAndRequestPermissions()) {
            Global.getInstance().setupOrUpdateGeoLocationManager(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Tools.updateTheme(this);
        doOnDestroy = true;


        // Geolocation exists only after permissions were granted, so resume skips it until then.
        if( Global.getInstance().geoLocationReady() ) {
            Global.getInstance().getGeoLocation().updateContext(this);
            Global.getInstance().getGeoLocation().startLocalization();
            Global.getInstance().getGeoLocation().resumeLocalization();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        doOnDestroy = false;
        super.startActivity(intent);
    }

    /**
     * Cancels the previous toast so rapid messages replace each other instead of queueing; a null
     * message is ignored.
     */
    protected void toast(final String msg) {
        runOnUiThread(()-> {
            if (msg == null) { return; }

            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * Not cancelable, so only dismissProgressDialog closes it; an empty message leaves the dialog
     * without text.
     */
    private void setupProgressDialog(final String msg) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        if (!TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }

        mProgressDialogReady = true;
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * The first call creates the dialog with msg; later calls only replace the message when it is
     * non-empty, so a null keeps the old text. Showing is skipped if already visible, so repeated
     * calls are harmless.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(()-> {
            if (!mProgressDialogReady) {
                setupProgressDialog(msg);
            } else {
                if (!TextUtils.isEmpty(msg)) {
                    mProgressDialog.setMessage(msg);
                }
            }

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(()-> {
            // Guards a dismiss that arrives before any dialog was ever shown.
            if (mProgressDialog == null) { return; }
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Returns true only when all five are granted; otherwise requests just the missing ones and
     * returns false.
     */
    private boolean checkAndRequestPermissions() {
        int permissionReadExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        listPermissionsNeeded = new ArrayList<>();

        if (permissionAccessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissionReadExternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            boolean grantedResults = true;

            // A result of a different length from the last request is ignored, e.g. the empty
            // array Android returns when the request is interrupted. Example: location and camera
            // missing gives a list of size 2; grants [GRANTED, DENIED] set grantedResults false,
            // so no setup.
            if (grantResults.length == listPermissionsNeeded.size()) {
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        grantedResults = false;
                    }
                }

                if (grantedResults) {
                    Global.getInstance().setupOrUpdateGeoLocationManager(this);
                }
            }
        }
    }
}
