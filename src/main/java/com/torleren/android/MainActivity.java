/*
 * Hosts the rider's main screen: a drawer menu that opens from the right, a fragment container
 * (fragmentMain) and an action bar whose flags and title follow the top back-stack entry. onCreate
 * sends the user to LoginActivity when no token is stored or the account is not activated.
 * Otherwise it wires the menu, installs the back-stack listener and asks the server for the
 * current request, then opens the trip, offers or rating screen depending on its status. The
 * fragments it shows are kept in public static fields, and onActivityResult uses them to forward
 * results by request code. A screen wake lock is held between onResume and onPause, and the back
 * key either pops a fragment or asks before exiting.
 */
package com.torleren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.fragments.DestekAnasayfaFragment;
import com.torleren.android.fragments.FragmentTrip;
import com.torleren.android.fragments.MyHistoryDetailFragment;
import com.torleren.android.fragments.MyHistoryFragment;
import com.torleren.android.fragments.MyInfoFragment;
import com.torleren.android.fragments.OdemeFragment;
import com.torleren.android.fragments.OfferDetailFragment;
import com.torleren.android.fragments.OffersFragment;
import com.torleren.android.fragments.PaylasDialog;
import com.torleren.android.fragments.RateTripFragment;
import com.torleren.android.fragments.ReviewTripFragment;
import com.torleren.android.fragments.SettingsFragment;
import com.torleren.android.fragments.SupportDetailFragment;
import com.torleren.android.fragments.SupportFragment;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity {

    ImageView masterProfileImage;
    TextView masterFullName;
    DrawerLayout drawerLayout;
    LinearLayout llMenuProfileName, llMenuHistory, llMenuInvite, llMenuPayment, llMenuSettings, llMenuLogout, llMenuSupport, llMenuMyInfo;
    RelativeLayout gif7;

    /**
     * The fragment the layout places in fragmentMain, captured in onCreate. Trip and offers
     * screens are added on top of it through its fragment manager, and place-picker results for
     * request codes 2 and 3 are forwarded to it.
     */
    public static Fragment mainFragment;
    /**
     * Static slots for the latest instance of each screen; menu handlers and the active-request
     * callback overwrite them with a new instance each time. onActivityResult calls into
     * myInfoFragment and odemeFragment, so results with codes 4, 5 or 6 need the matching field
     * set first, and onKeyDown reads tripFragment.
     */
    public static OffersFragment offersFragment;
    public static FragmentTrip tripFragment;
    public static RateTripFragment rateTripFragment;
    public static MyHistoryFragment myHistoryFragment;
    public static MyHistoryDetailFragment myHistoryDetailFragment;
    public static OdemeFragment odemeFragment;
    public static SettingsFragment settingsFragment;
    public static SupportFragment supportFragment;
    public static SupportDetailFragment supportDetailFragment;
    public static DestekAnasayfaFragment destekAnasayfaFragment;
    public static ReviewTripFragment reviewTripFragment;
    public static MyInfoFragment myInfoFragment;
    public static OfferDetailFragment offerDetailFragment;

    PowerManager.WakeLock wakeLock;

    /**
     * Runs LocaleUtils.updateConfig at construction time, which is before attachBaseContext and
     * onCreate.
     */
    public MainActivity() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation throws, only the message is logged and onCreate goes on to the view lookups
        // below.
        try {
            setContentView(R.layout.activity_main);
        }
        catch (Exception ex) {
            Log.d("sad", ex.getMessage());
        }


        // Looks up every view this activity uses; each id must exist in activity_main.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        llMenuProfileName = (LinearLayout) findViewById(R.id.llMenuProfileName);
        llMenuHistory = (LinearLayout) findViewById(R.id.llMenuHistory);
        llMenuInvite = (LinearLayout) findViewById(R.id.llMenuInvite);
        llMenuPayment = (LinearLayout) findViewById(R.id.llMenuPayment);
        llMenuSettings = (LinearLayout) findViewById(R.id.llMenuSettings);

        masterProfileImage = (ImageView) findViewById(R.id.masterProfileImage);

        masterFullName = (TextView) findViewById(R.id.masterFullName);
        llMenuLogout = (LinearLayout) findViewById(R.id.llMenuLogout);
        llMenuSupport = (LinearLayout) findViewById(R.id.llMenuSupport);
        llMenuMyInfo = (LinearLayout) findViewById(R.id.llMenuMyInfo);

        gif7 = (RelativeLayout) findViewById(R.id.gif7);

// Ekranı kapatmamak için yaptık.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // The wake lock is held while the activity is in the foreground: acquired in onResume and
        // released in onPause. Keep the acquire and release paired.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"My Tag");

        new ActionbarHelper(this);
        // Loads the stored profile image into the drawer header, scaled to 200x200 and
        // centre-cropped, and falls back to empty_personel2 if loading fails.
        Glide.with(this)
                .load(UserHelper.getProfileImage(this))
                .override(200, 200)
                .centerCrop()
                .error(R.drawable.empty_personel2)
                .crossFade()
                .into(masterProfileImage);
        masterFullName.setText(UserHelper.getFullName(this));
        // Initial action-bar flags. The back-stack listener restores this same value 12 when the
        // stack empties, so the two must stay in step.
        ActionbarHelper.setFlags(12);

        // Clears the launcher icon badge count once this screen opens.
        ShortcutBadger.removeCount(getApplicationContext());

        // Without a stored token the user goes straight to LoginActivity (the final else branch);
        // with a token, the activation flag decides.
        if (TokenHelper.getToken(MainActivity.this) != null) {

            boolean activated = UserHelper.getActivated(this);
            // An unactivated account is sent to the activation step with extra go=activation.
            // NEW_TASK with CLEAR_TASK removes this activity from the task, and none of the menu
            // listeners or the server call below are set up.
            if (!activated) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("go", "activation");
                startActivity(intent);
            }
            else {

                // Every menu listener, the back-stack listener and the active-request call from
                // here on sit inside this else branch, so they exist only for an activated user
                // with a token.
                llMenuLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the session through UserHelper, then finishes this activity
                        // before opening LoginActivity, so back does not return here.
                        UserHelper.logout(MainActivity.this);
                        finish();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                });

                llMenuMyInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each menu item builds a fresh fragment, replaces the container's content
                        // with it and pushes a back-stack entry whose name the listener below maps
                        // to an action-bar title. The drawer opens from the right, hence
                        // Gravity.RIGHT when closing it.
                        myInfoFragment = new MyInfoFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, myInfoFragment).addToBackStack("myInfo").commit();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                });


                llMenuHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myHistoryFragment = new MyHistoryFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, myHistoryFragment).addToBackStack("myHistory").commit();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                });


        llMenuPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                odemeFragment = new OdemeFragment();
                // The back-stack name odeme must match the listener's case so that the payment
                // title appears.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, odemeFragment).addToBackStack("odeme").commit();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });


        llMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsFragment = new SettingsFragment();
                // Pushed as settingsFragmentTag, which the listener titles with R.string.settings.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, settingsFragment).addToBackStack("settingsFragmentTag").commit();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });


        llMenuSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            destekAnasayfaFragment = new DestekAnasayfaFragment();
            // Opens the help home screen under destekAnasayfaFragmentTag, which the listener
            // titles with R.string.yardim.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, destekAnasayfaFragment).addToBackStack("destekAnasayfaFragmentTag").commit();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });


