/*
 * Binds each TekliflerModel offer to a list_item_offers row, and opens OfferDetailFragment when a
 * priced row is tapped. getView reuses convertView when one is given and looks up the row's views
 * into the adapter's fields. It then fills the texts, toggles icons from the model's flags, loads
 * the driver photo with Glide and sets the rating. Offers whose OfferedPrice equals 0.0 are dimmed
 * to 0.3 alpha and do nothing on tap. Other offers copy their fields into a Bundle and replace the
 * fragmentMain container, adding the change to the back stack.
 */
package com.torleren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.entities.TekliflerModel;
import com.torleren.android.fragments.OfferDetailFragment;

import java.util.ArrayList;

public class TekliflerAdapter extends ArrayAdapter<TekliflerModel> {
    TextView txt_teklif_isim,txt_teklif_plaka,txt_teklif_durum,txt_teklif_marka,txt_teklif_sure_mesafe,txt_teklif_fiyat;
    ImageView imgDriverPP, img_teklif_favori_sofor,img_arac_tipi,img_wifi,img_speed_icon;
    /**
     * context inflates rows and must be a FragmentActivity, because the click handler casts it to
     * one to reach the support fragment manager; activity is used only as the lifecycle owner for
     * Glide.
     */
    Context context;
    ArrayList<TekliflerModel> tekliflerModels;
    Activity activity;
    SimpleRatingBar ratingDriver;

    /**
     * Keeps the same list that is passed to ArrayAdapter, so getView reads by position from the
     * list the adapter counts; resource is forwarded, but getView always inflates
     * list_item_offers.
     */
    public TekliflerAdapter(Context context, Activity activity, int resource, ArrayList<TekliflerModel> objects) {
        super(context, resource, objects);
        this.context = context;
        tekliflerModels = objects;
        this.activity = activity;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates only when no recycled row is given; attachToRoot is false because the ListView
        // adds the row itself.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.list_item_offers, parent, false);
        }


        imgDriverPP = (ImageView) v.findViewById(R.id.imgDriverPP);
        img_arac_tipi = (ImageView) v.findViewById(R.id.img_arac_tipi);
        img_wifi = (ImageView) v.findViewById(R.id.img_wifi);
        img_teklif_favori_sofor = (ImageView) v.findViewById(R.id.img_teklif_favori_sofor);
        ratingDriver = (SimpleRatingBar) v.findViewById(R.id.ratingDriver);
        txt_teklif_isim = (TextView) v.findViewById(R.id.txt_teklif_isim);
        txt_teklif_marka = (TextView) v.findViewById(R.id.txt_teklif_marka);
        txt_teklif_plaka = (TextView) v.findViewById(R.id.txt_teklif_plaka);
        txt_teklif_durum = (TextView) v.findViewById(R.id.txt_teklif_durum);
        txt_teklif_sure_mesafe = (TextView) v.findViewById(R.id.txt_teklif_sure_mesafe);
        txt_teklif_fiyat = (TextView) v.findViewById(R.id.txt_teklif_fiyat);
        img_speed_icon  = (ImageView) v.findViewById(R.id.img_speed_icon);


        // position indexes the shared list directly, so it must be below the list's current size.
        final TekliflerModel tekTeklifModel = tekliflerModels.get(position);


        txt_teklif_isim.setText(tekTeklifModel.NameSurname);
        txt_teklif_marka.setText(tekTeklifModel.Alias);
        txt_teklif_plaka.setText(tekTeklifModel.PlateNumber);
        double etaD = tekTeklifModel.ETA;
        // Divides by 60 and rounds up, so an ETA of 125 shows 3 and 120 shows 2; any value from 1
        // to 60 shows 1.
        int eta = (int)Math.ceil(etaD/60);

        double mesafemetre = tekTeklifModel.DistanceToUser;
        // Divides by 1000 for the txt_distance format, so 2500 becomes 2.5; the division is not
        // integer division because mesafemetre is already a double.
        double mesafeKM = mesafemetre/1000;
        txt_teklif_sure_mesafe.setText(v.getResources().getString(R.string.txt_distance, mesafeKM) + " (" + v.getResources().getString(R.string.txt_eta, eta) + ")");





