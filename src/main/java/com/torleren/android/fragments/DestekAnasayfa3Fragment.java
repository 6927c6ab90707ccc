/*
 * Shows one help entry: the konu string as a heading and the detay string rendered from HTML. Both
 * values come from the arguments that DestekAnasayfa2Fragment sets; with no arguments the views
 * keep their layout defaults.
 */
package com.torleren.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torleren.android.R;

public class DestekAnasayfa3Fragment extends Fragment {
    TextView txt_destek_anasayfa3,txt_destek_anasayfa3_baslik;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_destek_anasayfa3, container, false);

        txt_destek_anasayfa3  = (TextView) v.findViewById(R.id.txt_destek_anasayfa3);
        txt_destek_anasayfa3_baslik = (TextView) v.findViewById(R.id.txt_destek_anasayfa3_baslik);
        Bundle args = getArguments();

        if (args != null) {
            String detay = args.getString("detay");
            String konu = args.getString("konu");
            txt_destek_anasayfa3_baslik.setText(konu);

            // FROM_HTML_MODE_LEGACY needs API 24 (N); older versions use the single-argument
            // fromHtml, which parses in the same legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_destek_anasayfa3.setText(Html.fromHtml(detay,Html.FROM_HTML_MODE_LEGACY));
            } else {
                txt_destek_anasayfa3.setText(Html.fromHtml(detay));
            }

        }



        return v;
    }
}
