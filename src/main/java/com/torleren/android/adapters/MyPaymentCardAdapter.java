/*
 * Lists saved payment cards as payment_card_item rows. Each row shows the card number prefixed by
 * "PERSONAL ", a logo chosen from cardAssociation, and a delete button. Deleting first asks for
 * confirmation through AlertHelper.confirm, then calls WebApiHelper.removeCard with the stored
 * token and the card's cardId. Only a response code of "0" removes the item from the shared list
 * and refreshes the view; any other code is passed to ErrorHelper.
 */
package com.torleren.android.adapters;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.R;
import com.torleren.android.entities.PaymentCardModel;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPaymentCardAdapter extends ArrayAdapter<PaymentCardModel> {
    Context context;
    ImageView btn_kart_sil;
    ImageView img_kart_item_tip;
    TextView txt_kart_item_kartNo;

    ArrayList<PaymentCardModel> paymentCardModels;
    Activity activity;

    public MyPaymentCardAdapter(Context context, Activity activity, int resourceId,
                            ArrayList<PaymentCardModel> paymentCardModels) {
        super(context, resourceId, paymentCardModels);
        this.context = context;
        this.paymentCardModels = paymentCardModels;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.payment_card_item, parent, false);
        }

        btn_kart_sil = (ImageView) view.findViewById(R.id.btn_kart_sil);
        img_kart_item_tip = (ImageView) view.findViewById(R.id.img_kart_item_tip);
        txt_kart_item_kartNo = (TextView) view.findViewById(R.id.txt_kart_item_kartNo);

        final PaymentCardModel paymentCardModel = paymentCardModels.get(position);
        txt_kart_item_kartNo.setText("PERSONAL " + paymentCardModel.cardNumber);
        String cardAssociation = paymentCardModel.cardAssociation;
        // The three association names map to bundled drawables loaded at their original size. Any
        // other value loads nothing and leaves the image view as it was.
        if (cardAssociation.equals("VISA")) {
            Glide.with(activity).load(R.drawable.visa_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        } else if (cardAssociation.equals("AMERICAN_EXPRESS")) {
            Glide.with(activity).load(R.drawable.american_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        } else if (cardAssociation.equals("MASTER_CARD")) {
            Glide.with(activity).load(R.drawable.master_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        }

        btn_kart_sil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.confirm(context, R.string.kart_bilgileri_silinecek, R.string.bu_islemi_onayliyormusunuz,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal request is sent only after the user confirms. position and
                        // paymentCardModel are the values captured by the getView call that built
                        // this row.
                        WebApiHelper.removeCard(TokenHelper.getToken(context), paymentCardModel.cardId, new JsonHttpResponseHandler(){
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // code is read as a string. A value other than "0" is
                                    // converted with Integer.valueOf and passed to ErrorHelper
                                    // with null and true, so "12" becomes 12.
                                    if (!response.getString("code").equals("0")) {
                                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                                    } else {
                                        // Removes the card from paymentCardModels, the list that
                                        // also backs the ArrayAdapter, so notifyDataSetChanged
                                        // redraws the list without it. position is the index
                                        // captured when this row was bound.
                                        paymentCardModels.remove(position);
                                        notifyDataSetChanged();
                                    }

                                } catch (JSONException e) {
                                    // A response without a "code" field ends up here: only the
                                    // stack trace is printed, and the list stays unchanged.
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });


            }
        });


        return view;


    }
}
