/*
 * Read-only counterpart of MyPaymentCardAdapter. It shows payment_card_item2 rows with the card
 * number, an extra cost line and the same association logo, but has no delete button and makes no
 * network calls.
 */
package com.torleren.android.adapters;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torleren.android.R;
import com.torleren.android.entities.PaymentCardModel;

import java.util.ArrayList;

public class MyPaymentCardAdapter2 extends ArrayAdapter<PaymentCardModel> {
    Context context;
    ImageView img_kart_item_tip;
    TextView txt_kart_item_kartNo;
    TextView txt_kart_item_cost;

    ArrayList<PaymentCardModel> paymentCardModels;
    Activity activity;

    public MyPaymentCardAdapter2(Context context, Activity activity, int resourceId,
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
            view = inflater.inflate(R.layout.payment_card_item2, parent, false);
        }

        img_kart_item_tip = (ImageView) view.findViewById(R.id.img_kart_item_tip);
        txt_kart_item_kartNo = (TextView) view.findViewById(R.id.txt_kart_item_kartNo);
        txt_kart_item_cost = (TextView) view.findViewById(R.id.txt_kart_item_cost);

        final PaymentCardModel paymentCardModel = paymentCardModels.get(position);

        txt_kart_item_kartNo.setText("PERSONAL " + paymentCardModel.cardNumber);
        // The cost is built as "(+", then cost, then currency with no space between them, then
        // ")". A cost of 2.5 with currency USD gives "(+2.5USD)".
        txt_kart_item_cost.setText("(+" + paymentCardModel.cost + paymentCardModel.currency + ")");
        String cardAssociation = paymentCardModel.cardAssociation;
        // Any association value other than these three loads no logo and leaves the image view
        // unchanged, the same rule MyPaymentCardAdapter follows.
        if (cardAssociation.equals("VISA")) {
            Glide.with(activity).load(R.drawable.visa_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        } else if (cardAssociation.equals("AMERICAN_EXPRESS")) {
            Glide.with(activity).load(R.drawable.american_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        } else if (cardAssociation.equals("MASTER_CARD")) {
            Glide.with(activity).load(R.drawable.master_card).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(img_kart_item_tip);
        }




        return view;


    }
}
