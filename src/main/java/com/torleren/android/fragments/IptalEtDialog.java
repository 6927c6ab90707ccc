/*
 * Lists cancel reasons fetched from the server and cancels the current trip with the reason the
 * user taps. onCreateView starts the reasons request and fills the list with the active reasons
 * only. A tap calls cancelTrip, which first asks for the active request to get its RequestToken
 * and then sends the cancel through the handler built by cancelHandler. All these calls share the
 * loader view gif: it is shown before each request and hidden when that request ends, and across
 * the two chained calls it stays visible until the cancel answer arrives.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.R;
import com.torleren.android.adapters.IptalSebepAdapter;
import com.torleren.android.entities.IptalSebepModel;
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

/**
 * Opened by FragmentTrip's cancel button. Lists the cancel reasons; choosing one cancels the
 * rider's active trip (its RequestToken is read from the active request) and returns to the map.
 */
public class IptalEtDialog extends DialogFragment {
    ListView list_iptal_sebepleri;
    RelativeLayout gif;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_iptal_et, container, false);
        list_iptal_sebepleri = (ListView) view.findViewById(R.id.list_iptal_sebepleri);
        gif = (RelativeLayout) view.findViewById(R.id.gifIptal);

        // The loader is hidden in the finally block below, or by LoaderResponseHandler.onFailure
        // when the request itself fails.
        LoadingGifHelper.LoadingAc(gif);
        WebApiHelper.getCancelReasons(TokenHelper.getToken(getContext()), new LoaderResponseHandler(this, gif) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.getString("code").equals("0")) {
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                    } else {
                        ArrayList<IptalSebepModel> sebepler = new ArrayList<IptalSebepModel>();
                        // A missing "reasons" array throws JSONException, so no list is set, but
                        // the finally block still hides the loader.
                        JSONArray reasons = response.getJSONArray("reasons");
                        for (int i = 0; i < reasons.length(); i++) {
                            JSONObject reason = reasons.getJSONObject(i);
                            IptalSebepModel model = new IptalSebepModel();
                            // "Id" is required, and one item without it drops the whole list
                            // through the catch. "Reason" falls back to "", and "Active" falls
                            // back to true, so a reason with no Active flag is still offered.
                            model.Id = reason.getInt("Id");
                            model.Reason = reason.optString("Reason", "");
                            model.Active = reason.optBoolean("Active", true);
                            // Inactive reasons are not offered.
                            if (model.Active)
                                sebepler.add(model);
                        }
                        if (RefreshHelper.isOkey(getActivity(), getContext()))
                            list_iptal_sebepleri.setAdapter(new IptalSebepAdapter(getContext(), getActivity(), 0, sebepler));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });

        // The listener can be set before the list is filled because taps only arrive once an
        // adapter exists. The cast expects that adapter's items to be the IptalSebepModel objects
        // built above.
        list_iptal_sebepleri.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                IptalSebepModel sebep = (IptalSebepModel) parent.getAdapter().getItem(position);
                cancelTrip(sebep.Id);
            }
        });

        return view;
    }

    /**
     * The trip screen keeps no RequestToken of its own, so it is read from the active request
     * before the cancel call.
     */
    void cancelTrip(final int reasonId) {
        // The token is read once and kept final so both chained requests send the same value.
        final String token = TokenHelper.getToken(getContext());
        LoadingGifHelper.LoadingAc(gif);
        WebApiHelper.activeRequest(token, new LoaderResponseHandler(this, gif) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // This path returns without starting the second request, so it must hide the
                    // loader itself.
                    if (!response.getString("code").equals("0")) {
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                        LoadingGifHelper.LoadingKapa(gif);
                        return;
                    }
                    // On success the loader stays shown, and the finally block in cancelHandler
                    // hides it once the cancel answer arrives.
                    String requestToken = response.getJSONObject("request").getString("RequestToken");
                    WebApiHelper.cancelTrip(token, requestToken, reasonId, cancelHandler());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed active-request answer also ends the chain here, so the loader is
                    // hidden here too.
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });
    }

    /**
     * Returns a new handler on each call, bound to this dialog and its loader view.
     */
    JsonHttpResponseHandler cancelHandler() {
        return new LoaderResponseHandler(this, gif) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    FragmentActivity activity = getActivity();
                    // getActivity() is null once the dialog is detached, so only the loader is
                    // hidden.
                    if (activity == null) {
                        // The dialog was closed while the request ran.
                    } else if (response.getString("code").equals("0")) {
                        Toast.makeText(activity, R.string.iptal_edildi, Toast.LENGTH_LONG).show();
                        // The activity captured above is used for the pop, so the pop does not
                        // depend on this dialog still being attached after dismiss().
                        dismiss();
                        // Back to the map: the trip and everything above it leave the stack.
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        // A non-zero code shows its error text, and the dialog stays open so the
                        // user can try again.
                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        };
    }
}
