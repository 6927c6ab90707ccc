/*
 * Shows the support topics for a trip, with an optional trip summary above them. The arguments
 * give the trip id, a source flag and, for the summary, image URLs and text values. Each of the
 * four topic views opens a new SupportDetailFragment that replaces the main container and goes on
 * the back stack. The fragment is also stored in a static field of MainActivity.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.AnimateHelper;

/**
 * Support topics for a trip. "gy_id" is the trip id; with "kaynak" 1 (from the trip history
 * detail) the trip summary from the arguments is shown above the topics. A topic opens
 * SupportDetailFragment with its "index" (1 lost item, 2 trip, 3 driver, 4 vehicle) and "gy_id".
 */
public class SupportFragment extends Fragment {
    LinearLayout llSupportTrip;
    ImageView imgSupportRoute, imgSupportDriver;
    TextView txtSupportDate, txtSupportVehicle, txtSupportPrice, txtSupportFrom, txtSupportTo;
    int gy_id;

    public SupportFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        llSupportTrip = (LinearLayout) rootView.findViewById(R.id.llSupportTrip);
        imgSupportRoute = (ImageView) rootView.findViewById(R.id.imgSupportRoute);
        imgSupportDriver = (ImageView) rootView.findViewById(R.id.imgSupportDriver);
        txtSupportDate = (TextView) rootView.findViewById(R.id.txtSupportDate);
        txtSupportVehicle = (TextView) rootView.findViewById(R.id.txtSupportVehicle);
        txtSupportPrice = (TextView) rootView.findViewById(R.id.txtSupportPrice);
        txtSupportFrom = (TextView) rootView.findViewById(R.id.txtSupportFrom);
        txtSupportTo = (TextView) rootView.findViewById(R.id.txtSupportTo);

        Bundle bundle = getArguments();
        // With no arguments, gy_id stays 0 and the summary fields are left as the layout defines
        // them.
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, both here and for "kaynak".
            gy_id = bundle.getInt("gy_id");
            if (bundle.getInt("kaynak") == 1) {
                llSupportTrip.setVisibility(View.VISIBLE);
                // Same 60:23 proportion as the route image of the history detail.
                int width = getResources().getDisplayMetrics().widthPixels;
                // Integer arithmetic is used: a screen 1080 pixels wide gives 1080 * 23 / 60 = 414
                // pixels.
                imgSupportRoute.setMinimumHeight(width * 23 / 60);
                // The route image shows gecmis_bg while it loads and also when loading fails.
                Glide.with(getActivity()).load(bundle.getString("harita"))
                        .placeholder(R.drawable.gecmis_bg)
                        .error(R.drawable.gecmis_bg)
                        .into(imgSupportRoute);
                // The driver photo is loaded at 150 by 150, center-cropped, and profil_yok is
                // shown when it cannot be loaded.
                Glide.with(getActivity()).load(bundle.getString("sofor"))
                        .override(150, 150)
                        .centerCrop()
                        .error(R.drawable.profil_yok)
                        .into(imgSupportDriver);
                // Each text has a default of "" so a missing key shows an empty field instead of
                // null.
                txtSupportDate.setText(bundle.getString("tarih", ""));
                txtSupportVehicle.setText(bundle.getString("marka", ""));
                txtSupportPrice.setText(bundle.getString("fiyat", ""));
                txtSupportFrom.setText(bundle.getString("baslangic", ""));
                txtSupportTo.setText(bundle.getString("bitis", ""));
            }
        }

        int[] topics = {R.id.txtSupportTopic1, R.id.txtSupportTopic2, R.id.txtSupportTopic3, R.id.txtSupportTopic4};
        for (int i = 0; i < topics.length; i++) {
            // The final copy is needed because the listener captures it and i keeps changing.
            // Adding 1 makes the topic indices start at 1.
            final int index = i + 1;
            rootView.findViewById(topics[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimateHelper.buttonEffect2(v);
                    openTopic(index);
                }
            });
        }

        return rootView;
    }

    void openTopic(int index) {
        // A new detail fragment is created on each tap, and it replaces whatever the static field
        // held before.
        MainActivity.supportDetailFragment = new SupportDetailFragment();
        Bundle b = new Bundle();
        b.putInt("index", index);
        b.putInt("gy_id", gy_id);
        MainActivity.supportDetailFragment.setArguments(b);
        // addToBackStack lets Back return from the detail screen to this topic list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentMain, MainActivity.supportDetailFragment)
                .addToBackStack("supportDetailFragmentTag")
                .commit();
    }
}
