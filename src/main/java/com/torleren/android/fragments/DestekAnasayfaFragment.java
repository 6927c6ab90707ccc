/*
 * Shows the top-level help topics from a fixed list of three and opens DestekAnasayfa2Fragment for
 * the tapped one. onCreateView builds the list and sets the adapter when RefreshHelper.isOkey
 * allows it. On a tap it passes the topic's id and konu key, and the next screen requests its
 * entries by that id and builds its title from that key.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torleren.android.R;
import com.torleren.android.adapters.DestekAnasayfaAdapter;
import com.torleren.android.entities.DestekAnasayfaModel;
import com.torleren.android.helpers.RefreshHelper;

import java.util.ArrayList;

public class DestekAnasayfaFragment extends Fragment {


ListView list_destek1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_destek_anasayfa, container, false);
        list_destek1 = (ListView) v.findViewById(R.id.list_destek1);



    // Each konu here is a key rather than display text, and each id is the value the next screen
    // passes to WebApiHelper.DestekAnasayfa2.
    DestekAnasayfaModel[] modeller = {
            new DestekAnasayfaModel("about_tutus" , 1),

            new DestekAnasayfaModel("getting_started",2),

            new DestekAnasayfaModel("usage_guide", 3)

    };
        ArrayList<DestekAnasayfaModel> destekAnaSayfaModel = new ArrayList<>();//liste olusturuyoruz

        // Copies each entry into a new model; detay stays null because these topics carry no
        // detail text.
        for (int i = 0; i < modeller.length; i++) {
            DestekAnasayfaModel modele = new DestekAnasayfaModel("", 0);
            modele.konu =  modeller[i].konu;
            modele.id =  modeller[i].id;
            destekAnaSayfaModel.add(modele);
        }

        // When isOkey is false, no adapter is set and the list shows nothing.
        if(RefreshHelper.isOkey(getActivity(),getContext()))
            list_destek1.setAdapter(new DestekAnasayfaAdapter(getContext(),getActivity(),0, destekAnaSayfaModel));

        list_destek1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DestekAnasayfaModel modele2 = (DestekAnasayfaModel) parent.getAdapter().getItem(position);

                DestekAnasayfa2Fragment fragment2 = new DestekAnasayfa2Fragment();

                Bundle bundle2 = new Bundle();

                bundle2.putInt("id", modele2.id);
                bundle2.putString("konu", modele2.konu);
                fragment2.setArguments(bundle2);


                // Back returns to this topic list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentMain, fragment2).addToBackStack("destekAnasayfa2FragmentTag")
                        .commit();






            }
        });



        return v;
    }
}
