/*
 * Runs the forgot-password step inside the vfLogin view flipper of LoginActivity. onCreateView
 * binds the views and keeps the host cast to LoginActivity, and onActivityCreated then wires the
 * back button and the reset button. A reset shows the gif2 loader, then either rejects an empty
 * email with a field error or sends the email through WebApiHelper.forgetPassword. A returned code
 * of "0" shows a confirmation dialog that flips back to child 0, and other codes go to
 * ErrorHelper.
 */
package com.torleren.android.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.LoginActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends Fragment {
    LoginActivity activity;
    AppCompatButton btnResetPassword;
    ImageButton btnLoginBack;
    AppCompatEditText txtForgetPasswordEmail;
    RelativeLayout gif2;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forget_password, container, false);
        // The host must be a LoginActivity, or this cast throws ClassCastException.
        activity=(LoginActivity)getActivity();
        btnResetPassword = (AppCompatButton) v.findViewById(R.id.btnResetPassword);
        btnLoginBack = (ImageButton) v.findViewById(R.id.btnLoginBack);
        txtForgetPasswordEmail = (AppCompatEditText) v.findViewById(R.id.txtForgetPasswordEmail);
        gif2 = (RelativeLayout) v.findViewById(R.id.gif2);

        return v;
    }

    /**
     * The listeners are set here, after onCreateView has bound the views and the activity field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnLoginBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.vfLogin.setDisplayedChild(2);
            }
        });
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimateHelper.buttonEffect2(view);
                // The loader opens before validation, so the empty-email branch has to close it
                // again.
                LoadingGifHelper.LoadingAc(gif2);

                String email = txtForgetPasswordEmail.getText().toString();

                boolean errorFlag = false;

                // Only emptiness is checked; any non-empty text is sent as it is.
                if(TextUtils.isEmpty(email)){
                    errorFlag = true;
                    LoadingGifHelper.LoadingKapa(gif2);
                    txtForgetPasswordEmail.setError(activity.getString(R.string.required_field));
                }

                if(!errorFlag){
                    WebApiHelper.forgetPassword(email, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // A code of "0" means success; any other code is parsed to an int
                                // and handed to ErrorHelper.
                                String returnCode = response.getString("code");
                                if(!returnCode.equals("0")){
                                    ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                                }
                                else{
                                    AlertHelper.alertRedirect(activity, R.string.forgot_password, R.string.send_reset_password_link, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            activity.vfLogin.setDisplayedChild(0);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only the raw-text failure overload is overridden; ErrorHelper receives
                        // code 0 with the response text.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            ErrorHelper.getErrorString(activity, 0, responseString, true);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            LoadingGifHelper.LoadingKapa(gif2);
                        }
                    });
                    // The field is cleared right after the request starts, before any response
                    // arrives, because the call returns at once.
                    txtForgetPasswordEmail.setText("");
                }
            }
        });
    }
}
