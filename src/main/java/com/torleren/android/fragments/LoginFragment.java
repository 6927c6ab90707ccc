/*
 * Shows the login form inside LoginActivity and signs the user in. The back button and the
 * forgot-password link move LoginActivity's vfLogin to another child. The login button checks that
 * both fields are filled, shows the loader and posts the credentials. On code "0" it saves the
 * token and user details and starts MainActivity in a fresh task; on any other code it shows the
 * error text. The loader is hidden in the finally block, or by LoaderResponseHandler when the
 * request fails.
 */
package com.torleren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.android.LoginActivity;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form, child 2 of LoginActivity's vfLogin. The link shows child 4 (forgot password), the
 * back button child 0. A successful login stores the user and opens MainActivity, which routes to
 * the activation screen when the account is not activated yet.
 */
public class LoginFragment extends Fragment {
    LoginActivity activity;
    ImageButton btnLoginLoginBack;
    EditText txtLoginEmail, txtLoginPassword;
    Button btnLoginLogin;
    TextView txtLoginForgotPassword;
    RelativeLayout gifLogin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The cast needs the host to be a LoginActivity, otherwise it throws ClassCastException.
        // The listeners use this field to reach vfLogin.
        activity = (LoginActivity) getActivity();

        btnLoginLoginBack = (ImageButton) rootView.findViewById(R.id.btnLoginLoginBack);
        txtLoginEmail = (EditText) rootView.findViewById(R.id.txtLoginEmail);
        txtLoginPassword = (EditText) rootView.findViewById(R.id.txtLoginPassword);
        btnLoginLogin = (Button) rootView.findViewById(R.id.btnLoginLogin);
        txtLoginForgotPassword = (TextView) rootView.findViewById(R.id.txtLoginForgotPassword);
        gifLogin = (RelativeLayout) rootView.findViewById(R.id.gifLogin);

        btnLoginLoginBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.vfLogin.setDisplayedChild(0);
            }
        });

        txtLoginForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.vfLogin.setDisplayedChild(4);
            }
        });

        // loginListener is a field initializer, so it already exists when onCreateView runs.
        btnLoginLogin.setOnClickListener(loginListener);

        return rootView;
    }

    /**
     * The listener refers to views that are only assigned in onCreateView. This works because a
     * click can only come after that.
     */
    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnimateHelper.buttonEffect2(view);
            String email = txtLoginEmail.getText().toString();
            String password = txtLoginPassword.getText().toString();

            // Both fields are checked so every empty one is flagged at once.
            boolean cancel = false;
            // Only an empty string counts as missing; a value of spaces passes. For example, an
            // empty email with password "x" flags only the email field.
            if (TextUtils.isEmpty(email)) {
                txtLoginEmail.setError(getString(R.string.required_field));
                cancel = true;
            }
            if (TextUtils.isEmpty(password)) {
                txtLoginPassword.setError(getString(R.string.required_field));
                cancel = true;
            }
            if (cancel)
                return;

            LoadingGifHelper.LoadingAc(gifLogin);
            // LoginFragment.this is needed here because "this" would be the click listener.
            WebApiHelper.login(email, password, new LoaderResponseHandler(LoginFragment.this, gifLogin) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getString("code").equals("0")) {
                            // Each key below is read strictly, so a missing key throws
                            // JSONException. Values saved before that key stay saved, and
                            // MainActivity is not started.
                            TokenHelper.setToken(activity, response.getString("token"));
                            JSONObject user = response.getJSONObject("user");
                            // The name is joined with one space, so "first" and "last" give "first
                            // last".
                            UserHelper.setFullName(activity, user.getString("firstName") + " " + user.getString("lastName"));
                            UserHelper.setProfileImage(activity, user.getString("profileImage"));
                            // Stored with its dial prefix, as the activation screen shows it.
                            UserHelper.setPhone(activity, user.getString("phoneCode") + user.getString("phoneNumber"));
                            UserHelper.setActivated(activity, user.getBoolean("isActivated"));

                            Intent intent = new Intent(activity, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes LoginActivity from the task, so
                            // Back does not return to this form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // This runs on every success path, including after startActivity.
                        LoadingGifHelper.LoadingKapa(gifLogin);
                    }
                }
            });
        }
    };
}
