/*
 * Walks a new user through self sign-up on the phone form and checks that the server keeps a
 * pending sign-up and an OTP, that typing that OTP on the OTP screen creates the user and returns
 * to sign-in, and that a tablet form rebuilt on rotation still submits its entries. The steps run
 * in order: open the form, fill it, press done on the toolbar, wait for the server records, then
 * follow the started activity.
 */
package com.fenranex.aconyx.mc.view;

import static com.fenranex.aconyx.mc.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.fragments.SignUpFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTSignUpContainer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.StandInServer;

/** Self sign-up from the sign-in screen, confirmed with the one-time password sent. */
public class MCSignUpScreenTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    @Test
    public void signUpSendsAnOtpAndTheValidOtpCreatesTheUser() throws Exception {
        // The sign-in screen is the start of the flow; its sign-up button starts the form activity
        // that the next step picks up.
        Activity signIn = LaunchTest.launch();
        signIn.findViewById(R.id.signUp).performClick();
        Activity form = TestSupport.follow(signIn);
        assertEquals(MCSignUpScreen.class, form.getClass());

        type(form, R.id.first_name, "Paul");
        type(form, R.id.last_name, "Novak");
        type(form, R.id.user_id, "pnovak");
        form.findViewById(R.id.user_dob).performClick();
        // Idling lets the date picker dialog fragment be added, so the lookup by the "datePicker"
        // tag below finds it rather than null.
        TestSupport.idle();
        ((SignUpFragment.DatePickerFragment) ((AppCompatActivity) form).getSupportFragmentManager()
                .findFragmentByTag("datePicker")).onDateSet(null, 1980, 4, 12);
        type(form, R.id.ssn_number, "1234");
        type(form, R.id.user_email, "paul@example.org");
        type(form, R.id.user_ph_number, "5550123456");
        type(form, R.id.add_line_one, "1 Main Street");
        type(form, R.id.zip_code, "02110");
        type(form, R.id.raceTv, "Others");
        type(form, R.id.nokEt, "Eva Novak");
        type(form, R.id.relationShipToParentEt, "Spouse");
        type(form, R.id.emergency_contact_et, "5550123457");
        type(form, R.id.insurance_company_name, "Acme Health");
        type(form, R.id.policy_number_et, "P-77");
        type(form, R.id.groupNumberEt, "G-9");
        // Done is reached through the toolbar menu, as a tap on the menu item would trigger it;
        // flag 0 asks for no special handling.
        androidx.appcompat.widget.Toolbar toolbar = form.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        // Both conditions are needed: the OTP record proves the request reached the server, and a
        // pending started activity proves the form moved on to the OTP screen before it is
        // followed.
        TestSupport.idleUntil(() -> server.find("otps", "user-name", "pnovak") != null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        JsonObject pending = server.find("sign-ups", "user-name", "pnovak");
        // Only the ending is compared, so any prefix the app adds to the stored number does not
        // fail the check.
        assertTrue(StandInServer.str(pending, "phone-number").endsWith("5550123456"));

        Activity otpScreen = TestSupport.follow(form);
        assertEquals(MCOTPScreen.class, otpScreen.getClass());
        // The OTP screen arrives with the user id already filled from the form.
        assertEquals("pnovak", ((EditText) otpScreen.findViewById(R.id.user_id_value)).getText().toString());
        ((EditText) otpScreen.findViewById(R.id.otp_value))
                .setText(StandInServer.str(server.find("otps", "user-name", "pnovak"), "otp"));
        // Clearing earlier toasts makes the count start at zero, so the wait below ends only on a
        // toast from the validation.
        ShadowToast.reset();
        otpScreen.findViewById(R.id.btn_validate_otp).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);

        assertEquals("You are signed up. Please sign in.", ShadowToast.getTextOfLatestToast());
        assertEquals(MCAuthenticate.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The user record exists only once the OTP has been accepted.
        assertNotNull(server.find("users", "user-name", "pnovak"));
    }

    /** A tablet form turned with the device keeps what was typed and sends the picked birth date. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletFormKeepsItsEntriesWhenTurned() throws Exception {
        // setup drives the tablet container through create, start and resume, so its views can be
        // typed into at once.
        ActivityController<MCTSignUpContainer> screen = Robolectric.buildActivity(MCTSignUpContainer.class).setup();
        // Entries alternate view id and text, so the loop steps by two and casts each half of a
        // pair.
        Object[] entries = {R.id.first_name, "Paul", R.id.last_name, "Novak", R.id.user_id, "pnovak",
                R.id.ssn_number, "1234", R.id.user_email, "paul@example.org", R.id.user_ph_number, "5550123456",
                R.id.add_line_one, "1 Main Street", R.id.zip_code, "02110", R.id.raceTv, "Others",
                R.id.nokEt, "Eva Novak", R.id.relationShipToParentEt, "Spouse", R.id.emergency_contact_et, "5550123457",
                R.id.insurance_company_name, "Acme Health", R.id.policy_number_et, "P-77", R.id.groupNumberEt, "G-9"};
        for (int i = 0; i < entries.length; i += 2) {
            type(screen.get(), (Integer) entries[i], (String) entries[i + 1]);
        }
        screen.get().findViewById(R.id.user_dob).performClick();
        TestSupport.idle();
        ((SignUpFragment.DatePickerFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("datePicker")).onDateSet(null, 1980, 4, 12);
        // Recreating destroys and rebuilds the activity as a rotation does; the fields and picked
        // date must come back from saved state for the submission to hold them.
        screen.recreate();
        ((androidx.appcompat.widget.Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_item_done, 0);
        assertTrue(TestSupport.idleUntil(() -> server.find("sign-ups", "user-name", "pnovak") != null, 10000));
        Calendar dob = Calendar.getInstance();
        // The birth date is stored as epoch milliseconds in a string; read back through the
        // default time zone, the day of month should be the picked 12.
        dob.setTimeInMillis(Long.parseLong(StandInServer.str(server.find("sign-ups", "user-name", "pnovak"), "dob")));
        assertEquals(12, dob.get(Calendar.DAY_OF_MONTH));
    }
}
