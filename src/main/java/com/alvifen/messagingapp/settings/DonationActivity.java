/*
 * Runs a one-time donation through a Play Billing client owned by this activity. A Donate tap
 * clears the status and connects if needed. queryDonation then fetches the product details and
 * launches the purchase screen. The outcome arrives later in purchasesUpdatedListener, which sets
 * the status text. Failures at any step end in showFailed, and the connection is closed when the
 * activity is destroyed.
 */
package com.alvifen.messagingapp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvifen.messagingapp.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

/**
 * Donation screen. Donate connects to Google Play Billing, looks up the in-app product "donation"
 * and launches its purchase flow. Only a purchased donation thanks the user (it is then consumed,
 * so it can be given again); every other answer shows that the donation did not go through.
 */
public class DonationActivity extends AppCompatActivity {

    /**
     * This is both the product id that is queried and the one a purchase must contain to count.
     */
    private static final String DONATION_SKU = "donation";

    private SharedPreferences prefs;
    /**
     * The same name SetupActivity uses, so both screens read and write one preferences file.
     */
    private String prefsName = "com.alvifen.messagingapp";

    private Button donateButton;
    private TextView statusText;

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // A theme value of 0, which is also the default when nothing is saved, selects the dark
        // theme; any other value selects the light one. It is set before setContentView so the
        // layout uses it.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_donation);

        donateButton = (Button) findViewById(R.id.btDonate);
        statusText = (TextView) findViewById(R.id.tvDonationStatus);

        // purchasesUpdatedListener is a field initializer, so it is already set when this runs
        // even though it is declared further down. enablePendingPurchases must be called before
        // build, or build throws.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the status first keeps an earlier thanks or failure from showing while
                // this attempt runs.
                statusText.setText("");
                if(billingClient.isReady()) {
                    queryDonation();
                } else {
                    // startConnection reports back asynchronously, and only a setup that returns
                    // OK goes on to the query.
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                queryDonation();
                            } else {
                                showFailed();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // The next Donate click connects again.
                        }
                    });
                }
            }
        });
    }

    // look the donation product up and launch its purchase flow
    private void queryDonation() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(DONATION_SKU))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A non-OK answer, or no details for the product, ends the attempt with the
                // failure text.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    showFailed();
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                // The first details entry is used. A launch that returns OK only means the
                // purchase screen opened; its outcome comes through purchasesUpdatedListener, not
                // here.
                BillingResult launchResult = billingClient.launchBillingFlow(DonationActivity.this, flowParams);
                if(launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showFailed();
                }
            }
        });
    }

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Example: a cancelled flow gives a non-OK code, and a pending payment has the state
            // PENDING. Both leave purchased false and show the failure text.
            boolean purchased = false;
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for(Purchase purchase : purchases) {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && purchase.getSkus().contains(DONATION_SKU)) {
                        purchased = true;
                        // consume the donation so it can be bought again
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        // Consuming is started for each purchased donation, and the thanks text is
                        // shown without waiting for it to finish.
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                            }
                        });
                    }
                }
            }
            if(purchased) {
                statusText.setText(R.string.donation_thanks);
            } else {
                showFailed();
            }
        }
    };

    private void showFailed() {
        statusText.setText(R.string.donation_failed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection that the Donate click opened.
        billingClient.endConnection();
    }
}
