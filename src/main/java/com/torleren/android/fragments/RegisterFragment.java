/*
 * Handles sign-up, either by typing in the form or by Facebook login. The register button checks
 * the fields, posts them with the chosen country and phone code, saves the returned token and
 * profile, and moves LoginActivity's flipper to the SMS step. onFblogin starts a Facebook login
 * whose result comes back through onActivityResult into the CallbackManager; a Graph request then
 * fetches the profile, and the server either signs the user in or prefills the form. The Facebook
 * id and token are kept on LoginActivity and sent with a later registration. onActivityCreated
 * sets up the country picker that supplies the codes.
 */
package com.torleren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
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

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    CountryCodePicker ccp;
    LoginActivity activity;
    String phoneCode;
    EditText txtRegisterPhoneInputLayout;
    ImageButton btnSplashRegisterBack;
    EditText txtRegisterPassword;
    /**
     * Facebook access token from the latest successful login; the Graph callback reads it after
     * the field is set in onFblogin.
     */
    String fbToken = "";
    AppCompatButton btnRegisterRegister;
    /**
     * Receives Facebook login results forwarded from onActivityResult; onFblogin replaces it, so
     * only the callback registered on the newest instance is reached.
     */
    CallbackManager callbackmanager;
    public LinearLayout linear_fb_button_container2;
    /**
     * Defaults used until onActivityCreated reads the picker; the register request sends whatever
     * values these hold when the button is pressed.
     */
    String phoneCodeWithPlus= "+90";
    String countryCode= "TR";
    public EditText txtRegisterFirstName, txtRegisterLastName, txtRegisterEmail;
    /**
     * Loading overlay: LoadingAc shows it and LoadingKapa hides it; each request path below calls
     * LoadingKapa once it ends.
     */
    RelativeLayout gif;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // The cast requires the host to be LoginActivity, whose vfLogin, Facebook fields and
        // smsActivationFragment are used throughout.
        activity = (LoginActivity) getActivity();
        callbackmanager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.btn_facebook_register);
        // Binding the button to this fragment sends the login result to this fragment's
        // onActivityResult.
        loginButton.setFragment(RegisterFragment.this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFblogin();
            }
        });
        btnSplashRegisterBack = (ImageButton) view.findViewById(R.id.btnSplashRegisterBack);
        txtRegisterFirstName = (EditText) view.findViewById(R.id.txtRegisterFirstName);
        txtRegisterLastName = (EditText) view.findViewById(R.id.txtRegisterLastName);
        txtRegisterEmail = (EditText) view.findViewById(R.id.txtRegisterEmail);
        txtRegisterPassword = (EditText) view.findViewById(R.id.txtRegisterPassword);
        txtRegisterPhoneInputLayout = (EditText) view.findViewById(R.id.txtRegisterPhoneInputLayout);
        btnRegisterRegister = (AppCompatButton) view.findViewById(R.id.btnRegisterRegister);
        linear_fb_button_container2 = (LinearLayout) view.findViewById(R.id.linear_fb_button_container2);
        gif = view.findViewById(R.id.gif);

        btnSplashRegisterBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClearForm();
                // Clears the form before going back, so returning to this page starts empty.
                activity.vfLogin.setDisplayedChild(0);
            }
        });

        btnRegisterRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The overlay is shown before validation, so every path below, including failed
                // validation, must hide it again.
                LoadingGifHelper.LoadingAc(gif);
                AnimateHelper.buttonEffect2(view);
                final String firstName = txtRegisterFirstName.getText().toString();
                final String lastName = txtRegisterLastName.getText().toString();
                final String email = txtRegisterEmail.getText().toString();
                final String phoneNumber = txtRegisterPhoneInputLayout.getText().toString();
                final String password = txtRegisterPassword.getText().toString();
                // Every field is checked, not only the first bad one, so all missing entries show
                // their error at the same time.
                boolean cancel = false;

                if (TextUtils.isEmpty(firstName)) {
                    txtRegisterFirstName.setError(getContext().getString(R.string.required_field));
                    cancel = true;
                }

                if (TextUtils.isEmpty(lastName)) {
                    txtRegisterLastName.setError(getContext().getString(R.string.required_field));
                    cancel = true;
                }

                if (TextUtils.isEmpty(email)) {
                    txtRegisterEmail.setError(getContext().getString(R.string.required_field));
                    cancel = true;
                }

                // Only checks length: for example "1234" gets the required-field error and "12345"
                // passes.
                if (txtRegisterPhoneInputLayout.length() < 5) {
                    txtRegisterPhoneInputLayout.setError(getContext().getString(R.string.required_field));
                    cancel = true;
                }

                if (TextUtils.isEmpty(password)) {
                    txtRegisterPassword.setError(getContext().getString(R.string.required_field));
                    cancel = true;
                }

                // The request is sent only when all fields passed and both a context and a stored
                // locale exist; otherwise the overlay is hidden and nothing is sent. The Facebook
                // id and token are the values onFblogin stored on the activity, if any.
                if (!cancel && getContext() != null && UserHelper.getLocale(getContext()) != null) {
                    WebApiHelper.register(UserHelper.getLocale(getContext()), countryCode, activity.facebookId, activity.facebookAccessToken, firstName, lastName, email, phoneCodeWithPlus, phoneNumber, password, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // An "error" key in a successful HTTP response means the server
                                // refused the data; its numeric "code" is turned into a message.
                                if (response.has("error"))    //Show Error Message
                                {
                                    ErrorHelper.getErrorString(getContext(), response.getInt("code"), null, true);
                                    LoadingGifHelper.LoadingKapa(gif);
                                } else    //Show Success Message and Goto Sms Validation Page
                                {
                                    JSONObject user = response.getJSONObject("user");
                                    String token = response.getString("token");
                                    // The token is saved before moving to the SMS page, which
                                    // receives the same token to start its countdown.
                                    TokenHelper.setToken(getContext(), token);
                                    UserHelper.setPhone(getContext(), phoneNumber);
                                    UserHelper.setFullName(getContext(), firstName + " " + lastName);
                                    UserHelper.setProfileImage(getContext(), user.getString("profileImage"));
                                    //Clear old timer in case user has pressed back and registers again
                                    if(activity.countDownTimer != null)
                                    {
                                        activity.countDownTimer.cancel();
                                    }
                                    activity.vfLogin.setDisplayedChild(3);
                                    // Joins the dial code and the typed number with no separator:
                                    // "+90" and "12345" give "+9012345".
                                    activity.smsActivationFragment.setPhoneNumber(phoneCodeWithPlus+phoneNumber);
                                    activity.smsActivationFragment.startCountDown(token, true);
                                    ClearForm();
                                    LoadingGifHelper.LoadingKapa(gif);
                                }

                            } catch (JSONException e) {
                                // A missing "user", "token" or "profileImage" key ends here: the
                                // overlay is hidden, the page is not switched, and the token may
                                // already have been saved.
                                e.printStackTrace();
                                LoadingGifHelper.LoadingKapa(gif);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Code 0 with the raw text body lets ErrorHelper build the message
                            // from the server's text.
                            ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                            LoadingGifHelper.LoadingKapa(gif);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            ErrorHelper.getErrorString(getContext(), 0, null, true);
                            LoadingGifHelper.LoadingKapa(gif);
                        }
                    });
                }else {
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });
        return view;
    }

    /**
     * Empties the five input fields; the country picker and stored Facebook values are left as
     * they are.
     */
    public void ClearForm(){
        txtRegisterFirstName.setText("");
        txtRegisterLastName.setText("");
        txtRegisterEmail.setText("");
        txtRegisterPhoneInputLayout.setText("");
        txtRegisterPassword.setText("");
    }

    //Fb login
    private void onFblogin() {
        // A fresh CallbackManager per attempt; onActivityResult forwards to whichever instance the
        // field holds last.
        callbackmanager = CallbackManager.Factory.create();

        // Asks for these read permissions; the result reaches the callback below only after
        // onActivityResult forwards it.
        LoginManager.getInstance().logInWithReadPermissions(RegisterFragment.this, Arrays.asList("email", "user_photos", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                fbToken = loginResult.getAccessToken().getToken();

                Bundle parameters = new Bundle();
                // Graph fields requested for the current user; the code below reads only id,
                // first_name, last_name and email.
                parameters.putString("fields", "id,first_name,last_name,email,gender, birthday, picture");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        try {
                            final JSONObject graphObject = response.getJSONObject();

                            // Checks the Facebook id and token with the server, which either has
                            // an account for them or not.
                            WebApiHelper.Loginfacebook(graphObject.getString("id"), fbToken, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        //Hesap yok
                                        if (response.getString("code").equals("205")) {
                                            activity.facebookAccessToken = fbToken;
                                            activity.facebookId = graphObject.getString("id");
                                            activity.registerFragment.txtRegisterEmail.setText(graphObject.optString("email", ""));
                                            activity.registerFragment.txtRegisterFirstName.setText(graphObject.optString("first_name"));
                                            activity.registerFragment.txtRegisterLastName.setText(graphObject.optString("last_name"));
                                            activity.vfLogin.setDisplayedChild(1);
                                        }
                                        //Hesap aktif
                                        else if (response.getString("code").equals("0")) {
                                            String token = response.getString("token");
                                            TokenHelper.setToken(getContext(), token);
                                            UserHelper.setActivated(getContext(), true);
                                            JSONObject user = response.getJSONObject("user");
                                            UserHelper.setFullName(getContext(), user.getString("firstName") + " " + user.getString("lastName"));
                                            UserHelper.setProfileImage(getContext(), user.getString("profileImage"));
                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                        // Hata
                                        else {
                                            // Any other code is parsed as an integer and shown as
                                            // an error message.
                                            ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the Facebook SDK can finish the login and call the callback
        // registered in onFblogin.
        callbackmanager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The picker is looked up in the activity's view hierarchy, not in this fragment's view,
        // so this must run after the activity's views exist.
        ccp = (CountryCodePicker) getActivity().findViewById(R.id.ccp);
        // Starts with the device locale's country; the three code fields are then read from
        // whatever the picker selected.
        ccp.setCountryForNameCode(Locale.getDefault().getCountry());
        countryCode = ccp.getSelectedCountryNameCode();
        phoneCode = ccp.getSelectedCountryCode();
        phoneCodeWithPlus = ccp.getSelectedCountryCodeWithPlus();
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // The codes are updated only when the picker reports a selected country name;
                // otherwise the earlier values stay.
                if(ccp.getSelectedCountryName() != null)
                {
                    countryCode = ccp.getSelectedCountryNameCode();
                    phoneCode = ccp.getSelectedCountryCode();
                    phoneCodeWithPlus = ccp.getSelectedCountryCodeWithPlus();
                }
            }
        });

    }

}