llMenuInvite.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // The invite item shows PaylasDialog as a dialog instead of replacing the container, so it
        // adds no back-stack entry and leaves the drawer open.
        PaylasDialog paylasDialog = new PaylasDialog();
        paylasDialog.show(getSupportFragmentManager(), "PaylasDialog");
    }
});


                // Taken before any transaction runs, so this is the fragment the layout placed in
                // fragmentMain.
                mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
                getSupportFragmentManager().addOnBackStackChangedListener(
                        new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                // Runs after every push and pop. When there are entries, the name
                                // of the top entry (index count - 1) picks the action-bar flags
                                // and title; an empty stack resets the flags.
                                String tag = "";
                                if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                    tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();



                    // Debug trace that logs the name of every entry, bottom to top, on each
                    // change.
                    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                        String tag2 = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                        Log.d("oozzeell" + i + ": ", tag2);
                    }
                    Log.d("\n\n\n\n","");


                                    // Example: after myHistory and then myHistoryDetail are
                                    // pushed, the top tag is myHistoryDetail and the bar gets
                                    // flags 18 with the trip-detail title. Popping once makes
                                    // myHistory the top again and brings its title back. A tag not
                                    // listed here leaves the bar unchanged.
                                    if(tag.equals("myInfo")) {
                                        ActionbarHelper.setFlags(19);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.bilgilerim));
                                    }
                                    else if (tag.equals("requests")) {
                                        ActionbarHelper.setFlags(52);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.teklifler));
                                    }
                                    else if (tag.equals("myHistory")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.gecmis_yolculuklarim));
                                    }
                                    else if (tag.equals("myHistoryDetail")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.yolculuk_detayi));
                                    }
                                    else if (tag.equals("odeme")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.odeme));
                                    }
                                    else if (tag.equals("offerDetail")) {
                                        ActionbarHelper.setFlags(22);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.cagir_gelsin));
                                    }
                                    else if (tag.equals("trip")) {
                                        // trip only changes the flags and keeps whatever title was
                                        // set last; destekAnasayfa2FragmentTag below does the
                                        // same.
                                        ActionbarHelper.setFlags(12);
                                    }
                                    else if (tag.equals("rateTripFragmentTag")) {
                                        ActionbarHelper.setFlags(48);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.yolculugu_puanla));
                                    }
                                    else if (tag.equals("reviewTripFragmentTag")) {
                                        ActionbarHelper.setFlags(19);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.yolculugunuz_hakkinda));
                                    }
                                    else if (tag.equals("settingsFragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.settings));
                                    }
                                    else if (tag.equals("supportFragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.bir_konu_secin));
                                    }
                                    else if (tag.equals("supportDetailFragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.daha_fazla_bilgi_verin));
                                    }
                                    else if (tag.equals("destekAnasayfaFragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.yardim));
                                    }
                                    else if (tag.equals("destekAnasayfa2FragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                    }
                                    else if (tag.equals("destekAnasayfa3FragmentTag")) {
                                        ActionbarHelper.setFlags(18);
                                        ActionbarHelper.setTitle(getResources().getString(R.string.yardim));
                                    }

                                }
                                else {
                                    Log.d("oozzeell:","bos");


                                    // Back at the base screen: flags 12, the same value onCreate
                                    // sets.
                                    ActionbarHelper.setFlags(12);
                                }
                            }
                        });


                /// Https http 'den mobile ile açılırsa ///
                if (getIntent() != null && getIntent().getAction() == Intent.ACTION_VIEW && getIntent().getData().getHost().equals("rideapp.example") && getIntent().getData().getPath().contains("payment/mollie/payment-accepted")) {

                    // Reached when the activity is opened by a VIEW intent whose host and path
                    // match the payment-accepted return. The trip screen is added over
                    // mainFragment under the trip tag before the active-request call below runs,
                    // and that call may add its own screen on top.
                    tripFragment = new FragmentTrip();
                    LoadingGifHelper.LoadingKapa(gif7);
                    // add keeps mainFragment underneath, so popping the trip entry shows it again.
                    mainFragment.getFragmentManager().beginTransaction().add(R.id.fragmentMain, tripFragment).addToBackStack("trip").commit();
                }

                if (TokenHelper.getToken(MainActivity.this) != null) {

                    // Asks the server for the rider's current request. gif7 is hidden on every
                    // path except code 902.
                    WebApiHelper.activeRequest(TokenHelper.getToken(MainActivity.this), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                            try {
                                // The body's code field drives the branch: 0 is handled as a
                                // result, 902 sends the user to login, and any other value goes to
                                // ErrorHelper.
                                String code = data.getString("code");
                                if (code.equals("0")) {
                                    if (data.has("request")) {
                                        try {
                                            JSONObject reqObject= data.getJSONObject("request");
                                            int status = reqObject.getInt("Status");
                                            // Status 1, 2 or 5 opens the trip screen, 0 opens
                                            // offers and 6 may open rating; any other status only
                                            // hides the loader. commitAllowingStateLoss is used
                                            // because the response can arrive after the activity
                                            // has saved its state, where commit() would throw
                                            // IllegalStateException.
                                            if (status == 1 || status == 2 || status == 5) {
                                                tripFragment = new FragmentTrip();
                                                LoadingGifHelper.LoadingKapa(gif7);
                                                mainFragment.getFragmentManager().beginTransaction().add(R.id.fragmentMain, tripFragment).addToBackStack("trip").commitAllowingStateLoss();
                                            }
                                            else if (status == 0) {
                                                offersFragment = new OffersFragment();
                                                LoadingGifHelper.LoadingKapa(gif7);
                                                mainFragment.getFragmentManager().beginTransaction().add(R.id.fragmentMain, offersFragment).addToBackStack("requests").commitAllowingStateLoss();
                                            }
                                            else if (status == 6) {
                                                // IsRated defaults to true, so a status-6 request
                                                // without the field counts as rated and no rating
                                                // screen opens; only an explicit false opens it.
                                                boolean yorumPuanlamaDurum = reqObject.optBoolean("IsRated", true);
                                                if (!yorumPuanlamaDurum) {
                                                    rateTripFragment = new RateTripFragment();
                                                    Bundle rateTripBundle = new Bundle();
                                                    // The rating screen gets the request's RequestToken
                                                    // as its argument and is swapped in with replace,
                                                    // not added over mainFragment.
                                                    rateTripBundle.putString("RequestToken", reqObject.getString("RequestToken"));
                                                    rateTripFragment.setArguments(rateTripBundle);
                                                    LoadingGifHelper.LoadingKapa(gif7);
                                                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, rateTripFragment).addToBackStack("rateTripFragmentTag").commitAllowingStateLoss();
                                                }
                                                else {
                                                    LoadingGifHelper.LoadingKapa(gif7);
                                                }
                                            }
                                            else {
                                                LoadingGifHelper.LoadingKapa(gif7);
                                            }
                                        }
                                        catch (JSONException ex) {
                                            // A missing Status or RequestToken ends up here, and
                                            // the loader is still hidden.
                                            ex.printStackTrace();
                                            LoadingGifHelper.LoadingKapa(gif7);
                                        }

                                    }
                                    else {
                                        LoadingGifHelper.LoadingKapa(gif7);
                                    }
                                } // if code 0
                                else if (data.getString("code").equals("902")) {
                                    // Code 902 clears the task and opens LoginActivity; the loader
                                    // is left as it is because this activity is removed from the
                                    // task.
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                else {
                                    // Parses the code string to an int and passes it to
                                    // ErrorHelper with null text, then hides the loader.
                                    ErrorHelper.getErrorString(MainActivity.this, Integer.valueOf(data.getString("code")), null, true);
                                    LoadingGifHelper.LoadingKapa(gif7);
                                }
                            } // try JsonObject
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                LoadingGifHelper.LoadingKapa(gif7);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                            // The three onFailure overloads cover a plain-text, a JSON-object and
                            // a JSON-array error body. Each one defers to the base handler and
                            // hides the loader, so the loader never stays up after a failed call.
                            super.onFailure(statusCode, headers, res, e);
                            LoadingGifHelper.LoadingKapa(gif7);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable res, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, res, errorResponse);
                            LoadingGifHelper.LoadingKapa(gif7);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable res, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, res, errorResponse);
                            LoadingGifHelper.LoadingKapa(gif7);
                        }
                    }); // WebApiHelper.activeRequest()
                }
            }
        }
        else {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Opens the Play Services place picker with request code 2 for the origin; pickTarget does the
     * same with code 3. The result arrives in onActivityResult, which hands both codes to
     * mainFragment. If Play Services is missing or needs repair, the exception is only printed and
     * no picker appears.
     */
    public void pickOrigin() {
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build(MainActivity.this);
            startActivityForResult(intent, 2);
        }
        catch (GooglePlayServicesRepairableException GPSRE) {
            GPSRE.printStackTrace();
        }
        catch (GooglePlayServicesNotAvailableException GPSNAE) {
            GPSNAE.printStackTrace();
        }
    }
    public void pickTarget() {
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build(MainActivity.this);
            startActivityForResult(intent, 3);
        }
        catch (GooglePlayServicesRepairableException GPSRE) {
            GPSRE.printStackTrace();
        }
        catch (GooglePlayServicesNotAvailableException GPSNAE) {
            GPSNAE.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code: 2 and 3 (place picker) go to mainFragment, 4 to
        // myInfoFragment, and 5 and 6 to odemeFragment; other codes are dropped. The target field
        // must already hold the fragment that started the request.
        if (requestCode == 2 || requestCode == 3)
            mainFragment.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == 4)
            myInfoFragment.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == 5)
            odemeFragment.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == 6)
            odemeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get its
        // font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the acquire in onResume.
        wakeLock.release();
        // Leaving the foreground also resets the stored notification count to 0.
        UserHelper.setNotifCount(getApplicationContext(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode  == KeyEvent.KEYCODE_BACK) {

                // Back pops one fragment when the stack is not empty and the trip screen is absent
                // or hidden. Otherwise it asks for confirmation and finishes on the positive
                // choice; this happens, for example, on the base screen or while the trip is
                // showing, even with three entries stacked.
                if (getSupportFragmentManager().getBackStackEntryCount() != 0 && (tripFragment == null || !tripFragment.isVisible())) {
                    getSupportFragmentManager().popBackStack();
                }
                else {
                    AlertHelper.confirm(this, R.string.cikmak_uzeresiniz, R.string.emin_misiniz, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                // For the back key this returns false without calling super.onKeyDown, so the
                // activity's own back handling is not run; every other key goes to super.
                return false;
            }

            return super.onKeyDown(keyCode,event);

    }

}