        // An OfferedPrice equal to 0.0 marks an unpriced row: it hides the price, dims the row to
        // 30% and, for RequestType 1, shows the status label. equals compares boxed Doubles, so
        // only an exact 0.0 matches and -0.0 does not.
        if (tekTeklifModel.OfferedPrice.equals(0.0)) {
            txt_teklif_fiyat.setVisibility(View.GONE);
            v.setAlpha(.3f);
            v.setClickable(true);
            if (tekTeklifModel.RequestType == 1) {
                txt_teklif_durum.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Priced rows hide the status label and show at full opacity; the price text,
            // formatted by txt_cost from Currency and OfferedPrice, is shown only for RequestType
            // 1.
            txt_teklif_durum.setVisibility(View.GONE);
            v.setAlpha(1f);
            v.setClickable(false);
            if (tekTeklifModel.RequestType == 1) {
                txt_teklif_fiyat.setVisibility(View.VISIBLE);
                txt_teklif_fiyat.setText(v.getResources().getString(R.string.txt_cost, tekTeklifModel.Currency, tekTeklifModel.OfferedPrice));
            }
        }
        // Each flag below maps to one icon, which is shown when the flag is true and removed from
        // layout with GONE otherwise; img_arac_tipi is shown only for VehicleType 2.
        if (tekTeklifModel.IsFavorited) {
            img_teklif_favori_sofor.setVisibility(View.VISIBLE);
        } else {
            img_teklif_favori_sofor.setVisibility(View.GONE);
        }
        if (tekTeklifModel.wifi) {
            img_wifi.setVisibility(View.VISIBLE);
        } else {
            img_wifi.setVisibility(View.GONE);
        }
        if(tekTeklifModel.VehicleType==2){
            img_arac_tipi.setVisibility(View.VISIBLE);
        } else {
            img_arac_tipi.setVisibility(View.GONE);
        }
        if(tekTeklifModel.LaneExemptionCertificate){
            img_speed_icon.setVisibility(View.VISIBLE);
        } else {
            img_speed_icon.setVisibility(View.GONE);
        }

        // Loads the profile image scaled to 250x250 and center-cropped, falls back to profil_yok
        // when loading fails, and fades the image in.
        Glide.with(activity).load(tekTeklifModel.DriverProfileImage).override(250, 250).centerCrop().error(R.drawable.profil_yok).crossFade().into(imgDriverPP);

        // Rating is a double and is narrowed to float for the bar.
        ratingDriver.setRating((float)tekTeklifModel.Rating);

        // Each bind sets a fresh listener, which replaces the one left on a recycled row and
        // captures this position's model.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unpriced offers ignore taps, which matches their dimmed look.
                if (!tekTeklifModel.OfferedPrice.equals(0.0)) {
                    // The new fragment is stored in the static MainActivity.offerDetailFragment
                    // field, and that same instance receives the arguments and is committed.
                    MainActivity.offerDetailFragment = new OfferDetailFragment();
                    Bundle bundle = new Bundle();

                    bundle.putInt("Id", tekTeklifModel.Id);
                    bundle.putBoolean("Wifi", tekTeklifModel.wifi);
                    bundle.putInt("VehicleType", tekTeklifModel.VehicleType);
                    bundle.putString("DriverProfileImage", tekTeklifModel.DriverProfileImage);
                    bundle.putString("NameSurname", tekTeklifModel.NameSurname);
                    bundle.putString("Alias", tekTeklifModel.Alias);
                    bundle.putString("PlateNumber", tekTeklifModel.PlateNumber);
                    bundle.putDouble("Rating", tekTeklifModel.Rating);
                    if (tekTeklifModel.RequestType == 1) {
                        // "fiyat" holds the current text of this row's txt_teklif_fiyat rather
                        // than the raw price. It is empty unless RequestType is 1. The fields
                        // hold the views of the last bound row, so the tapped row's are looked up.
                        bundle.putString("fiyat", String.valueOf(((TextView) view.findViewById(R.id.txt_teklif_fiyat)).getText()));
                    } else {
                        bundle.putString("fiyat", "");
                    }
                    bundle.putInt("RequestType", tekTeklifModel.RequestType);
                    // Passes the already formatted distance and ETA text from the tapped row, not
                    // the raw numbers.
                    bundle.putString("sure_mesafe", String.valueOf(((TextView) view.findViewById(R.id.txt_teklif_sure_mesafe)).getText()));

                    MainActivity.offerDetailFragment.setArguments(bundle);

                    ((FragmentActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentMain, MainActivity.offerDetailFragment).addToBackStack("offerDetail")
                            .commit();

                }
            }
        });

        return v;


    }
}
