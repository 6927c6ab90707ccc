/*
 * Shows a dialog that loads the payment options for one request, lets the user pick a saved card,
 * the paypal, cash or ideal option, or go off to add a new method, and then sends the chosen
 * payment to the server. onCreateView binds the views, calls getPaymentMethods to fill the card
 * list and reveal only the option containers the server marks available, and wires the click
 * handlers. Card, paypal and cash clicks go through OdemeWebApi with payment ids 2, 1 and 3, while
 * the ideal click calls iDealOdeme and may show its payment page in the embedded WebView. Each
 * accepted payment clears the back stack and shows a new FragmentTrip held in
 * MainActivity.tripFragment.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.adapters.MyPaymentCardAdapter2;
import com.torleren.android.entities.PaymentCardModel;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OdemeSekliDialog extends DialogFragment {

    /**
     * Overlay passed to LoadingAc before each request and to LoadingKapa when its answer or
     * failure arrives; callbacks read it, so it must be bound before any request starts.
     */
    RelativeLayout gif;

    Button btn_odeme_yontemi_ekle;
    ImageButton btn_paypal_ile_ode;
    ImageButton btn_ideal_odeme;
    TextView btn_nakit_ode;
    TextView txt_ideal_komisyon;
    TextView txt_nakit_komisyon;
    TextView txt_paypal_komisyon;
    WebView webView;
    RelativeLayout paypal_container;
    RelativeLayout cash_container;
    RelativeLayout ideal_container;

    /**
     * Sent as the second argument of every WebApiHelper call in this class, so all requests refer
     * to the same item being paid.
     */
    Integer responseId_OdemeSekli;
    /**
     * Status from the last iDealOdeme answer: 1 opens the payment page, 2 and 3 show a toast and
     * close, 4 goes to the trip screen; any other value only hides the overlay.
     */
    Integer iDealStatus;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar and applies the Holo light dialog theme before the view
        // is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the dialog window, not a container, decides the final
        // layout size.
        final View view = inflater.inflate(R.layout.fragment_dialog_odeme_sekli, null);

        final ListView lv = (ListView)view.findViewById(R.id.list_odeme2);
        gif = (RelativeLayout) view.findViewById(R.id.gif);

        btn_paypal_ile_ode = (ImageButton) view.findViewById(R.id.btn_paypal_ile_ode);
        btn_ideal_odeme = (ImageButton) view.findViewById(R.id.btn_ideal_odeme);
        btn_nakit_ode = (TextView) view.findViewById(R.id.btn_nakit_ode);
        webView = (WebView) view.findViewById(R.id.webView);
        paypal_container = (RelativeLayout) view.findViewById(R.id.paypal_container);
        cash_container = (RelativeLayout) view.findViewById(R.id.cash_container);
        ideal_container = (RelativeLayout) view.findViewById(R.id.ideal_container);
        txt_ideal_komisyon = (TextView) view.findViewById(R.id.txt_ideal_komisyon);
        txt_nakit_komisyon = (TextView) view.findViewById(R.id.txt_nakit_komisyon);
        txt_paypal_komisyon = (TextView) view.findViewById(R.id.txt_paypal_komisyon);
        // Taps outside the dialog are ignored, so a request in progress is not left without its
        // dialog by a stray touch.
        getDialog().setCanceledOnTouchOutside(false);

        // Loads the card list and the paypal, cash and ideal options; the views found above must
        // already be bound because the callbacks write into them.
        WebApiHelper.getPaymentMethods(TokenHelper.getToken(getContext()), responseId_OdemeSekli, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A code of "0" means success; any other code goes to ErrorHelper as an
                    // integer below.
                    if (response.getString("code").equals("0")) {
                        // One currency for the whole answer; it is copied into every card and
                        // added after each fee, and an absent key gives an empty suffix.
                        String payCurrency = response.optString("currency", "");

                        ArrayList<PaymentCardModel> cardlist = new ArrayList<PaymentCardModel>();

                        // If "creditCards" is missing, getJSONArray throws, the catch below runs,
                        // and none of the option containers are revealed.
                        JSONArray paymentCards = response.getJSONArray("creditCards");

                        for (int i = 0; i < paymentCards.length(); i++) {

                            JSONObject paymentCardObject = paymentCards.getJSONObject(i);

                            PaymentCardModel paymentCardModel = new PaymentCardModel();

                            paymentCardModel.cardAssociation = paymentCardObject.getString("cardAssociation");
                            paymentCardModel.cardId = paymentCardObject.getInt("cardId");
                            paymentCardModel.cardType = paymentCardObject.getString("cardType");
                            paymentCardModel.cardNumber = paymentCardObject.getString("cardNumber");
                            paymentCardModel.cost = paymentCardObject.getDouble("cost");
                            paymentCardModel.currency = payCurrency;
                            cardlist.add(paymentCardModel);

                        }

                        // The adapter is attached only when RefreshHelper.isOkey returns true;
                        // otherwise the list keeps no adapter and shows no cards.
                        if (RefreshHelper.isOkey(getActivity(), getContext())) {

                            MyPaymentCardAdapter2 adapter = new MyPaymentCardAdapter2(getContext(), getActivity(), 0, cardlist);
                            lv.setAdapter(adapter);
                            lv.setDivider(null);
                            // With an empty cardlist the list shows the emptyKartListesiDialog
                            // view in its place.
                            lv.setEmptyView(view.findViewById(R.id.emptyKartListesiDialog));


                        }

                        // The three option blocks run in order, so a missing "paypal" object
                        // throws and leaves the cash and ideal containers hidden as well.
                        JSONObject paypal = response.getJSONObject("paypal");
                        if (paypal.optBoolean("isAvailable", false)) {
                            paypal_container.setVisibility(View.VISIBLE);
                            // A fee of zero leaves the label with its layout text; a fee of 2.5
                            // with currency "EUR" sets it to "(+2.5EUR)".
                            if (paypal.optDouble("cost") != 0) {
                                txt_paypal_komisyon.setText("(+" + paypal.optDouble("cost") + payCurrency + ")");
                            }
                        }

                        JSONObject nakit = response.getJSONObject("cash");
                        if (nakit.optBoolean("isAvailable", false)) {
                            cash_container.setVisibility(View.VISIBLE);
                            if (nakit.optDouble("cost") != 0) {
                                txt_nakit_komisyon.setText("(+" + nakit.optDouble("cost") + payCurrency + ")");
                            }
                        }

                        JSONObject ideal = response.getJSONObject("ideal");
                        if (ideal.optBoolean("isAvailable", false)) {
                            ideal_container.setVisibility(View.VISIBLE);
                            if (ideal.optDouble("cost") != 0) {
                                txt_ideal_komisyon.setText("(+" + ideal.optDouble("cost") + payCurrency + ")");
                            }
                        }


                    } else if (!response.getString("code").equals("0")) {
                        // Non-zero codes are turned into a message by ErrorHelper from the numeric
                        // code, with no response text.
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Runs on success, error code and parse failure alike, so the overlay never
                    // stays after this answer.
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure with a plain-text body passes that text to ErrorHelper with code 0; the
                // JSON-body failure below passes no text.
                ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                LoadingGifHelper.LoadingKapa(gif);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ErrorHelper.getErrorString(getContext(), 0, null, true);
                LoadingGifHelper.LoadingKapa(gif);
            }


        });


        getDialog().setTitle(R.string.odeme_yontemi_sec);

        btn_odeme_yontemi_ekle = (Button) view.findViewById(R.id.btn_odeme_yontemi_ekle);
        // Replaces the main screen with a new OdemeFragment kept in MainActivity.odemeFragment, on
        // the back stack under "odeme" so back returns here, then closes the dialog.
        btn_odeme_yontemi_ekle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateHelper.buttonEffect(btn_odeme_yontemi_ekle,0xE0F47521);

                MainActivity.odemeFragment = new OdemeFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, MainActivity.odemeFragment).addToBackStack("odeme").commit();
                dismiss();

            }
        });


        paypal_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                // Payment id 1 with card id 0, since no saved card is involved.
                OdemeWebApi(1, 0);

            }
        });





        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long l) {
                LoadingGifHelper.LoadingAc(gif);
                // The tapped row's model supplies the card id sent with payment id 2.
                final PaymentCardModel paymentCardModel = (PaymentCardModel) lv.getItemAtPosition(position);

                OdemeWebApi(2, paymentCardModel.cardId);
            }
        });

        cash_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);

                // Payment id 3 with card id 0, since no saved card is involved.
                OdemeWebApi(3, 0);
            }
        });


        ideal_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                // The dialog can be closed before the answer comes, and is then detached, so the
                // answer uses the activity it was asked from.
                final FragmentActivity activity = getActivity();

                // Unlike the other options, this request's answer decides by status whether to
                // show a page, show a message or finish.
                WebApiHelper.iDealOdeme(TokenHelper.getToken(getContext()), responseId_OdemeSekli, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("0")) {
                                // A missing "status" becomes 0, which matches no branch, so only
                                // the overlay is hidden.
                                iDealStatus = response.optInt("status",0);
                                if(iDealStatus==1){
                                    webView.setVisibility(View.VISIBLE);
                                    webView.loadUrl(response.getString("paymentUrl"));
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.setWebViewClient(new WebViewClient(){
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            // Matched with contains, so any URL holding this text
                                            // counts as an accepted payment and leads to the trip
                                            // screen.
                                            if(url.contains("tutus://payment-accepted")){
                                                MainActivity.tripFragment = new FragmentTrip();
                                                // A null name with POP_BACK_STACK_INCLUSIVE
                                                // clears the whole back stack, so the trip screen
                                                // becomes its only entry.
                                                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, MainActivity.tripFragment).addToBackStack("trip").commit();
                                                dismiss();
                                            }else if(url.contains("tutus://payment-canceled")){
                                               Toast toast =  Toast.makeText(getContext(),R.string.iptal_edildi, Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                dismiss();
                                            }
                                            else if (!url.startsWith("http")){
                                                try {
                                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                    startActivity(i);
                                                } catch (Exception e) {
                                                }
                                            }else{
                                                webView.loadUrl(url);
                                            }
                                            // Returning true stops the WebView from loading on its
                                            // own, which is why http addresses are loaded
                                            // explicitly just above.
                                            return true;
                                        }

                                    });
                                }else if(iDealStatus==2){
                                    // Toasts here use the activity saved at click time, since
                                    // getContext() returns null once the dialog is detached.
                                    Toast toast =  Toast.makeText(activity,R.string.All_Error_Occurred, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    dismiss();

                                }else if(iDealStatus==3){
                                    Toast toast =  Toast.makeText(activity,R.string.OfferDetail_Payment_Status_Is_Pending, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    dismiss();


                                }else if(iDealStatus==4){
                                    MainActivity.tripFragment = new FragmentTrip();
                                    // The pop is queued before the replace commit, and the
                                    // FragmentManager runs them in that order, so FragmentTrip
                                    // lands on an empty stack.
                                    activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, MainActivity.tripFragment).addToBackStack("trip").commit();
                                    dismiss();

                                }

                            } else if (!response.getString("code").equals("0")) {
                                // Reports the error through the saved activity and leaves the
                                // dialog open.
                                ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            LoadingGifHelper.LoadingKapa(gif);
                        }
                    }

                    // On a failure the overlay is hidden and the dialog stays open for another
                    // attempt.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The parent handler runs first, then the overlay is hidden.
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
        });
        return view;
    }








    /**
     * Sends payment id and card id for responseId_OdemeSekli; the caller must already have called
     * LoadingAc on gif, as each click handler does.
     */
    public void OdemeWebApi(final Integer paymentId, final Integer cardId) {
        // The dialog can be closed before the answer comes, and is then detached, so the answer
        // uses the activity it was asked from.
        final FragmentActivity activity = getActivity();
        WebApiHelper.odeme(TokenHelper.getToken(getContext()), responseId_OdemeSekli, paymentId, cardId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // On code "0" the back stack is cleared and FragmentTrip becomes its only
                    // entry, the same steps as in the ideal status 4 branch.
                    if (response.getString("code").equals("0")) {
                        MainActivity.tripFragment = new FragmentTrip();
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, MainActivity.tripFragment).addToBackStack("trip").commit();
                    } else if (!response.getString("code").equals("0")) {
                        ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {

                    LoadingGifHelper.LoadingKapa(gif);
                    // Dismissed in finally, so the dialog closes after success, an error code or a
                    // parse failure alike.
                    dismiss();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingGifHelper.LoadingKapa(gif);
                // Both failure overloads also close the dialog, unlike the ideal request, whose
                // failures keep it open.
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingGifHelper.LoadingKapa(gif);
                dismiss();
            }

        });
    }




    /**
     * Same request as OdemeWebApi, but the token, error messages and navigation use the context
     * and activity passed in, so it does not need this dialog to be attached.
     */
    public void OdemeWebApiJustCash (final Integer paymentId, final Integer cardId, final Context context, final FragmentActivity activity) {
        WebApiHelper.odeme(TokenHelper.getToken(context), responseId_OdemeSekli, paymentId, cardId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("0")) {
                        MainActivity.tripFragment = new FragmentTrip();
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, MainActivity.tripFragment).addToBackStack("trip").commit();

                    } else if (!response.getString("code").equals("0")) {
                        ErrorHelper.getErrorString(context, Integer.valueOf(response.getString("code")), null, true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // gif is null when onCreateView never ran for this instance, so it is checked
                    // before LoadingKapa.
                    if (gif != null) {
                        LoadingGifHelper.LoadingKapa(gif);
                    }
                    // getDialog() is null when no dialog was created or shown, so dismiss is
                    // called only when one exists.
                    if(getDialog() != null) {
                        dismiss();
                    }
                }
            }

            // Failure paths do the same null-checked cleanup as the finally block above, showing
            // no error message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (gif != null) {
                    LoadingGifHelper.LoadingKapa(gif);
                }
                if(getDialog() != null) {
                    dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (gif != null) {
                    LoadingGifHelper.LoadingKapa(gif);
                }
                if(getDialog() != null) {
                    dismiss();
                }
            }

        });
    }

}
