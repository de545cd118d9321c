/*
 * Signs a user in with Firebase phone-number authentication. The user picks a country or types its
 * dialing code, enters a number and requests an SMS code, and either the typed code or an
 * automatic verification yields a credential for sign-in. Button clicks drive the steps, and the
 * verification callbacks report back through the shared fields verificationId, resendToken and
 * verifyInProgress and through a status line. The auth state listener is active only between
 * onStart and onStop, and it leaves for a setup or main screen once a user exists. A two-minute
 * timer gates the resend button to match the two-minute verification timeout.
 */
package com.alvifen.messagingapp.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;

/**
 * A single click listener for the send, verify and resend buttons, which are dispatched by view id
 * in onClick.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PhoneAuthActivity";

    /**
     * Bundle key under which verifyInProgress survives recreation, so onStart can restart an
     * interrupted verification.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    /**
     * Set by onCodeSent and read by the verify click; it pairs with the typed SMS code to build a
     * credential.
     */
    private String verificationId;
    /**
     * Token from onCodeSent, passed back through resendVerification when the user asks for another
     * code.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private boolean verifyInProgress = false;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private SharedPreferences preferences;
    /**
     * Used both as the SharedPreferences file name and as the prefix of the setupSettings flag key
     * that the auth listener reads.
     */
    private String preferencesName = "com.alvifen.messagingapp";

    private TextView statusText;
    private EditText numberInput;
    private EditText codeInput;
    private EditText countryCodeInput;
    private Button sendButton;
    private Button verifyButton;
    private Button resendButton;
    private LinearLayout numberLayout;
    private Spinner countrySpinner;
    /**
     * Guards the two-way sync between the spinner and the code field: it is true while the spinner
     * writes the field, so the text watcher does not move the spinner back. It starts true, so
     * typed codes are ignored until the spinner's listener has run once.
     */
    private boolean suppressCountrySync=true;
    /**
     * Counts down the two minutes before resend is offered again; its onFinish re-enables the
     * button that the send and resend clicks leave waiting.
     */
    private CountDownTimer resendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setTheme(R.style.AppTheme_LightTheme);
        setContentView(R.layout.activity_login);
        // Restores verifyInProgress here, before onStart reads it.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        statusText = findViewById(R.id.tvStatus);
        numberInput = findViewById(R.id.etNumber);
        codeInput = findViewById(R.id.etVerification);
        countryCodeInput = findViewById(R.id.etCountryCode);
        sendButton = findViewById(R.id.btSend);
        verifyButton = findViewById(R.id.btVerify);
        resendButton = findViewById(R.id.btResend);
        sendButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        numberLayout=findViewById(R.id.numberLay);
        numberInput.requestFocus();
        countrySpinner=findViewById(R.id.spinner);
        preferences= getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        auth = FirebaseAuth.getInstance();
        // Initialize a new CountDownTimer instance
        resendTimer=new CountDownTimer(2*60*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendButton.setText(getString(R.string.resend_phone_auth) +" "+ String.valueOf(millisUntilFinished / 1000));
            }
            public void onFinish() {
                resendButton.setText(getString(R.string.resend_phone_auth));
                resendButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                resendButton.setEnabled(true);
            }
        };
        // Reacts to sign-in by leaving this screen, and only logs when no user is present.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // A missing flag reads as false, so a user without a saved setupSettings flag
                    // goes to SetupActivity. finish() removes the login screen from the back stack
                    // in both branches.
                    if(!preferences.getBoolean(preferencesName + ".setupSettings",false)) {
                        Log.d("@@@@", "onAuthStateChanged:signed_in:" + user.getUid());
                        Intent intent = new Intent(LoginActivity.this, SetupActivity.class);
                        startActivity(intent);
                        finish();
                    } else {

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Log.d("@@@@", "onAuthStateChanged:signed_out");
                }
            }
        };
        // The adapter supplies country names, and the SIM's ISO country preselects one; a lookup
        // result of -1 leaves the default selection. Any exception from the lookup is printed and
        // ignored, so the screen still opens.
        CountryCodes codes=new CountryCodes(this);
        countrySpinner.setAdapter(codes);
        TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        try {
            int index = CountryCodes.getIndex(manager.getSimCountryIso());
            if (index > -1) {
                countrySpinner.setSelection(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The flag is set around setText so the TextWatcher below skips the change that
                // this write causes.
                suppressCountrySync=true;
                String code = CountryCodes.getCode(adapterView.getSelectedItem().toString());
                countryCodeInput.setText(code);
                suppressCountrySync=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        countryCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(!suppressCountrySync) {
                    // Typing a dialing code selects the matching country; -1 means no match, and
                    // the spinner stays as it is.
                    int index = CountryCodes.getCodeToIndex(countryCodeInput.getText().toString());
                    if (index > -1)
                        countrySpinner.setSelection(index);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Results of verifyPhoneNumber arrive here, both for the first request and for resends.
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
                verifyInProgress = false;
                showStatusForCredential(STATE_VERIFY_SUCCESS, credential);
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                verifyInProgress = false;
                resendTimer.cancel();
                resendButton.setText(getString(R.string.resend_phone_auth));
                resendButton.setEnabled(true);
                resendButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                numberLayout.setVisibility(View.VISIBLE);
                codeInput.setVisibility(View.GONE);
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    numberInput.setError(getString(R.string.invalid_number));
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.quota_exceeded),
                            Snackbar.LENGTH_SHORT).show();
                }
                showStatus(STATE_VERIFY_FAILED);
            }

            // Stores the id and the token for the later verify and resend clicks.
            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                LoginActivity.this.verificationId = verificationId;
                resendToken = token;
                showStatus(STATE_CODE_SENT);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = auth.getCurrentUser();
        handleCurrentUser(currentUser);
        // After recreation in the middle of a verification, the saved flag restarts it with the
        // current inputs. handleCurrentUser runs first, so a signed-in user gets the success
        // state.
        if (verifyInProgress && validateInputs()) {
            startVerification("+"+countryCodeInput.getText().toString() + numberInput.getText().toString());
        }
        // The listener is registered here and removed in onStop, so navigation on sign-in happens
        // only while the activity is visible. Firebase also invokes the listener on registration,
        // which sends an already signed-in user onward.
        if (authStateListener != null) {
            auth.addAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            auth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks, which would otherwise keep updating the button after the activity
        // is destroyed.
        resendTimer.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(KEY_VERIFY_IN_PROGRESS, verifyInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        verifyInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    /**
     * The 120-second provider timeout matches the resend countdown, and the results go to
     * verificationCallbacks scoped to this activity. The flag is set once the request is issued
     * and is saved across recreation.
     */
    private void startVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                120L,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks);
        verifyInProgress = true;
    }

    /**
     * Builds a credential from the stored verificationId and the typed code, then signs in. A
     * wrong code surfaces in signInWithCredential's failure branch.
     */
    private void verifyCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    /**
     * Makes the same request as startVerification but adds the stored resend token; it leaves
     * verifyInProgress unchanged.
     */
    private void resendVerification(String phoneNumber,
                                    PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                120L,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks,
                token);
    }

    /**
     * Shared by manual code entry and automatic verification. On success the auth listener opens
     * the next screen.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Success only updates the status; the auth state listener handles leaving
                        // the screen.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            FirebaseUser user = task.getResult().getUser();
                            showStatusForUser(STATE_SIGNIN_SUCCESS, user);
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // Only an invalid-credentials failure is pinned on the code field;
                            // other failures show just the generic sign-in failed status.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                codeInput.setError(getString(R.string.invalid_code));
                            }
                            showStatus(STATE_SIGNIN_FAILED);
                        }
                    }
                });
    }

    /**
     * Status codes that the show helpers and the callbacks pass to applyState.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_VERIFY_SUCCESS = 4;
    private static final int STATE_SIGNIN_FAILED = 5;
    private static final int STATE_SIGNIN_SUCCESS = 6;


    private void showStatus(int state) {
        applyState(state, auth.getCurrentUser(), null);
    }

    /**
     * Maps the current user to a state: null gives STATE_INITIALIZED, which clears the status
     * text.
     */
    private void handleCurrentUser(FirebaseUser user) {
        if (user != null) {
            showStatusForUser(STATE_SIGNIN_SUCCESS, user);
        } else {
            showStatus(STATE_INITIALIZED);
        }
    }

    private void showStatusForUser(int state, FirebaseUser user) {
        applyState(state, user, null);
    }

    private void showStatusForCredential(int state, PhoneAuthCredential credential) {
        applyState(state, null, credential);
    }

    /**
     * Updates the status text, and the code field on verification success. No branch reads user,
     * and STATE_SIGNIN_SUCCESS changes nothing.
     */
    private void applyState(int state, FirebaseUser user, PhoneAuthCredential credential) {
        switch (state) {
            case STATE_INITIALIZED:
                statusText.setText(null);
                break;
            case STATE_CODE_SENT:
                statusText.setText(R.string.status_code_sent);
                break;
            case STATE_VERIFY_FAILED:
                statusText.setText(R.string.status_verification_failed);
                break;
            case STATE_VERIFY_SUCCESS:
                statusText.setText(R.string.status_verification_succeeded);
                if (credential != null) {
                    // Instant validation yields no SMS code, so a placeholder string fills the
                    // field instead.
                    if (credential.getSmsCode() != null) {
                        codeInput.setText(credential.getSmsCode());
                    } else {
                        codeInput.setText(R.string.instant_validation);
                    }
                }

                break;
            case STATE_SIGNIN_FAILED:
                statusText.setText(R.string.status_sign_in_failed);
                break;
            case STATE_SIGNIN_SUCCESS:
                break;
        }
    }

    /**
     * Only the number decides validity, and an empty country code is flagged only when the number
     * is empty too. For example, code "1" with an empty number marks only the number field and
     * returns false.
     */
    private boolean validateInputs() {
        boolean valid = true;
        String phoneNum = numberInput.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            if (TextUtils.isEmpty(countryCodeInput.getText().toString())) {
                countryCodeInput.setError(getString(R.string.invalid_number));
            }
            numberInput.setError(getString(R.string.invalid_number));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSend:
                // Valid input switches to the code stage: send hides, verify and resend appear,
                // the number row hides and the resend countdown starts. The number is "+" plus
                // code plus number, so "1" and "5550100" give "+15550100".
                if (validateInputs()) {
                    startVerification("+"+countryCodeInput.getText().toString() + numberInput.getText().toString());
                    sendButton.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.VISIBLE);
                    resendButton.setVisibility(View.VISIBLE);
                    numberLayout.setVisibility(View.GONE);
                    codeInput.setVisibility(View.VISIBLE);
                    resendTimer.start();
                }
                break;
            case R.id.btVerify:
                String code = codeInput.getText().toString();
                // An empty code returns early, leaving the stage unchanged.
                if (TextUtils.isEmpty(code)) {
                    codeInput.setError(getString(R.string.not_empty));
                    return;
                }
                verifyCode(verificationId, code);
                break;
            case R.id.btResend:
                // Disables and greys the resend button until the restarted timer finishes. Calling
                // cancel before start restarts the full two minutes instead of continuing an older
                // count.
                resendVerification("+"+countryCodeInput.getText().toString() + numberInput.getText().toString(), resendToken);
                resendButton.setEnabled(false);
                resendButton.setBackgroundColor(getResources().getColor(R.color.textColor));
                numberLayout.setVisibility(View.GONE);
                codeInput.setVisibility(View.VISIBLE);
                resendTimer.cancel();
                resendTimer.start();
                break;
        }
    }
}
