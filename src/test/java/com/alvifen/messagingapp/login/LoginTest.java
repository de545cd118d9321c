/*
 * Covers phone sign-in from the launcher and first-time profile setup. The SIM country set before
 * each test decides the default dial code. signInOn types a number, sends it, reads the matching
 * code from smsCode and verifies it, and returns the one screen that opens next. The first test
 * checks how the dial-code spinner and field stay in step, and that the setupSettings preference
 * decides between setup and the chat list. The other tests check the error paths, the two-minute
 * resend lock, and what setup writes to the database and preferences.
 */
package com.alvifen.messagingapp.login;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvifen.messagingapp.AppTestBase;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.Start;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 phone sign-in from the launcher and J2 first profile setup. */
public class LoginTest extends AppTestBase {

    @Before
    public void turkishSim() {
        // With a "tr" SIM the login screen starts on the +90 dial code.
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso("tr");
    }

    @Test
    public void signInFromTheSimCountryOpensSetupFirstAndMainAfterSetup() throws Exception {
        Activity login = Start.launch();
        Spinner spinner = login.findViewById(R.id.spinner);
        EditText country = login.findViewById(R.id.etCountryCode);
        assertTrue(spinner.getSelectedItem().toString().endsWith("(+90)"));
        assertEquals("90", country.getText().toString());
        // Typing the code of the spinner's first entry must move the selection to position 0, so
        // the field drives the spinner.
        country.setText(CountryCodes.getCode(spinner.getItemAtPosition(0).toString()));
        idle();
        assertEquals(0, spinner.getSelectedItemPosition());
        country.setText("44");
        idle();
        assertTrue(spinner.getSelectedItem().toString().endsWith("(+44)"));
        assertEquals("44", country.getText().toString());

        // With no setup flag, a new sign-in opens SetupActivity and the login screen finishes.
        assertEquals(SetupActivity.class.getName(), signInOn(login, "7700900123", "+447700900123"));
        assertTrue(login.isFinishing());

        // Signed out; setup was done before: the next sign-in goes straight to the chat list.
        FirebaseAuth.resetForTests();
        // Signs out and marks setup as done. The next login should then skip setup.
        prefs().edit().putBoolean(PREFS + ".setupSettings", true).commit();
        login = Start.launch();
        // The relaunched screen starts on the SIM default again, so the same local digits give a
        // +90 number.
        assertEquals(MainActivity.class.getName(), signInOn(login, "5551234567", "+905551234567"));
    }

    @Test
    public void signInErrorsAndTheResendTimer() throws Exception {
        Activity login = Start.launch();
        EditText number = login.findViewById(R.id.etNumber);
        EditText code = login.findViewById(R.id.etVerification);
        TextView status = login.findViewById(R.id.tvStatus);
        View resend = login.findViewById(R.id.btResend);

        login.findViewById(R.id.btSend).performClick();
        idle();
        assertEquals(login.getString(R.string.invalid_number), String.valueOf(number.getError()));
        assertTrue(login.findViewById(R.id.btSend).isShown());
        // An empty number is rejected before any request is made, so nothing is logged under the
        // FirebaseAuth tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").isEmpty());

        number.setText("12");
        number.setError(null);
        login.findViewById(R.id.btSend).performClick();
        idle();
        // "12" gets past the empty check but fails verification, which leaves the number entry
        // visible and Resend enabled.
        assertEquals(login.getString(R.string.invalid_number), String.valueOf(number.getError()));
        assertEquals(login.getString(R.string.status_verification_failed), status.getText().toString());
        assertTrue(number.isShown());
        assertFalse(code.isShown());
        assertTrue(resend.isEnabled());

        // The number is mended and sent again through Resend, which waits two minutes before the next.
        number.setText("5551234567");
        // The number is sent through Resend. Once the code is sent, Resend stays disabled for two
        // minutes.
        resend.performClick();
        idle();
        assertEquals(login.getString(R.string.status_code_sent), status.getText().toString());
        assertTrue(code.isShown());
        assertFalse(resend.isEnabled());

        login.findViewById(R.id.btVerify).performClick();
        idle();
        // Verifying with an empty code is rejected on the screen itself.
        assertEquals(login.getString(R.string.not_empty), String.valueOf(code.getError()));

        // Picks a code that differs from the real one whatever that code is, so the attempt always
        // fails.
        code.setText(smsCode("+905551234567").equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btVerify).performClick();
        idle();
        assertEquals(login.getString(R.string.invalid_code), String.valueOf(code.getError()));
        assertEquals(login.getString(R.string.status_sign_in_failed), status.getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());

        // At 119 s Resend is still locked. After 2 s more (121 s in all) it is enabled again and
        // shows its resend label.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(resend.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertEquals(login.getString(R.string.resend_phone_auth), ((TextView) resend).getText().toString());
    }

    @Test
    public void setupSavesTheNameAndOpensTheChatList() throws Exception {
        FirebaseUser user = signIn("+905551234567");
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        EditText name = setup.findViewById(R.id.etSetupName);

        // A name of only spaces counts as empty. Nothing is written to Users or the preferences,
        // and no screen opens.
        name.setText("   ");
        setup.findViewById(R.id.btSetupDone).performClick();
        idle();
        assertEquals(setup.getString(R.string.not_empty), String.valueOf(name.getError()));
        assertFalse(read("Users").exists());
        assertFalse(prefs().contains(PREFS + ".name") || prefs().contains(PREFS + ".setupSettings"));
        assertNull(shadowOf(setup).getNextStartedActivity());

        // The saved name is trimmed. The user node also gets the phone number, an empty photoURL,
        // connected false and a numeric lastOnline.
        name.setText(" Ayla Kaya ");
        setup.findViewById(R.id.btSetupDone).performClick();
        idle();
        Map<?, ?> node = (Map<?, ?>) read("Users/" + user.getUid()).getValue();
        assertEquals("Ayla Kaya", node.get("name"));
        assertEquals("+905551234567", node.get("phoneNumber"));
        assertEquals("", node.get("photoURL"));
        assertEquals(false, node.get("connected"));
        assertTrue(node.get("lastOnline") instanceof Long);
        assertEquals("Ayla Kaya", prefs().getString(PREFS + ".name", null));
        assertTrue(prefs().getBoolean(PREFS + ".setupSettings", false));
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    /** Types the number, sends, types the code from the "SMS", verifies; gives the one screen opened. */
    private static String signInOn(Activity login, String number, String fullNumber) {
        ((EditText) login.findViewById(R.id.etNumber)).setText(number);
        login.findViewById(R.id.btSend).performClick();
        idle();
        assertEquals(login.getString(R.string.status_code_sent),
                ((TextView) login.findViewById(R.id.tvStatus)).getText().toString());
        assertFalse(login.findViewById(R.id.numberLay).isShown());
        assertFalse(login.findViewById(R.id.btResend).isEnabled());
        ((EditText) login.findViewById(R.id.etVerification)).setText(smsCode(fullNumber));
        login.findViewById(R.id.btVerify).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        String next = shadowOf(login).getNextStartedActivity().getComponent().getClassName();
        // A second started activity here would mean verifying opened more than one screen.
        assertNull("Verify opens one screen", shadowOf(login).getNextStartedActivity());
        return next;
    }

}
