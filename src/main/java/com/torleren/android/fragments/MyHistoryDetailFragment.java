/*
 * Shows the details of one past trip. The arguments carry a trip id and a RequestType flag, and a
 * single web call fetches that trip. Its JSON fills the plate, driver, price, payment method,
 * date, addresses, distance, duration, rating and two images. Once that response is handled, the
 * favorite and help buttons get listeners that read the fetched trip. The resend-mail button is
 * wired straight away and uses only the trip id. The loading overlay gif15 is closed when the
 * fetch fails, returns a non-zero code or unreadable JSON, and on success when the route image
 * load ends.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.DateConvertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up through the host activity rather than the inflated view. Most fields stay
 * null until the trip response with code "0" arrives.
 */
public class MyHistoryDetailFragment extends Fragment {
    /**
     * These text views are assigned only inside the successful fetch branch. The help button
     * listener reads several of them, so it is attached in that same branch after they are filled.
     */
    TextView txt_gyd_plaka, txt_gyd_sofor_adi, txt_gyd_tutar, txt_gyd_tutar_yazisi, txt_gy_detay_kartNo, txt_gy_tarih_detay, txt_gy_baslangic, txt_gy_bitis, txt_sure, txt_mesafe, txt_gy_iptal_detay;
    ImageView img_gy_detay_route, img_gy_detay_sofor_profil, img_gy_detay_kartTipi;
    Button btn_yardim, btn_favori, btn_tekrar_mail;
    /**
     * Loading overlay handed to LoadingGifHelper. It is looked up once in onActivityCreated and
     * then closed by the fetch, image and mail callbacks.
     */
    RelativeLayout gif15;
    /**
     * Tracks whether the shown driver is a favorite. It starts from IsFavorited and is flipped on
     * each favorite tap, together with the button text, so the two stay paired.
     */
    boolean favori_sofor = false;
    LinearLayout layout_puan;
    SimpleRatingBar myHistoryDetailRatingDriver;
    /**
     * Driver id from the trip, or 0 when the JSON has no DriverId. It is sent to both the
     * add-favorite and remove-favorite calls.
     */
    Integer DriverId;
    /**
     * A value of 1 shows the price and any other value hides it. It defaults to 1 both here and
     * when the argument is absent.
     */
    int RequestType = 1;

