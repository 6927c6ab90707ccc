/*
 * Manages the user's saved payment cards. loadCards fetches the cards and sets them into the list,
 * and the empty-view text shows when there are none. addCard checks the four form fields, posts
 * the new card, and on code "0" clears the form and calls loadCards. Both share the loader view
 * gif: on a successful add it stays shown into loadCards, whose handler hides it.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torleren.android.R;
import com.torleren.android.adapters.MyPaymentCardAdapter;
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

/**
 * Payment methods: the saved cards (deleted through MyPaymentCardAdapter's own button) and a form
 * that adds a card, after which the list is loaded again.
 */
public class OdemeFragment extends Fragment {
    ListView list_kartlar;
    EditText txtCardNumber, txtCardMonth, txtCardYear, txtCardCvc;
    Button btnCardAdd;
    RelativeLayout gif;

    public OdemeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_odeme, container, false);

        list_kartlar = (ListView) rootView.findViewById(R.id.list_kartlar);
        // AdapterView shows this view whenever the list has no adapter or no rows, so it is also
        // visible before the first load ends.
        list_kartlar.setEmptyView(rootView.findViewById(R.id.txtKartlarBos));
        txtCardNumber = (EditText) rootView.findViewById(R.id.txtCardNumber);
        txtCardMonth = (EditText) rootView.findViewById(R.id.txtCardMonth);
        txtCardYear = (EditText) rootView.findViewById(R.id.txtCardYear);
        txtCardCvc = (EditText) rootView.findViewById(R.id.txtCardCvc);
        btnCardAdd = (Button) rootView.findViewById(R.id.btnCardAdd);
        gif = (RelativeLayout) rootView.findViewById(R.id.gifOdeme);

        btnCardAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimateHelper.buttonEffect2(view);
                addCard();
            }
        });

        // The cards are fetched again every time the view is created.
        loadCards();
        return rootView;
    }

    void loadCards() {
        LoadingGifHelper.LoadingAc(gif);
        WebApiHelper.getCards(TokenHelper.getToken(getContext()), new LoaderResponseHandler(this, gif) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.getString("code").equals("0")) {
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                    } else {
                        ArrayList<PaymentCardModel> cardlist = new ArrayList<PaymentCardModel>();
                        JSONArray cards = response.getJSONArray("cards");
                        for (int i = 0; i < cards.length(); i++) {
                            JSONObject card = cards.getJSONObject(i);
                            PaymentCardModel model = new PaymentCardModel();
                            // "cardId" is required, and one card without it drops the whole list
                            // through the catch. The text fields fall back to "".
                            model.cardId = card.getInt("cardId");
                            model.cardNumber = card.optString("cardNumber", "");
                            model.cardAssociation = card.optString("cardAssociation", "");
                            model.cardType = card.optString("cardType", "");
                            cardlist.add(model);
                        }
                        // The adapter is set only when RefreshHelper.isOkey returns true for the
                        // current activity and context.
                        if (RefreshHelper.isOkey(getActivity(), getContext()))
                            list_kartlar.setAdapter(new MyPaymentCardAdapter(getContext(), getActivity(), 0, cardlist));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });
    }

    void addCard() {
        // Only spaces are stripped from the number, so "1234 5678" is sent as "12345678".
        String number = txtCardNumber.getText().toString().replace(" ", "");
        String month = txtCardMonth.getText().toString();
        String year = txtCardYear.getText().toString();
        String cvc = txtCardCvc.getText().toString();

        // Every empty field is flagged before giving up.
        boolean cancel = false;
        // The check uses the raw field text, not the stripped number. A number field of only
        // spaces passes and is sent as "".
        EditText[] fields = {txtCardNumber, txtCardMonth, txtCardYear, txtCardCvc};
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.required_field));
                cancel = true;
            }
        }
        if (cancel)
            return;

        LoadingGifHelper.LoadingAc(gif);
        WebApiHelper.addCard(TokenHelper.getToken(getContext()), number, month, year, cvc, new LoaderResponseHandler(this, gif) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.getString("code").equals("0")) {
                        // The error path hides the loader itself because no finally block follows.
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                        LoadingGifHelper.LoadingKapa(gif);
                    } else {
                        txtCardNumber.setText("");
                        txtCardMonth.setText("");
                        txtCardYear.setText("");
                        txtCardCvc.setText("");
                        Toast.makeText(getContext(), R.string.kaydedildi, Toast.LENGTH_LONG).show();
                        // The loader is left shown here; loadCards shows it again and hides it
                        // when its answer arrives.
                        loadCards();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer ends the chain, so the loader is hidden here.
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });
    }
}
