/*
 * Shows the rating screen for a finished trip and sends the score to the server. onCreate reads
 * the starting score ("oy") and the trip's request token from the fragment arguments. onCreateView
 * fills the rating bar and the name-visibility switch, then sets the action bar tick button to
 * validate and call RateDriver. RateDriver posts with the saved user token, and on success clears
 * the back stack.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bitmiş yolculuğu puanlamak için kullanıcaz
 */
public class ReviewTripFragment extends Fragment {
    SimpleRatingBar tripRateRatingDriver;
    MainActivity activity;
    Context context;
    RelativeLayout gif;
    /**
     * Starting score from the "oy" argument, shown in the rating bar when the view is created.
     */
    Float oy;
    /**
     * Identifies the trip being rated; sent with every rating request.
     */
    String requestToken;
    EditText txt_yorum;
    Switch switch_adim_gorunsun;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            oy = bundle.getFloat("oy");
            requestToken = bundle.getString("RequestToken");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_trip, container, false);
        activity = (MainActivity) getActivity();
        context = getContext();

        tripRateRatingDriver = view.findViewById(R.id.tripRateRatingDriver);
        gif = view.findViewById(R.id.gif);
        txt_yorum = view.findViewById(R.id.txt_yorum);
        switch_adim_gorunsun = view.findViewById(R.id.switch_adim_gorunsun);

        // The switch starts from the user's stored comment-visibility preference.
        switch_adim_gorunsun.setChecked(UserHelper.getCommentShow(context));
        tripRateRatingDriver.setRating(oy);

        //Tick button sends the rating
        ActionbarHelper.setActionButton(R.drawable.actionbar_action_tick, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingGifHelper.LoadingAc(gif);
                // A zero rating is refused with an alert and the overlay hidden, so at least one
                // star is required.
                if (tripRateRatingDriver.getRating() == 0) {
                    LoadingGifHelper.LoadingKapa(gif);
                    AlertHelper.alert(context, R.string.dikkat, R.string.en_az_1_oy);
                } else {
                    // The rating is cast to int, dropping any fraction (3.5 becomes 3). Anonymity
                    // is the reverse of the switch: checked means the name is shown.
                    RateDriver(((int) tripRateRatingDriver.getRating()), !switch_adim_gorunsun.isChecked(), String.valueOf(txt_yorum.getText()));
                }

            }
        });
        return view;
    }
    public void RateDriver(int rating, boolean anonymousComment, String comment) {
        WebApiHelper.rateDriver(TokenHelper.getToken(context), requestToken, anonymousComment, comment, rating, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only code "0" counts as success; any other code is parsed as an integer and
                    // shown through ErrorHelper.
                    if (  response.getString("code").equals("0")) {
                        Toast.makeText(context, getResources().getString(R.string.gorusunuz_alinmistir), Toast.LENGTH_LONG).show();
                        // Popping with a null name and INCLUSIVE clears the whole back stack,
                        // leaving this screen and everything pushed before it.
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    else {
                        ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs on success, on a server error code and on a JSON parse failure, so the
                    // overlay is always hidden once a response arrives.
                    LoadingGifHelper.LoadingKapa(gif);
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingGifHelper.LoadingKapa(gif);
            }
        });
    }
}