    public MyHistoryDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_history_detail, container, false);
    }

    /**
     * All setup happens here: view lookup, the trip fetch and the mail button wiring.
     * getActivity().findViewById works because by this callback the inflated layout is part of the
     * activity's view hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gif15 = (RelativeLayout) getActivity().findViewById(R.id.gif15);
        btn_yardim = (Button) getActivity().findViewById(R.id.btn_yardim);
        btn_favori = (Button) getActivity().findViewById(R.id.btn_favori);
        btn_tekrar_mail = (Button) getActivity().findViewById(R.id.btn_tekrar_mail);
        img_gy_detay_route = (ImageView) getActivity().findViewById(R.id.img_gy_detay_route);
        // The route image's minimum height is 23/60 of the screen width. For example, 1080 px
        // gives 1080*23/60 = 414 px. Integer math truncates, so 1000 px gives 23000/60 = 383 px.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        if (img_gy_detay_route != null) {
            img_gy_detay_route.setMinimumHeight((width * 23) / 60);
        }

        // Without arguments there is no trip id, so nothing is fetched and the else branch at the
        // end only closes the overlay.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The id is final because the fetch callback, the help button and the mail button all
            // capture it. getInt returns 0 when the key is missing.
            final int gelen_tripId = bundle.getInt("gy_id");
            RequestType = bundle.getInt("RequestType", 1);
            // The handler runs when the response comes back. The btn_tekrar_mail wiring below
            // therefore executes before any trip data exists.
            WebApiHelper.getTripHistoryById(gelen_tripId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // The server reports status as a string code. Anything other than "0" is
                        // turned into a message by ErrorHelper and ends loading without filling
                        // any view.
                        if (!response.getString("code").equals("0")) {
                            ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                            LoadingGifHelper.LoadingKapa(gif15);
                        } else {
                            // Views are filled only when RefreshHelper.isOkey passes. Otherwise
                            // nothing is shown and gif15 is not closed in this callback.
                            if (RefreshHelper.isOkey(getActivity(), getContext())) {
                                final JSONObject trip = response.getJSONObject("trip");
                                txt_gyd_plaka = (TextView) getActivity().findViewById(R.id.txt_gyd_plaka);
                                txt_gyd_sofor_adi = (TextView) getActivity().findViewById(R.id.txt_gyd_sofor_adi);
                                txt_gyd_tutar = (TextView) getActivity().findViewById(R.id.txt_gyd_tutar);
                                txt_gyd_tutar_yazisi = (TextView) getActivity().findViewById(R.id.txt_gyd_tutar_yazisi);
                                txt_gy_detay_kartNo = (TextView) getActivity().findViewById(R.id.txt_gy_detay_kartNo);
                                txt_gy_tarih_detay = (TextView) getActivity().findViewById(R.id.txt_gy_tarih_detay);
                                txt_gy_baslangic = (TextView) getActivity().findViewById(R.id.txt_gy_baslangic);
                                txt_gy_bitis = (TextView) getActivity().findViewById(R.id.txt_gy_bitis);
                                txt_sure = (TextView) getActivity().findViewById(R.id.txt_sure);
                                txt_mesafe = (TextView) getActivity().findViewById(R.id.txt_mesafe);
                                txt_gy_iptal_detay = (TextView) getActivity().findViewById(R.id.txt_gy_iptal_detay);
                                layout_puan = (LinearLayout) getActivity().findViewById(R.id.layout_puan);
                                img_gy_detay_sofor_profil = (ImageView) getActivity().findViewById(R.id.img_gy_detay_sofor_profil);
                                img_gy_detay_kartTipi = (ImageView) getActivity().findViewById(R.id.img_gy_detay_kartTipi);
                                myHistoryDetailRatingDriver = (SimpleRatingBar) getActivity().findViewById(R.id.myHistoryDetailRatingDriver);

                                //yükseklik için
                                int width = getContext().getResources().getDisplayMetrics().widthPixels;
                                // Reapplies the same 23/60 width ratio to the route image as
                                // earlier in onActivityCreated.
                                img_gy_detay_route.setMinimumHeight((width * 23) / 60);

                                txt_gyd_plaka.setText(trip.getString("PlateNumber"));
                                txt_gyd_sofor_adi.setText(trip.getString("DriverNameSurname"));

                                //fiyat yalnızca RequestType 1 iken gösterilir
                                if (RequestType == 1) {
                                    txt_gyd_tutar_yazisi.setVisibility(View.VISIBLE);
                                    txt_gyd_tutar.setText(trip.getDouble("TotalPrice") + " " + trip.getString("Currency"));
                                } else {
                                    txt_gyd_tutar.setVisibility(View.INVISIBLE);
                                }

                                // optInt and optBoolean give 0 and false when the keys are absent.
                                // A trip without them therefore shows the button's layout text
                                // instead of the remove text.
                                DriverId = trip.optInt("DriverId", 0);
                                favori_sofor = trip.optBoolean("IsFavorited", false);
                                // Only the remove text is set here. In the non-favorite case the
                                // button keeps whatever text the layout gives it.
                                if (favori_sofor)
                                    btn_favori.setText(getActivity().getResources().getString(R.string.sofor_favori_cikar));

                                // Source is compared as a string. "1" shows Paypal, "2" shows card
                                // details, "3" shows R.string.nakit and "4" shows iDeal. Any other
                                // value leaves both the payment text and the icon untouched.
                                final String source = trip.getString("Source");
                                if (source.equals("1")) {
                                    txt_gy_detay_kartNo.setText("Paypal");
                                    Glide.with(getActivity()).load(R.drawable.paypal_card).into(img_gy_detay_kartTipi);
                                } else if (source.equals("2")) {
                                    // The label is the association followed by a space and
                                    // CardNumber. An association other than the three checked
                                    // below still gets its text but no icon.
                                    String cardType = trip.getString("CardAssociation");
                                    txt_gy_detay_kartNo.setText("" + cardType + " " + trip.getString("CardNumber"));
                                    if (cardType.equals("VISA"))
                                        Glide.with(getActivity()).load(R.drawable.visa_card).into(img_gy_detay_kartTipi);
                                    else if (cardType.equals("AMERICAN_EXPRESS"))
                                        Glide.with(getActivity()).load(R.drawable.american_card).into(img_gy_detay_kartTipi);
                                    else if (cardType.equals("MASTER_CARD"))
                                        Glide.with(getActivity()).load(R.drawable.master_card).into(img_gy_detay_kartTipi);
                                } else if (source.equals("3")) {
                                    txt_gy_detay_kartNo.setText(R.string.nakit);
                                    Glide.with(getActivity()).load(R.drawable.nakit).into(img_gy_detay_kartTipi);
                                } else if (source.equals("4")) {
                                    txt_gy_detay_kartNo.setText("iDeal");
                                    Glide.with(getActivity()).load(R.drawable.deal).into(img_gy_detay_kartTipi);
                                }

                                try {
                                    // RequestTime is passed as a long to DateConvertHelper.main
                                    // with a null first argument. If it throws
                                    // InterruptedException, the trace is printed and the date view
                                    // keeps its previous text.
                                    txt_gy_tarih_detay.setText(DateConvertHelper.main(null, trip.getLong("RequestTime")));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                txt_gy_baslangic.setText(trip.getString("FromAddress"));
                                txt_gy_bitis.setText(trip.getString("ToAddress"));
                                // Converts metres to kilometres using double division. For
                                // example, 12345 gives "12.345 km". Concatenating a double prints
                                // at least one decimal, so 5000 gives "5.0 km".
                                txt_mesafe.setText(trip.getDouble("TotalDistance") / 1000 + " km");
                                // TripStatus 4 only reveals txt_gy_iptal_detay, leaving the
                                // duration unset and the resend button hidden. Any other status
                                // writes TotalTripTime in minutes and makes btn_tekrar_mail
                                // visible.
                                int trips_iptalDurumu = trip.getInt("TripStatus");
                                if (trips_iptalDurumu == 4) {
                                    txt_gy_iptal_detay.setVisibility(View.VISIBLE);
                                } else {
                                    txt_sure.setText(trip.getInt("TotalTripTime") + " min");
                                    btn_tekrar_mail.setVisibility(View.VISIBLE);
                                }
                                //puanlama
                                int point = trip.optInt("Point", 0);
                                // A point of 0, or a missing Point, leaves the rating layout at
                                // its layout-default visibility. Nonzero values are passed to the
                                // bar as the star rating.
                                if (point != 0) {
                                    layout_puan.setVisibility(View.VISIBLE);
                                    myHistoryDetailRatingDriver.setRating(point);
                                }

                                // The driver photo is requested at 150x150, center-cropped and
                                // faded in. This load does not touch gif15.
                                Glide.with(getActivity()).load(trip.getString("ProfileImage"))
                                        .override(150, 150)
                                        .centerCrop()
                                        .crossFade()
                                        .into(img_gy_detay_sofor_profil);
                                // The listener closes gif15 whether the route image loads or
                                // fails, which is how the overlay ends on the success path.
                                // Returning false lets Glide continue its normal handling, so the
                                // image still reaches the target.
                                Glide.with(getActivity()).load(trip.getString("routeImage"))
                                        .placeholder(R.drawable.gecmis_bg)
                                        .listener(new RequestListener<String, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                LoadingGifHelper.LoadingKapa(gif15);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                LoadingGifHelper.LoadingKapa(gif15);
                                                return false;
                                            }
                                        })
                                        .into(img_gy_detay_route);

                                // On each tap the text and favori_sofor change before the request
                                // is sent. Neither callback changes them back, so the screen
                                // reflects the tap even if the server returns an error.
                                btn_favori.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both effects run before the branch, so every tap
                                        // animates whichever direction it toggles.
                                        AnimateHelper.buttonEffect(btn_favori, 0xE0F47521);
                                        AnimateHelper.buttonEffect2(v);
                                        if (favori_sofor) {
                                            //soforü favoriden çıkart
                                            btn_favori.setText(getActivity().getResources().getString(R.string.sofor_favori_ekle));
                                            favori_sofor = false;
                                            WebApiHelper.RemoveDriverFromFavorites(DriverId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    super.onSuccess(statusCode, headers, response);
                                                    try {
                                                        // A non-zero code is only reported through
                                                        // ErrorHelper. The button text and flag set before
                                                        // the call stay as they are.
                                                        if (!response.getString("code").equals("0"))
                                                            ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                    // Defers to the library's default handling. Nothing
                                                    // in this override shows a message or restores the
                                                    // previous favorite state.
                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                }
                                            });
                                        } else {
                                            //soforü favorile
                                            btn_favori.setText(getActivity().getResources().getString(R.string.sofor_favori_cikar));
                                            favori_sofor = true;
                                            WebApiHelper.AddDriverToFavorites(DriverId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    super.onSuccess(statusCode, headers, response);
                                                    try {
                                                        // Same handling as the remove call: only a non-zero
                                                        // code produces an error message, and the optimistic
                                                        // text and flag remain.
                                                        if (!response.getString("code").equals("0"))
                                                            ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                }
                                            });
                                        }
                                    }
                                });

                                //btn_yardim tıklama
                                btn_yardim.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AnimateHelper.buttonEffect(btn_yardim, 0xE0F47521);
                                        AnimateHelper.buttonEffect2(v);
                                        // The new SupportFragment is stored in MainActivity's
                                        // static field before its arguments are set, and the
                                        // transaction below uses that same field.
                                        MainActivity.supportFragment = new SupportFragment();
                                        Bundle b = new Bundle();
                                        // tarih, fiyat, baslangic and bitis copy the text shown on
                                        // screen rather than raw JSON. fiyat therefore holds the
                                        // layout text when RequestType hid the price. If a JSON
                                        // key is missing, the remaining puts are skipped but the
                                        // partial bundle is still attached.
                                        try {
                                            b.putInt("gy_id", gelen_tripId);
                                            b.putString("harita", trip.getString("routeImage"));
                                            b.putString("sofor", trip.getString("ProfileImage"));
                                            b.putString("tarih", String.valueOf(txt_gy_tarih_detay.getText()));
                                            b.putString("marka", trip.getString("Alias"));
                                            b.putString("fiyat", String.valueOf(txt_gyd_tutar.getText()));
                                            b.putString("baslangic", String.valueOf(txt_gy_baslangic.getText()));
                                            b.putString("bitis", String.valueOf(txt_gy_bitis.getText()));
                                            b.putInt("kaynak", 1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        MainActivity.supportFragment.setArguments(b);
                                        // Replaces the content of fragmentMain and adds the
                                        // transaction to the back stack, so pressing back returns
                                        // to this detail screen.
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.fragmentMain, MainActivity.supportFragment)
                                                .addToBackStack("supportFragmentTag")
                                                .commit();
                                    }

                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error stops filling at the failing line. Views filled before
                        // that line keep their values, listeners after it are not attached, and
                        // the overlay is closed.
                        e.printStackTrace();
                        LoadingGifHelper.LoadingKapa(gif15);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // On a string failure, the response text goes to ErrorHelper with code 0. The
                    // JSON failure variant below passes null instead.
                    ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                    LoadingGifHelper.LoadingKapa(gif15);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ErrorHelper.getErrorString(getContext(), 0, null, true);
                    LoadingGifHelper.LoadingKapa(gif15);
                }
            });
            // The listener is attached even when the fetch later fails. The button itself only
            // becomes visible for trips whose status is not 4.
            btn_tekrar_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the overlay. Each overridden callback below closes it again, checking
                    // gif15 for null first.
                    LoadingGifHelper.LoadingAc(gif15);
                    WebApiHelper.sendMailAgain(gelen_tripId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // Code "0" shows the R.string.yolculuk_detayi_gonderildi success
                                // alert, and any other code goes to ErrorHelper. The overlay is
                                // closed after either outcome.
                                if (!response.getString("code").equals("0")) {
                                    ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                                } else {
                                    AlertHelper.alert(getContext(), R.string.basarili, R.string.yolculuk_detayi_gonderildi);
                                }
                                if (gif15 != null) {
                                    LoadingGifHelper.LoadingKapa(gif15);
                                }
                            } catch (JSONException e) {
                                // On unreadable JSON the overlay is closed, and a toast is shown
                                // only while getContext is non-null, meaning the fragment is still
                                // attached.
                                e.printStackTrace();
                                if (gif15 != null)
                                    LoadingGifHelper.LoadingKapa(gif15);

                                if (getContext() != null)
                                    Toast.makeText(getContext(), R.string.bir_hata_olustu2, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Network or server failures report through ErrorHelper with code 0.
                            // Only the string variant passes the response text.
                            ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                            if (gif15 != null) {
                                LoadingGifHelper.LoadingKapa(gif15);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            ErrorHelper.getErrorString(getContext(), 0, null, true);
                            if (gif15 != null) {
                                LoadingGifHelper.LoadingKapa(gif15);
                            }
                        }
                    });
                }
            });
        } else {
            // Reached only when the fragment has no arguments. No request is made.
            LoadingGifHelper.LoadingKapa(gif15);
        }
    }
}
