/*
 * Checks the login screen against the server. A good login stores the session and firm, starts the
 * PGO list and finishes. A wrong password or an empty field leaves the screen open with a toast,
 * and logging out goes back from the list through a confirmation.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** The start: log in against the stand-in server, the login's rejections, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @Test
    public void logsInToThePgoList() {
        LoginActivity login = AppDevice.logIn("DEMO", "jan", "jan123");

        // A good login finishes the screen and starts the PGO list. It also stores a user_uid, and
        // keeps the login and firm in the pfref preferences.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PGOListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new Preferences(login).getString("user_uid").isEmpty());
        assertEquals("jan", login.getSharedPreferences("pfref", 0).getString("login", null));
        assertEquals("DEMO", login.getSharedPreferences("pfref", 0).getString("firm", null));

        PGOListActivity list = Robolectric.buildActivity(PGOListActivity.class, next).setup().get();
        // The list opened from that intent shows the prompt to load PGOs before any search has
        // been made.
        assertEquals(View.VISIBLE, list.findViewById(R.id.pgolist_load_pgo_prompt).getVisibility());
    }

    @Test
    public void wrongPasswordIsRejected() {
        LoginActivity login = AppDevice.logIn("DEMO", "jan", "not-his");

        // A refused password gives the failure toast and changes nothing else: no finish, no next
        // screen and no saved user_uid.
        assertEquals(login.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new Preferences(login).getString("user_uid"));
    }

    @Test
    public void emptyFieldIsRejected() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_firm)).setText("DEMO");
        ((EditText) login.findViewById(R.id.login_name)).setText("jan");
        // Firm and name are filled but the password is left empty, which the screen rejects with
        // the required-fields toast and no next screen.
        login.findViewById(R.id.login_button).performClick();

        assertEquals(login.getString(R.string.loginFieldsRequired), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logsOutFromThePgoListToTheLoginScreen() {
        // The list is opened without a login, and back asks whether to log out.
        PGOListActivity list = Robolectric.setupActivity(PGOListActivity.class);
        list.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(list.getString(R.string.do_you_want_log_out), shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive click is delivered through the main looper, so the looper is idled before
        // checking that the list finished and started the login screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.isFinishing());
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
