/*
 * Shows the outcome of a finished trip and collects the driver rating for the request named by the
 * "RequestToken" argument. onCreate reads the token, and onCreateView shows a loading overlay,
 * fetches the trip details and fills the route map, driver photo, plate, price and name from the
 * reply. Three buttons lead to the support screen, lead to the review screen carrying the current
 * star value, or submit the rating. Leaving by the action bar back button or the hardware back
 * key, or submitting zero stars, asks for confirmation and then sends -1 through RateDriver, which
 * clears the back stack on success.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RateTripFragment extends Fragment{

    SimpleRatingBar tripRateRatingDriver;
    ImageView rate_harita,rate_sofor_image;
    TextView txt_rate_isim,txt_rate_plaka,txt_rate_fiyat;
    Button btn_yorum_yap,btn_yardim_rate,btn_tamam;
    /**
     * Passed in the arguments; used by the detail request, by every rating call and by the review
     * screen, so it stays null when no arguments were given.
     */
    String requestToken;
    MainActivity activity;
    Context context;
    /**
     * Trip id taken from the detail reply's "Id"; it stays 0 until that reply has been parsed.
     */
    int tripId;
    /**
     * Loading overlay that LoadingGifHelper opens and closes around each network call.
     */
    RelativeLayout gif;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional here; without them requestToken stays null and is still sent to
        // the server.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            requestToken = bundle.getString("RequestToken");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_trip, container, false);

        // MainActivity'e erişim
        activity = (MainActivity) getActivity();
        context = getContext();

        // init
        tripRateRatingDriver = (SimpleRatingBar) view.findViewById(R.id.tripRateRatingDriver);
        rate_harita = (ImageView) view.findViewById(R.id.rate_harita);
        rate_sofor_image = (ImageView) view.findViewById(R.id.rate_sofor_image);
        txt_rate_isim= (TextView) view.findViewById(R.id.txt_rate_isim);
        txt_rate_plaka = (TextView) view.findViewById(R.id.txt_rate_plaka);
        txt_rate_fiyat = (TextView) view.findViewById(R.id.txt_rate_fiyat);
        btn_yorum_yap= (Button) view.findViewById(R.id.btn_yorum_yap);
        btn_yardim_rate= (Button) view.findViewById(R.id.btn_yardim_rate);   
        btn_tamam= (Button) view.findViewById(R.id.btn_tamam);
        gif=(RelativeLayout) view.findViewById(R.id.gif);

        //Yükleniyor..
        LoadingGifHelper.LoadingAc(gif);

        // change height image for each screen
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // Ties the map height to screen width with integer math, e.g. 1080 px wide gives
        // 1080*23/60 = 414 px.
        rate_harita.setMinimumHeight(width*23/60);

        // Trip details
        WebApiHelper.Request(TokenHelper.getToken(context), requestToken, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The server sends "code" as a string, and only "0" counts as success.
                    if (response.getString("code").equals("0")) {
                        JSONObject result = response.getJSONObject("request");

                            // On success the overlay is closed only by this listener, once the
                            // route image either loads or fails, so the spinner covers the map
                            // until it appears.
                            Glide.with(activity)
                                    .load(result.getString("routeImage"))
                                    .error(R.drawable.gecmis_bg)
                                    .placeholder(R.drawable.gecmis_bg)
                                    .crossFade()
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            LoadingGifHelper.LoadingKapa(gif);
                                            // Returning false lets Glide carry on with its own
                                            // handling, so the error drawable is still shown.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            LoadingGifHelper.LoadingKapa(gif);
                                            // False again, so Glide still sets the image into the
                                            // view and runs the cross fade.
                                            return false;
                                        }
                                    })
                                    .into(rate_harita);

                            // Sürücünün profil resmi
                            Glide.with(activity).load(result.getString("DriverProfileImage"))
                                    .override(150,150)
                                    .centerCrop()
                                    .error(R.drawable.profil_yok)
                                    .crossFade()
                                    .into(rate_sofor_image);

                            // Plaka ve işlem ücreti (nakit veya POS)
                            txt_rate_plaka.setText(result.optString("PlateNumber", "-"));
                            // A missing "RequestType" counts as 1 and shows the price. Any other
                            // type hides the text but keeps its space because INVISIBLE is used
                            // rather than GONE.
                            if (result.optInt("RequestType", 1) == 1) {
                                // getString("Currency") throws when the key is absent, which jumps
                                // to the catch block. The driver name and tripId below are then
                                // left unset.
                                txt_rate_fiyat.setText(activity.getResources().getString(R.string.txt_cost, result.getString("Currency"), result.optDouble("TotalPrice", 0)));
                            } else {
                                txt_rate_fiyat.setVisibility(View.INVISIBLE);
                            }


                            // Sürücü ismi ve soyisim
                            txt_rate_isim.setText(result.optString("DriverNameSurname", "-"));

                            // Destek (yardım) merkezi
                            tripId = result.optInt("Id", 0);

                    } else {

                        // Maps the numeric server code to a message through ErrorHelper, then
                        // closes the overlay, since no image load will close it.
                        ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                        LoadingGifHelper.LoadingKapa(gif);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Closes the overlay for a malformed reply. Without this call the spinner
                    // would stay up.
                    LoadingGifHelper.LoadingKapa(gif);
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both onFailure overloads close the overlay, covering replies whether or not they
                // parse as JSON.
                LoadingGifHelper.LoadingKapa(gif);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingGifHelper.LoadingKapa(gif);
            }
        });


        // Yardım ve Destek Sıkıntın Var Mı butonu click listener --- Farklı bir fragment'e yönlendirecek.
        btn_yardim_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnimateHelper.buttonEffect(btn_yardim_rate, 0xE0F47521);
                AnimateHelper.buttonEffect2(view);

                // SupportFragment'e git
                MainActivity.supportFragment = new SupportFragment();
                Bundle bundle = new Bundle();
                // If the details have not arrived yet, this sends 0.
                bundle.putInt("gy_id",tripId);
                bundle.putInt("kaynak",2);
                MainActivity.supportFragment.setArguments(bundle);

                // SupportFragment'e git
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentMain, MainActivity.supportFragment).addToBackStack("supportFragmentTag").commit();
            }
        });


        // Yorum Yap butonu click listener --- Farklı bir fragment'e yönlendirecek, yıldız sayısını da gönderiyoruz.
        btn_yorum_yap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnimateHelper.buttonEffect2(view);

                // ReviewTripFragment'e git
                MainActivity.reviewTripFragment = new ReviewTripFragment();
                Bundle bundle = new Bundle();
                // Sends the star value as a float, unrounded, together with the token so the
                // review screen can rate the same request.
                bundle.putFloat("oy",tripRateRatingDriver.getRating());
                bundle.putString("RequestToken",requestToken);
                MainActivity.reviewTripFragment.setArguments(bundle);

                // ReviewTripFragment'e git
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentMain, MainActivity.reviewTripFragment).addToBackStack("reviewTripFragmentTag").commit();
            }
        });


        // Tamam butonu click listener
        btn_tamam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnimateHelper.buttonEffect2(view);
                LoadingGifHelper.LoadingAc(gif);

                // With zero stars the overlay is closed again before the confirm dialog. The
                // dialog's positive action reopens it and sends -1.
                if (tripRateRatingDriver.getRating() == 0){
                    LoadingGifHelper.LoadingKapa(gif);
                    CancelRateTripByConfirm();
                } else {
                    // The cast truncates, so a fractional value such as 3.5 would be sent as 3.
                    int puan = (int)tripRateRatingDriver.getRating();
                    RateDriver(puan);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ActionBar Back Button Ayarı.
        ActionbarHelper.setActionBarBackButtonWithConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelRateTripByConfirm();
            }
        });

        // The view must be focusable and focused to receive key events; otherwise this listener
        // never sees the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Only the key-down event opens the dialog, so one press opens one dialog. The
                    // key-up event returns false and is not consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        CancelRateTripByConfirm();
                        return true;
                    }
                }
                return false;
            }
        } );

    }


    /**
     * Nothing happens on cancel; only the confirming button submits the -1 rating.
     */
    public void CancelRateTripByConfirm(){

        AlertHelper.confirm(context, R.string.dikkat, R.string.oylama_yapmadan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Onaylandığında
                LoadingGifHelper.LoadingAc(gif);
                // -1 marks leaving without rating. RateDriver skips the thank-you toast for this
                // value.
                RateDriver(-1);
            }
        });
    }

    /**
     * On success the whole back stack is cleared, and the overlay is closed in every outcome.
     */
    public void RateDriver(final int point){

        // The server call receives the token, the literal true and "" as fixed values, and the
        // point value, either 1 or more from the Tamam button or -1 from the confirm dialog.
        WebApiHelper.rateDriver(TokenHelper.getToken(context), requestToken, true, "", point, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("0")) {

                        // Oylama yapmadan işlemi kapatıyor ise uyarı vermiyoruz.
                        if (point != -1)
                            Toast.makeText(context, getResources().getString(R.string.gorusunuz_alinmistir), Toast.LENGTH_LONG).show();
                        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back
                        // stack entry, including this screen and the support or review screens
                        // opened from it.
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        // On a non-zero code the user sees the mapped error and stays on this
                        // screen to retry.
                        ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // The finally block closes the overlay after success, after a server error
                    // code and after a JSON parse error alike.
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network or HTTP failure only closes the overlay and leaves the screen as it
                // was. No message is shown here.
                LoadingGifHelper.LoadingKapa(gif);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingGifHelper.LoadingKapa(gif);
            }
        });

    }

}
