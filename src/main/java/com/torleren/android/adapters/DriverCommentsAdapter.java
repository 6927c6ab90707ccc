/*
 * Binds each DriverCommentsModel to a list_item_comment row showing the reviewer name, the review
 * text, a converted review date and a star rating. Recycled rows are filled in place, so every
 * widget is set again on each getView call.
 */
package com.torleren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.torleren.android.R;
import com.torleren.android.entities.DriverCommentsModel;
import com.torleren.android.helpers.DateConvertHelper;

import java.util.ArrayList;

public class DriverCommentsAdapter extends ArrayAdapter<DriverCommentsModel> {
    Context context;
    /**
     * These four view fields are overwritten on each getView call and refer only to the row bound
     * most recently.
     */
    TextView txt_yorum_isim;
    TextView txt_yorum_icerik;
    TextView txt_yorum_tarih;
    SimpleRatingBar ratingDriver;

    ArrayList<DriverCommentsModel> driverCommentsModels;
    Activity activity;

    public DriverCommentsAdapter(Context context, Activity activity, int resourceId,
                                 ArrayList<DriverCommentsModel> driverCommentsModels) {
        super(context, resourceId, driverCommentsModels);
        this.context = context;
        this.driverCommentsModels = driverCommentsModels;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_comment, parent, false);
        }

        txt_yorum_isim = (TextView) view.findViewById(R.id.txt_yorum_isim);
        txt_yorum_icerik = (TextView) view.findViewById(R.id.txt_yorum_icerik);
        txt_yorum_tarih = (TextView) view.findViewById(R.id.txt_yorum_tarih);
        ratingDriver = (SimpleRatingBar) view.findViewById(R.id.ratingDriver);

        DriverCommentsModel driverCommentsModel = driverCommentsModels.get(position);
        txt_yorum_isim.setText(driverCommentsModel.ClientNameSurname);
        txt_yorum_icerik.setText(driverCommentsModel.Review);
        try {
            // DateConvertHelper.main is called with null as its first argument and may throw
            // InterruptedException. If it does, the trace is printed and the date view keeps
            // whatever text it already had; for a recycled row that is the earlier row's date.
            txt_yorum_tarih.setText(DateConvertHelper.main(null,driverCommentsModel.ReviewDate));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Point is passed straight to SimpleRatingBar.setRating.
        ratingDriver.setRating(driverCommentsModel.Point);
        return view;


    }
}
