/*
 * Shows the rider's open request and the offers drivers have made on it, keeps them up to date and
 * sorts them in one of four orders. ActiveRequestWebApi does the work: it fetches the request,
 * fills the route summary, builds offer models, reopens a socket whose "refresh" event starts
 * another fetch, then sorts and binds the list. The first load, the four sort buttons and socket
 * reloads all go through it, and activeOrderButton carries the chosen order into the reloads. The
 * hardware back key and the action-bar back arrow both lead to CancelRequestByConfirm, which
 * cancels the request on the server before leaving. The socket field is shared between fetches and
 * onDestroy, which closes whichever connection is open.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.adapters.TekliflerAdapter;
import com.torleren.android.entities.TekliflerModel;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {
    ListView list_teklifler;
    RelativeLayout teklifler_bos_liste;
    TekliflerAdapter tekliflerAdapter;
    Button btn_teklif_sirala_fiyat, btn_teklif_sirala_mesafe, btn_teklif_sirala_oy, btn_teklif_sirala_favori;
    /**
     * Rebuilt from scratch on every successful fetch, so offers the server no longer sends
     * disappear from the list.
     */
    ArrayList<TekliflerModel> tekliflerModelArrayList;
    MainActivity activity;
    Context context;
    /**
     * Live connection opened after each successful fetch; each fetch replaces it, and onDestroy
     * closes it.
     */
    Socket socket;
    TextView txtMainOrigin, txtMainTarget, txtOfferCountDown, txtETA, txtDistance, txtCost;
    /**
     * Request type from the last response, 1 until a response arrives; it is copied onto every
     * offer model.
     */
    int RequestType = 1;
    LinearLayout llSort;
    ImageView imgOffersWaiting;
    int timerRemainingTime = 120;
    CountDownTimer countDownTimer;
    RelativeLayout gif;
    /**
     * Sort mode of the last fetch (1 price, 2 distance, 3 rating, 4 favourites), reused by socket
     * reloads so live updates keep the order the user picked.
     */
    int activeOrderButton=1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offers, container, false);
        activity = (MainActivity) getActivity();
        context = getContext();
        list_teklifler = v.findViewById(R.id.list_teklifler);
        imgOffersWaiting = v.findViewById(R.id.imgOffersWaiting);
        txtMainOrigin = v.findViewById(R.id.txtMainOrigin);
        txtMainTarget = v.findViewById(R.id.txtMainTarget);
        txtOfferCountDown = v.findViewById(R.id.txtOfferCountDown);
        txtETA = v.findViewById(R.id.txtETA);
        txtDistance = v.findViewById(R.id.txtDistance);
        txtCost = v.findViewById(R.id.txtCost);
        gif=v.findViewById(R.id.gif);
        teklifler_bos_liste =  v.findViewById(R.id.teklifler_bos_liste);
        llSort = v.findViewById(R.id.llSort);
        btn_teklif_sirala_fiyat= v.findViewById(R.id.btn_teklif_sirala_fiyat);
        btn_teklif_sirala_mesafe =v.findViewById(R.id.btn_teklif_sirala_mesafe);
        btn_teklif_sirala_oy=v.findViewById(R.id.btn_teklif_sirala_oy);
        btn_teklif_sirala_favori=v.findViewById(R.id.btn_teklif_sirala_favori);

        txtMainOrigin.setSelected(true);
        txtMainTarget.setSelected(true);
        // The root view must hold focus for its key listener to receive the hardware back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {

                if( keyCode == KeyEvent.KEYCODE_BACK )
                {

                    // Only the key-down opens the confirmation, so one press shows it once; the
                    // matching key-up returns false and passes on.
                    if( event.getAction() == KeyEvent.ACTION_DOWN )
                    {

                        CancelRequestByConfirm();
                        return true;
                    }
                }

                return false;
            }

        } );
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load sorts by price (mode 1) before any button is pressed.
        ActiveRequestWebApi(1);

        // Each sort button shows the spinner, paints itself dark with white text and the other
        // three light with black text, then fetches again with its own mode. The outer two buttons
        // use the "_teklifler" backgrounds and the inner two the "_altust" ones, in both states.
        btn_teklif_sirala_fiyat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                btn_teklif_sirala_fiyat.setBackgroundResource(R.drawable.siyah_bg_beyaz_border_teklifler);
                btn_teklif_sirala_fiyat.setTextColor(getResources().getColor(R.color.white));

                btn_teklif_sirala_mesafe.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_mesafe.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_oy.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_oy.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_favori.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_favori.setTextColor(getResources().getColor(R.color.black));


                // A press fetches fresh data rather than re-sorting the list already shown, so the
                // chosen order is applied to current offers.
                ActiveRequestWebApi(1);
            }
        });

        btn_teklif_sirala_mesafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                btn_teklif_sirala_fiyat.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_fiyat.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_mesafe.setBackgroundResource(R.drawable.siyah_bg_beyaz_border_altust);
                btn_teklif_sirala_mesafe.setTextColor(getResources().getColor(R.color.white));

                btn_teklif_sirala_oy.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_oy.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_favori.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_favori.setTextColor(getResources().getColor(R.color.black));

                ActiveRequestWebApi(2);
            }
        });

        btn_teklif_sirala_oy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                btn_teklif_sirala_fiyat.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_fiyat.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_mesafe.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_mesafe.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_oy.setBackgroundResource(R.drawable.siyah_bg_beyaz_border_altust);
                btn_teklif_sirala_oy.setTextColor(getResources().getColor(R.color.white));

                btn_teklif_sirala_favori.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_favori.setTextColor(getResources().getColor(R.color.black));

                ActiveRequestWebApi(3);
            }
        });

        btn_teklif_sirala_favori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                btn_teklif_sirala_fiyat.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_teklifler);
                btn_teklif_sirala_fiyat.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_mesafe.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_mesafe.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_oy.setBackgroundResource(R.drawable.beyaz_bg_siyah_border_altust);
                btn_teklif_sirala_oy.setTextColor(getResources().getColor(R.color.black));

                btn_teklif_sirala_favori.setBackgroundResource(R.drawable.siyah_bg_beyaz_border_teklifler);
                btn_teklif_sirala_favori.setTextColor(getResources().getColor(R.color.white));

                ActiveRequestWebApi(4);
            }
        });

        // The action-bar back arrow goes through the same confirmation as the hardware back key.
        ActionbarHelper.setActionBarBackButtonWithConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelRequestByConfirm();
            }
        });
    }


    /**
     * Records the sort mode, then fetches the active request with the stored token. On code "0" it
     * refreshes the header, rebuilds the offers, reopens the socket and sorts by sirala. The
     * spinner a caller opened is closed through finally on every success path and by both failure
     * overloads.
     */
    public void ActiveRequestWebApi(final int sirala) {
        activeOrderButton=sirala;
        WebApiHelper.activeRequest(TokenHelper.getToken(activity), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any code other than "0" goes to ErrorHelper as an integer; a "0" response
                    // without "request" leaves the screen unchanged apart from closing the
                    // spinner.
                    if (response.getString("code").equals("0")) {
                        if (response.has("request")) {
                            tekliflerModelArrayList = new ArrayList<>();
                            try
                            {
                                JSONObject requestObject=response.getJSONObject("request");
                                // Falls back to the euro sign when the request carries no
                                // currency.
                                String currencySymbol = requestObject.optString("Currency","\u20ac");
                                RequestType=requestObject.optInt("RequestType",1);
                                txtMainOrigin.setText(requestObject.getString("FromAddress"));
                                txtMainTarget.setText(requestObject.getString("ToAddress"));
                                // EstimatedDistance arrives in metres and is shown in kilometres:
                                // 2500 becomes 2.5.
                                double meters = requestObject.optInt("EstimatedDistance",0);
                                double estimatedDistance = meters / 1000;
                                double estimatedCost = requestObject.optDouble("EstimatedPrice", 0);
                                // EstimatedTime arrives in seconds and is rounded up to whole
                                // minutes: 130 seconds gives 130/60 ≈ 2.17, shown as 3.
                                double seconds = requestObject.optInt("EstimatedTime",0);
                                int estimateTime = (int) Math.ceil(seconds / 60);
                                // If these texts fail, including getString on a fragment no longer
                                // attached to its activity, the empty catch leaves only the header
                                // stale and the offer list is still built.
                                try
                                {
                                    txtETA.setText(getString(R.string.txt_eta,estimateTime));
                                    txtDistance.setText(getString(R.string.txt_distance, estimatedDistance));
                                    txtCost.setText(getString(R.string.txt_cost, currencySymbol, estimatedCost));
                                }
                                catch(Exception ex){ }

                                // "responses" is required. If it is missing, getJSONArray throws
                                // and the inner catch ends the update, keeping the old list on
                                // screen and the old socket open.
                                JSONArray jsonArray = response.getJSONArray("responses");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject offer = jsonArray.getJSONObject(i);
                                    TekliflerModel tekliflerModel = new TekliflerModel();
                                    tekliflerModel.NameSurname = offer.optString("NameSurname", "-");
                                    tekliflerModel.Alias = offer.optString("Alias", "-");
                                    tekliflerModel.PlateNumber = offer.optString("PlateNumber", "-");
                                    tekliflerModel.DriverProfileImage = offer.optString("DriverProfileImage", "-");
                                    tekliflerModel.ETA = offer.optInt("ETA", 0);
                                    tekliflerModel.DistanceToUser = offer.optInt("DistanceToUser", 0);
                                    tekliflerModel.OfferedPrice = offer.optDouble("OfferedPrice", 0);
                                    tekliflerModel.Currency =currencySymbol;
                                    tekliflerModel.Rating = offer.optDouble("Rating", 0);
                                    // Id is the only offer field read strictly: an offer without
                                    // it throws and abandons the whole update, not just that
                                    // offer.
                                    tekliflerModel.Id = offer.getInt("Id");
                                    tekliflerModel.IsFavorited = offer.optBoolean("IsFavorited", false);
                                    tekliflerModel.wifi = offer.optBoolean("WiFi", false);
                                    tekliflerModel.LaneExemptionCertificate = offer.optBoolean("LaneExemptionCertificate", false);
                                    tekliflerModel.VehicleType = offer.optInt("VehicleType",1);
                                    tekliflerModel.RequestType=RequestType;
                                    tekliflerModelArrayList.add(tekliflerModel);
                                }
                                // Close the previous connection so repeated refreshes do not stack listeners
                                if (socket != null) {
                                    socket.disconnect();
                                    socket.off();
                                }
                                // A screen already left opens no socket that onDestroy would not close.
                                if (getActivity() == null)
                                    return;
                                // The return just above still runs the outer finally, so the
                                // spinner closes for a detached screen too. IO.socket can throw
                                // URISyntaxException, which is caught below together with the JSON
                                // errors.
                                socket = IO.socket("https://socket.rideapp.example:8090");
                                // On each connect the client sends "join" with the token so the
                                // server ties this connection to the rider.
                                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {
                                        socket.emit("join", TokenHelper.getToken(context));
                                    }
                                });
                                // A server "refresh" event triggers a full fetch with the last
                                // sort mode. Socket.IO calls listeners off the main thread, so the
                                // fetch is posted to the UI thread. That fetch in turn closes this
                                // socket and opens a new one.
                                socket.on("refresh", new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActiveRequestWebApi(activeOrderButton);
                                            }
                                        });
                                    }
                                    });
                                socket.connect();

                                // The adapter is built and bound only when RefreshHelper.isOkey
                                // returns true; otherwise the parsed offers are dropped while the
                                // new socket stays open.
                                if (RefreshHelper.isOkey(activity, context)) {
                                    tekliflerAdapter = new TekliflerAdapter(context, activity, 0, tekliflerModelArrayList);
                                    // Price and distance sort ascending, so the cheapest or
                                    // nearest offer comes first.
                                    if(sirala == 1){
                                        tekliflerAdapter.sort(new Comparator<TekliflerModel>() {
                                            @Override
                                            public int compare(TekliflerModel o1, TekliflerModel o2) {
                                                return o1.OfferedPrice.compareTo(o2.OfferedPrice);
                                            }
                                        });
                                    }else if(sirala == 2){
                                        tekliflerAdapter.sort(new Comparator<TekliflerModel>() {
                                            @Override
                                            public int compare(TekliflerModel o1, TekliflerModel o2) {
                                                return o1.DistanceToUser.compareTo(o2.DistanceToUser);
                                            }
                                        });
                                    } else if (sirala == 3) {
                                        // Ratings are rounded to whole stars and compared in
                                        // descending order: 4.6 (5) goes above 4.4 and 3.6, which
                                        // both round to 4 and tie.
                                        tekliflerAdapter.sort(new Comparator<TekliflerModel>() {
                                            @Override
                                            public int compare(TekliflerModel o1, TekliflerModel o2) {
                                                Integer first = (int) Math.round(o1.Rating);
                                                Integer second = (int) Math.round(o2.Rating);
                                                return second.compareTo(first);
                                            }
                                        });
                                    } else if (sirala == 4) {
                                        // The arguments are swapped so favourited offers (true)
                                        // come before the rest.
                                        tekliflerAdapter.sort(new Comparator<TekliflerModel>() {
                                            @Override
                                            public int compare(TekliflerModel o1, TekliflerModel o2) {
                                                return Boolean.compare(o2.IsFavorited,o1.IsFavorited);
                                            }
                                        });
                                    }
                                    list_teklifler.setAdapter(tekliflerAdapter);
                                    // The placeholder is looked up on the activity and shown
                                    // whenever the adapter holds no offers.
                                    list_teklifler.setEmptyView(activity.findViewById(R.id.teklifler_bos_liste));
                                }
                            }
                            catch (JSONException | URISyntaxException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null,true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }

            // Both failure overloads only close the spinner; the list and socket from the previous
            // fetch stay as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingGifHelper.LoadingKapa(gif);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingGifHelper.LoadingKapa(gif);
            }
        });
    }

    /**
     * Opens a confirmation dialog. The listener handed to AlertHelper.confirm cancels the active
     * request on the server, and only a successful cancel takes the user back. A failed cancel has
     * no handler here, so the screen stays.
     */
    public void CancelRequestByConfirm()
    {
        AlertHelper.confirm(context,R.string.teklif_iptal_edilecek,R.string.bu_sayfadan_cikmaniz, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebApiHelper.cancelActiveRequest(TokenHelper.getToken(context), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try
                        {
                            // Leaves the screen through the activity's back handling; any
                            // exception here is only printed.
                            activity.onBackPressed();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the socket here stops "refresh" events from calling ActiveRequestWebApi after
        // the fragment is gone.
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
    }
}
