/*
 * Shows the help entries under one topic and opens a detail screen for the tapped entry.
 * onCreateView reads id and konu from the arguments, sets the action bar title, and requests the
 * entries for that id in the user's locale. Each JSON object becomes a DestekAnasayfaModel built
 * from Title, Detail and Subject, and the list adapter is replaced as entries are added. The
 * success path and each failure overload hide the gif loading view. A tap passes the entry's detay
 * and konu to DestekAnasayfa3Fragment.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.R;
import com.torleren.android.adapters.DestekAnasayfa2Adapter;
import com.torleren.android.entities.DestekAnasayfaModel;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.ResourcesHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestekAnasayfa2Fragment extends Fragment {
    ListView list_destek2;
    RelativeLayout gif;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_destek_anasayfa2, container, false);
        list_destek2 = (ListView) v.findViewById(R.id.list_destek2);
        gif = (RelativeLayout) v.findViewById(R.id.gif);
        Bundle args = getArguments();
        // Without arguments no request is made and the list stays empty, but the click listener
        // below is still attached.
        if (args != null) {
            final int id = args.getInt("id");
            String konu = args.getString("konu");
            // konu is handed to ResourcesHelper together with the yardim_buyuk string to build the
            // title.
            ActionbarHelper.setTitle(ResourcesHelper.getResourcesString(getContext(), konu, getActivity().getResources().getString(R.string.yardim_buyuk)));


            // The request runs asynchronously; the handler below runs later and fills
            // list_destek2.
            WebApiHelper.DestekAnasayfa2(id, UserHelper.getLocale(getContext()), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // Each response gets a new list, so a repeated call does not append to earlier
                    // results.
                    ArrayList<DestekAnasayfaModel> destekAnaSayfaModel = new ArrayList<>();//liste olusturuyoruz

                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);

                            // The placeholder constructor values are overwritten; id takes the
                            // Subject field, and getString or getInt throws JSONException when a
                            // key is missing.
                            DestekAnasayfaModel modele = new DestekAnasayfaModel("", 0);
                            modele.konu = jsonObject.getString("Title");
                            modele.detay = jsonObject.getString("Detail");
                            modele.id = jsonObject.getInt("Subject");
                            destekAnaSayfaModel.add(modele);

                            // The adapter is rebuilt after each added entry, so earlier rows still
                            // appear if a later element fails to parse; it is set only when
                            // RefreshHelper.isOkey allows it.
                            if(RefreshHelper.isOkey(getActivity(),getContext()))
                                list_destek2.setAdapter(new DestekAnasayfa2Adapter(getContext(),getActivity(),0, destekAnaSayfaModel));

                            LoadingGifHelper.LoadingKapa(gif);
                        } catch (JSONException e) {
                            // A bad element is skipped, and the loop goes on with the next one.
                            e.printStackTrace();
                            LoadingGifHelper.LoadingKapa(gif);
                        }

                    }
                    // An empty list has no element to close the loader in the loop.
                    LoadingGifHelper.LoadingKapa(gif);


                }

                // JsonHttpResponseHandler calls the overload that matches the error body, whether
                // a JSON array, a JSON object or raw text, and each of the three hides the loader.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    LoadingGifHelper.LoadingKapa(gif);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    LoadingGifHelper.LoadingKapa(gif);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    LoadingGifHelper.LoadingKapa(gif);
                }
            });
        }
        // The listener is set on every creation, even when there are no arguments.
        list_destek2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so the click reads the same model list the row
                // was built from.
                DestekAnasayfaModel modele2 = (DestekAnasayfaModel) parent.getAdapter().getItem(position);
                DestekAnasayfa3Fragment fragment2 = new DestekAnasayfa3Fragment();

                Bundle bundle2 = new Bundle();
                bundle2.putString("detay", modele2.detay);
                bundle2.putString("konu", modele2.konu);
                fragment2.setArguments(bundle2);


                // The detail screen is added to the back stack, so Back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentMain, fragment2).addToBackStack("destekAnasayfa3FragmentTag")
                        .commit();


            }
        });

        return v;
    }

}
