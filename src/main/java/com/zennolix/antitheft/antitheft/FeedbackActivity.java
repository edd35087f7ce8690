/*
 * Collects a subject and a message from two text fields and, when both are non-empty, hands them
 * to an email app chooser, or shows an error toast otherwise. Ads are set up only if the network
 * is available when the screen is created. In that case a banner is loaded, and an interstitial is
 * loaded that back-press shows if it is ready. The interstitial asks for a new ad after it closes
 * or fails, so one object is reused for the whole screen.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennolix.antitheft.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * These view fields are filled by initViews, which has to run before the click listener reads
     * them.
     */
    private EditText messageEdit, subjectEdit;
    private Button sendButton;
    /**
     * Stays null when there was no network at creation, which is why onBackPressed checks for
     * null.
     */
    private InterstitialAd interstitialAd;


    private void initViews() {
        sendButton = findViewById(R.id.send_feedback);
        subjectEdit = findViewById(R.id.feedbackSubject);
        messageEdit = findViewById(R.id.feedbackMsg);
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if it has finished loading, and the activity still goes back
        // straight afterwards, so closing it returns past this screen.
        if(interstitialAd != null){
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // check internet connection
        if (new ConnectivityChecker(this).isNetworkAvailable()){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            // admob
            loadInterstitialAd();
            //adview admob
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(new AdRequest.Builder().build());
        }
        // initialise views
        initViews();

        // send feedback button
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if no content
                String subject = subjectEdit.getText().toString();
                String message = messageEdit.getText().toString();
                // Only emptiness is checked, not blanks, so a subject of a single space passes,
                // and both fields must have text or the toast appears.
                if(!subject.isEmpty() && !message.isEmpty()){
                    // send with email app intent
                    sendFeedbackEmail(subject, message);
                }else {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_error_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void loadInterstitialAd(){
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // The listener is attached after loadAd was called, and it reuses the same AdRequest for
        // every later request.
        interstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // A fresh ad is requested once the shown one closes, so a later back press can
                // show another.
                interstitialAd.loadAd(adRequest);

            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }


    private void sendFeedbackEmail(String subject, String message){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array of recipients, not a single String.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.choose_app_to_send_mail)));
    }
}
