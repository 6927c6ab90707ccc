/*
 * Fetches the signed-in user's trip history with the stored token and shows it in a list.
 * onCreateView inflates the layout and keeps references to gif, gy_list and gy_bos_liste.
 * onActivityCreated then starts the asynchronous getMyHistory request, and its handler does the
 * rest when the reply arrives. A "0" code has its trips array turned into MyHistoryModel items and
 * bound through MyHistoryAdapter; any other code, or a failed request, goes to ErrorHelper. Every
 * branch of the handler, including JSON errors and both failure overloads, ends by passing gif to
 * LoadingGifHelper.LoadingKapa.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.R;
import com.torleren.android.adapters.MyHistoryAdapter;
import com.torleren.android.entities.MyHistoryModel;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHistoryFragment extends Fragment {
    RelativeLayout gif;
    ListView gy_list;
    /**
     * Assigned from the inflated layout, but the empty view set after binding is looked up again
     * through the activity rather than read from this field.
     */
    RelativeLayout gy_bos_liste;
    public MyHistoryFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_my_history, container, false);
        gif = (RelativeLayout) rootView.findViewById(R.id.gif);
        gy_list = (ListView) rootView.findViewById(R.id.gy_list);
        gy_bos_liste=(RelativeLayout) rootView.findViewById(R.id.gy_bos_liste);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreateView, so gif and gy_list are already assigned when
        // the handler callbacks use them.
        WebApiHelper.getMyHistory(TokenHelper.getToken(getContext()),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // The server reports its outcome in a string "code" field where "0"
                            // means success; any other value is parsed to an Integer and handed to
                            // ErrorHelper.
                            if (!response.getString("code").equals("0")) {
                                ErrorHelper.getErrorString(getContext(),
                                        Integer.valueOf(response.getString("code")), null, true);
                                LoadingGifHelper.LoadingKapa(gif);
                            } else {
                                ArrayList<MyHistoryModel> list = new ArrayList<MyHistoryModel>();

                                try {
                                    // A reply without a "trips" array throws here and lands in the
                                    // inner catch, so no adapter is bound.
                                    JSONArray trips = response.getJSONArray("trips");
                                    for (int i = 0; i < trips.length(); i++) {
                                        JSONObject obj = trips.getJSONObject(i);
                                        MyHistoryModel item = new MyHistoryModel();
                                        // These getters throw on a missing or mistyped key, so one
                                        // bad trip drops the whole list rather than showing a
                                        // partial one.
                                        item.routeImage = obj.getString("routeImage");
                                        item.Currency = obj.getString("Currency");
                                        item.alias = obj.getString("Alias");
                                        item.profileImage = obj.getString("ProfileImage");
                                        item.TotalPrice = obj.getDouble("TotalPrice");
                                        item.requestTime = obj.getLong("RequestTime");
                                        item.Id = obj.getInt("Id");
                                        item.TripStatus = obj.getInt("TripStatus");
                                        // Unlike the fields above, RequestType is optional and
                                        // falls back to 1 when absent or not numeric.
                                        item.RequestType = obj.optInt("RequestType", 1);
                                        list.add(item);
                                    }

                                    // The list is bound only when isOkey returns true; otherwise
                                    // the parsed items are discarded.
                                    if (RefreshHelper.isOkey(getActivity(), getContext())) {
                                        MyHistoryAdapter adapter = new MyHistoryAdapter(getContext(), getActivity(), 0, list);
                                        gy_list.setAdapter(adapter);
                                        // With an empty trips array the adapter has zero rows, so
                                        // the list shows this empty view instead.
                                        gy_list.setEmptyView(getActivity().findViewById(R.id.gy_bos_liste));
                                    }

                                    // Runs whether or not the adapter was bound, so the gif is
                                    // always handed to LoadingKapa on this path.
                                    LoadingGifHelper.LoadingKapa(gif);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                    LoadingGifHelper.LoadingKapa(gif);
                                }
                            }
                        } catch (JSONException je){
                            je.printStackTrace();
                            LoadingGifHelper.LoadingKapa(gif);
                        }

                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Overload for a failed request with a text body; code 0 plus the raw text
                        // are passed on.
                        ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                        LoadingGifHelper.LoadingKapa(gif);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Overload for a failed request with a JSON body; only code 0 is
                        // forwarded, without the body.
                        ErrorHelper.getErrorString(getContext(), 0, null, true);
                        LoadingGifHelper.LoadingKapa(gif);
                    }
                });

    }
}
