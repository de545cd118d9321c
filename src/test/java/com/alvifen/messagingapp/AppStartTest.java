/*
 * Checks the launch path: Start.launch() must run under MessagingApp and land on LoginActivity,
 * which shows a filled country spinner, a country code that agrees with its selection, a number
 * field and a Send button.
 */
package com.alvifen.messagingapp;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvifen.messagingapp.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsTheSignInScreenAfterTheApplicationStarts() throws Exception {
        Activity activity = Start.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MessagingApp);
        assertTrue(activity instanceof LoginActivity);
        Spinner spinner = activity.findViewById(R.id.spinner);
        // More than 200 entries means a full country list was loaded rather than a handful.
        assertTrue(spinner.getCount() > 200);
        // The regex keeps only the digits inside a trailing "(+NN)", so an entry ending "(+44)"
        // must leave "44" in the code field.
        assertEquals(((EditText) activity.findViewById(R.id.etCountryCode)).getText().toString(),
                spinner.getSelectedItem().toString().replaceAll(".*\\(\\+(\\d+)\\)$", "$1"));
        assertTrue(activity.findViewById(R.id.etNumber).isShown());
        assertEquals("Send", ((Button) activity.findViewById(R.id.btSend)).getText().toString());
    }
}
