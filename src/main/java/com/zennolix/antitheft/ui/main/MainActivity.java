/*
 * The main screen, with a tab pager, a navigation drawer and an interstitial ad that is tried on
 * back press. It also keeps the user out until setup is done. The view model's patternCreateNeed
 * value decides what opens. True launches pattern creation. False launches overlay validation,
 * unless the overlay is already marked as checked. Both screens report back through
 * onActivityResult, which either sets the view model's overlay flag or finishes the activity.
 */
package com.zennolix.antitheft.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;

import com.zennolix.antitheft.R;
import com.zennolix.antitheft.base.BaseActivity;
import com.zennolix.antitheft.databinding.ActivityMainBinding;
import com.zennolix.antitheft.ui.newpattern.CreateNewPatternActivity;
import com.zennolix.antitheft.ui.overlay.activity.OverlayValidationActivity;
import com.zennolix.antitheft.util.ads.InterstitialAdHelper;
import com.zennolix.antitheft.util.intent.AppIntents;
import com.google.android.material.navigation.NavigationView;

public final class MainActivity extends BaseActivity<MainViewModel>
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that let onActivityResult tell the two setup screens apart.
     */
    private static final int PATTERN_CREATE_REQUEST_CODE = 2002;
    private static final int OVERLAY_VALIDATION_REQUEST_CODE = 2003;

    private ActivityMainBinding binding;
    /**
     * Stays null if setup in onCreate throws; the try around showInterstitial then catches the
     * resulting exception.
     */
    private InterstitialAdHelper myInterstitial;

    @Override
    public Class<MainViewModel> getViewModelClass() {
        return MainViewModel.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PATTERN_CREATE_REQUEST_CODE:
                getViewModel().markOverlayChecked();
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            case OVERLAY_VALIDATION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    getViewModel().markOverlayChecked();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and is closed without leaving the screen.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // A failure to show the ad is printed and ignored, so back navigation still happens.
            try {
                myInterstitial.showInterstitial();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_mainn);

        // Ad setup errors are printed and skipped so that the pager and drawer still get set up.
        try {
            myInterstitial = new InterstitialAdHelper();
            myInterstitial.loadInterstitial(getApplicationContext(),
                    "ca-app-pub-0000000000000000/0000000000");
            myInterstitial.myPreLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }

        binding.viewPager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        binding.viewPager.addOnPageChangeListener(new PageSelectionListener());

        binding.drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        binding.navView.setNavigationItemSelectedListener(this);

        // Example: with no saved patterns the value is true, so pattern creation opens. When it
        // returns, the overlay flag is set, so a later false value opens nothing.
        getViewModel().getPatternCreateNeed().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isPatternCreateNeed) {
                if (isPatternCreateNeed) {
                    startActivityForResult(
                            CreateNewPatternActivity.Companion.createNewPatternIntent(MainActivity.this),
                            PATTERN_CREATE_REQUEST_CODE);
                } else if (!getViewModel().isOverlayChecked()) {
                    startActivityForResult(
                            OverlayValidationActivity.Companion.overlayValidationIntent(
                                    MainActivity.this, MainActivity.this.getPackageName()),
                            OVERLAY_VALIDATION_REQUEST_CODE);
                }
            }
        });
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_feedback:
                startActivity(AppIntents.INSTANCE.contactUs());
                break;
            case R.id.nav_rate_us:
                startActivity(AppIntents.INSTANCE.rateApp());
                break;
            case R.id.nav_share:
                startActivity(AppIntents.INSTANCE.shareApp());
                break;
            default:
                break;
        }

        // Runs for every item, including ids that match no case. Returning true shows the item as
        // selected.
        binding.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
