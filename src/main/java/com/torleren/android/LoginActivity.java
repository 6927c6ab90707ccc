/*
 * Hosts the login flow: four fragments from the layout, switched by a ViewFlipper. The public
 * fields expose the fragments, the flipper and shared state to code that holds the activity. An
 * intent extra "go" equal to "activation" opens child 3 and starts the SMS countdown with the
 * stored phone number and token. Fine location is requested on each onCreate. Back returns to
 * child 0 before the activity is left.
 */
package com.torleren.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torleren.android.fragments.LoginFragment;
import com.torleren.android.fragments.RegisterFragment;
import com.torleren.android.fragments.SMSActivationFragment;
import com.torleren.android.fragments.SplashFragment;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends FragmentActivity {

    public LoginFragment loginFragment;
    public SMSActivationFragment smsActivationFragment;
    public RegisterFragment registerFragment;
    public SplashFragment splashFragment;

    public ViewFlipper vfLogin;

    /**
     * This field and the two Facebook fields are public and are not assigned anywhere in this
     * class.
     */
    public CountDownTimer countDownTimer;

    public String facebookId;
    public String facebookAccessToken;

    public LoginActivity() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        splashFragment = (SplashFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSplash);
        registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentRegister);
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLogin);
        smsActivationFragment = (SMSActivationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentActivation);

        vfLogin = (ViewFlipper) findViewById(R.id.vfLogin);

        Bundle extra = getIntent().getExtras();
        // The default "" keeps a missing "go" key from yielding null before equals is called.
        if (extra != null && extra.getString("go", "").equals("activation")) {
            vfLogin.setDisplayedChild(3);
            smsActivationFragment.setPhoneNumber(UserHelper.getPhone(this));
            smsActivationFragment.startCountDown(TokenHelper.getToken(this), true);
        }

        // This runs on every onCreate, including recreation after rotation, so the permission
        // prompt can appear again.
        checkPermissions();
    }

    void checkPermissions() {
        // Request code 1 is the value matched by case 1 in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onBackPressed() {
        // From any child other than 0, back returns to child 0 instead of leaving; only from child
        // 0 does it close the activity.
        if (vfLogin.getDisplayedChild() != 0) {
            vfLogin.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults[i] pairs with permissions[i]. An empty result array, as when the
                // request is interrupted, skips the loop.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.permission_warning, Toast.LENGTH_SHORT).show();
                        // A denial re-requests the permission, so the prompt repeats until it is
                        // granted, unless it was denied for good: the system then refuses every
                        // request at once, without a prompt.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                            checkPermissions();
                    }
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by Calligraphy so that its font settings apply to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
