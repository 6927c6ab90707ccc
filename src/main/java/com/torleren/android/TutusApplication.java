/*
 * Sets up app-wide services when the process starts: a default Calligraphy font, the Facebook SDK
 * with event logging, Fresco image loading, the saved locale and two Firebase Messaging topics. If
 * a login token is stored, it requests the user's profile and either caches the name and image
 * through UserHelper or, when the reply is marked unauthorized, sends the user to LoginActivity.
 * onCreate and onConfigurationChanged both pass a Configuration to LocaleUtils.updateConfig, so
 * the locale chosen at startup is applied again on each configuration change.
 */
package com.torleren.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TutusApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before any activity inflates views, so every TextView that does not set its
        // own fontPath attribute uses visby_medium.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/visby_medium.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        //FACEBOOK
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        //FRESCO INIT
        Fresco.initialize(this);

        // getToken is read twice. A null result skips the profile request entirely, so a user
        // without a token is not redirected.
        if (TokenHelper.getToken(getApplicationContext()) != null) {
            WebApiHelper.getUserProfile(TokenHelper.getToken(getApplicationContext()), new WebApiHelper.UserProfileCallback() {
                @Override
                public void onUserProfile(String email, String firstName, String lastName, String phoneNumber, String phoneCode, String profileImage, int totalTripCount, int totalTripDistance, boolean unauthorized) {
                    if (!unauthorized) {
                        // First and last name are joined with one space, so "Ada" and "Lovelace"
                        // give "Ada Lovelace".
                        UserHelper.setFullName(getApplicationContext(), firstName + " " + lastName);
                        UserHelper.setProfileImage(getApplicationContext(), profileImage);
                    } else {
                        // The activity is started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK drops the existing activities, so
                        // back cannot return behind the login screen.
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            });
        }

        // Builds a Locale from the language string saved by UserHelper, then applies it to the
        // base context's current configuration.
        LocaleUtils.setLocale(new Locale(UserHelper.getLocale(getApplicationContext())));
        LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());

        FirebaseMessaging.getInstance().subscribeToTopic("rider");
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        //Check internet connectivity
        if (!isNetworkConnected())
            Toast.makeText(getApplicationContext(), R.string.internet_baglanti_uyarisi, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes each new configuration to the same LocaleUtils.updateConfig call that onCreate
        // makes, so the locale set there is applied again.
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }

    /**
     * Returns true whenever ConnectivityManager reports an active NetworkInfo and false when it
     * returns null. onCreate uses the false case to show a long toast.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        }
        return false;
    }
}
