/*
 * Fills list_item_destek rows from DestekAnasayfaModel items, reusing a recycled row view when one
 * is passed and inflating one otherwise. Each row shows the string that
 * ResourcesHelper.getResourcesString returns for the item's konu, with "-" as its third argument.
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
import com.torleren.android.helpers.ResourcesHelper;

import java.util.ArrayList;

public class DestekAnasayfaAdapter extends ArrayAdapter<DestekAnasayfaModel> {
    Context context;
    TextView txt_destek_maddesi;
    ArrayList<DestekAnasayfaModel> destekAnasayfaModels;
    Activity activity;

    public DestekAnasayfaAdapter(Context context, Activity activity, int resourceId,
                                 ArrayList<DestekAnasayfaModel> destekAnasayfaModels) {
        super(context, resourceId, destekAnasayfaModels);
        this.context = context;
        this.destekAnasayfaModels = destekAnasayfaModels;
        this.activity = activity;
    }

    /**
     * position indexes destekAnasayfaModels, the same list object given to the ArrayAdapter
     * superclass, so the adapter's count and this lookup refer to the same items.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_destek, parent, false);
        }
        txt_destek_maddesi = (TextView) view.findViewById(R.id.txt_destek_maddesi);

        // getContext() returns the context passed to the super constructor, which is the same one
        // stored in the context field.
        txt_destek_maddesi.setText(ResourcesHelper.getResourcesString(getContext(), destekAnasayfaModels.get(position).konu, "-"));



        return view;

    }


}
