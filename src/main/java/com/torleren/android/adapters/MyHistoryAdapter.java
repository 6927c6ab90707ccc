/*
 * Renders MyHistoryModel items as gecmis_yolculuklar_item rows showing a price, an alias, a status
 * label, a formatted request time, a profile image and a route image. Tapping a row opens
 * MyHistoryDetailFragment. The click listener captures the row's model, passes its Id and
 * RequestType as fragment arguments and replaces the fragmentMain container, adding the step to
 * the back stack. Recycled rows are filled again on each call, which is why every visibility is
 * set on both branches.
 */
package com.torleren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torleren.android.R;
import com.torleren.android.entities.MyHistoryModel;
import com.torleren.android.fragments.MyHistoryDetailFragment;
import com.torleren.android.helpers.DateConvertHelper;

import java.util.ArrayList;

public class MyHistoryAdapter extends ArrayAdapter<MyHistoryModel> {
    Context context;
    TextView txt_gy_fiyat;
    TextView txt_gy_iptal;
    TextView txt_gy_taksi_marka;
    TextView txt_gy_tarih;
    ImageView img_gy_route;
    ImageView img_gy_sofor_profil;

    ArrayList<MyHistoryModel> myHistoryModels;
    Activity activity;

    public MyHistoryAdapter(Context context, Activity activity, int resourceId,
                            ArrayList<MyHistoryModel> myHistoryModels) {
        super(context, resourceId, myHistoryModels);
        this.context = context;
        this.myHistoryModels = myHistoryModels;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gecmis_yolculuklar_item, parent, false);
        }

        txt_gy_fiyat = (TextView) view.findViewById(R.id.txt_gy_fiyat);
        txt_gy_iptal = (TextView) view.findViewById(R.id.txt_gy_iptal);
        txt_gy_taksi_marka = (TextView) view.findViewById(R.id.txt_gy_taksi_marka);
        txt_gy_tarih = (TextView) view.findViewById(R.id.txt_gy_tarih);
        img_gy_route = (ImageView) view.findViewById(R.id.img_gy_route);
        img_gy_sofor_profil = (ImageView) view.findViewById(R.id.img_gy_sofor_profil);
        // The minimum height is 23/60 of the screen width. Multiplying before dividing keeps
        // integer precision: a 1080 px wide screen gives 1080*23/60 = 414 px.
        int height = ((context.getResources().getDisplayMetrics().widthPixels) * 23) / 60;
        img_gy_route.setMinimumHeight(height);

        final MyHistoryModel myHistoryModel = myHistoryModels.get(position);
        // Only RequestType 1 shows a price, built from TotalPrice and Currency joined by a space.
        // Other types hide the price with INVISIBLE, so it still takes up its space in the layout.
        if (myHistoryModel.RequestType.intValue()==1) {
            txt_gy_fiyat.setVisibility(View.VISIBLE);
            txt_gy_fiyat.setText(myHistoryModel.TotalPrice + " " + myHistoryModel.Currency);
        } else
        txt_gy_fiyat.setVisibility(View.INVISIBLE);

        txt_gy_taksi_marka.setText(myHistoryModel.alias);

        // TripStatus is compared by equals against the boxed Integer 4. Any other status removes
        // the label with GONE.
        if (myHistoryModel.TripStatus.equals(4)) {
            txt_gy_iptal.setVisibility(View.VISIBLE);
        } else {
            txt_gy_iptal.setVisibility(View.GONE);
        }

        //Tarih
        try {
            // If DateConvertHelper.main throws InterruptedException, the trace is printed and the
            // date view keeps its previous text.
            txt_gy_tarih.setText(DateConvertHelper.main(null,myHistoryModel.requestTime));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The profile image is requested at 150x150 and center-cropped, with profil_yok shown if
        // loading fails. The route image on the next call shows gecmis_bg until it loads and
        // profil_yok on failure.
        Glide.with(activity).load(myHistoryModel.profileImage).override(150, 150).error(R.drawable.profil_yok).centerCrop().crossFade().into(img_gy_sofor_profil);

        Glide.with(activity).load(myHistoryModel.routeImage).error(R.drawable.profil_yok).crossFade().placeholder(R.drawable.gecmis_bg).into(img_gy_route);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyHistoryDetailFragment myHistoryDetailFragment = new MyHistoryDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("gy_id", myHistoryModel.Id);
                bundle.putInt("RequestType", myHistoryModel.RequestType);
                myHistoryDetailFragment.setArguments(bundle);
                // The adapter's context is cast to FragmentActivity, so a tap only works when the
                // adapter was built with one.
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // addToBackStack lets the back button return from the detail fragment to this
                // list.
                fragmentTransaction.replace(R.id.fragmentMain, myHistoryDetailFragment).addToBackStack("myHistoryDetail").commit();
            }
        });

        return view;


    }
}
