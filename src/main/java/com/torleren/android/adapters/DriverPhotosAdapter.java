/*
 * Shows each string in driverPhotos as an image in a list_item_vehicle_photo row, loaded through
 * Glide into the row's ImageView.
 */
package com.torleren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torleren.android.R;
import com.torleren.android.helpers.EnumHelper;

import java.util.ArrayList;

public class DriverPhotosAdapter extends ArrayAdapter<String> {
    Context context;

    ImageView img_vehicle_photo;


    ArrayList<String> driverPhotos;
    Activity activity;

    public DriverPhotosAdapter(Context context, Activity activity, int resourceId,
                               ArrayList<String> driverPhotos) {
        super(context, resourceId, driverPhotos);
        this.context = context;
        this.driverPhotos = driverPhotos;
        this.activity = activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_vehicle_photo, parent, false);
        }
        // The image view is looked up again on every call, because a recycled row may arrive as
        // convertView.
        img_vehicle_photo = (ImageView) view.findViewById(R.id.img_vehicle_photo);

        // Both override dimensions use the same EnumHelper.WidthGonder value, so Glide requests a
        // square image and centerCrop trims the longer side. profil_yok2 shows while the image
        // loads, and the loaded image then cross-fades in.
        Glide.with(getContext()).load(driverPhotos.get(position)).override(EnumHelper.WidthGonder(getContext()), EnumHelper.WidthGonder(getContext())).centerCrop().placeholder(R.drawable.profil_yok2).crossFade().into(img_vehicle_photo);


        return view;


    }
}
