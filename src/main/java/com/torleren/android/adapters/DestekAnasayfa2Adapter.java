/*
 * Renders each DestekAnasayfaModel as one list_item_destek row showing its konu text exactly as
 * stored. A row is inflated only when the list passes no view to recycle; otherwise the given view
 * is filled again.
 */
package com.torleren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torleren.android.R;
import com.torleren.android.entities.DestekAnasayfaModel;

import java.util.ArrayList;

public class DestekAnasayfa2Adapter extends ArrayAdapter<DestekAnasayfaModel> {
    Context context;
    /**
     * Refers only to the TextView of the row bound most recently; getView looks it up again for
     * each row.
     */
    TextView txt_destek_maddesi;
    ArrayList<DestekAnasayfaModel> destekAnasayfaModels;
    Activity activity;

    public DestekAnasayfa2Adapter(Context context, Activity activity, int resourceId,
                                 ArrayList<DestekAnasayfaModel> destekAnasayfaModels) {
        super(context, resourceId, destekAnasayfaModels);
        this.context = context;
        this.destekAnasayfaModels = destekAnasayfaModels;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_destek, parent, false);
        }
        txt_destek_maddesi = (TextView) view.findViewById(R.id.txt_destek_maddesi);

        // konu is shown as given, whereas DestekAnasayfaAdapter passes the same field through
        // ResourcesHelper first.
        txt_destek_maddesi.setText(destekAnasayfaModels.get(position).konu);



        return view;

    }


}
