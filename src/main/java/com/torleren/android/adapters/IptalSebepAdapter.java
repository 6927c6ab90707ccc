/*
 * Lists IptalSebepModel items as list_item_iptal_sebebi rows. Each row shows the text that
 * ResourcesHelper.getResourcesString returns for the model's Reason, with "-" as the third
 * argument; a row is inflated only when no recycled view is passed.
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
import com.torleren.android.entities.IptalSebepModel;
import com.torleren.android.helpers.ResourcesHelper;

import java.util.ArrayList;

public class IptalSebepAdapter extends ArrayAdapter<IptalSebepModel> {
    Context context;
    /**
     * Overwritten on every getView call, so it refers only to the row bound most recently.
     */
    TextView txt_iptal_sebebi;

    ArrayList<IptalSebepModel> iptalSebepModels;
    Activity activity;

    public IptalSebepAdapter(Context context, Activity activity, int resourceId,
                            ArrayList<IptalSebepModel> iptalSebepModels) {
        super(context, resourceId, iptalSebepModels);
        this.context = context;
        this.iptalSebepModels = iptalSebepModels;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_iptal_sebebi, parent, false);
        }

        txt_iptal_sebebi = (TextView) view.findViewById(R.id.txt_iptal_sebebi);
        IptalSebepModel iptalSebepModel = iptalSebepModels.get(position);
        // Reason goes through ResourcesHelper with the same "-" argument that
        // DestekAnasayfaAdapter uses for konu.
        txt_iptal_sebebi.setText(ResourcesHelper.getResourcesString(getContext(), iptalSebepModel.Reason,"-"));

        return view;


    }
}
