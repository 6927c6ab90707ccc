/*
 * Sets a new password from a reset link. When opened by a VIEW intent with scheme tutus, it reads
 * the token query parameter and sends it, with the typed password, to WebApiHelper.resetPassword.
 * On response code 0 the returned token is stored, the account is marked activated and
 * MainActivity opens on a cleared task; other codes and failures go to ErrorHelper.
 */
package com.torleren.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity {

    Button btnChangePassword;
    EditText txtPasswordNew;
    RelativeLayout gif;

    /**
     * Calls LocaleUtils.updateConfig at construction time, before onCreate, as MainActivity does.
     */
    public ResetPassword() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        txtPasswordNew = (EditText) findViewById(R.id.txtPasswordNew);
        gif = (RelativeLayout) findViewById(R.id.gif);

        // Only a VIEW intent with the tutus scheme wires the button; opened any other way, the
        // button has no click listener and does nothing.
        if (getIntent().getAction() == Intent.ACTION_VIEW && getIntent().getScheme().equals("tutus")) {
            // The token is read once. getQueryParameter returns null when the parameter is absent,
            // and TextUtils.isEmpty below treats that as empty.
            final String token = getIntent().getData().getQueryParameter("token");

            btnChangePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loader is shown only for the web call, whose onFinish hides it.
                    boolean cancel = false;
                    String yeniSifre = txtPasswordNew.getText().toString();
                    // An empty password shows the required-field error and skips the call.
                    if (TextUtils.isEmpty(yeniSifre)) {
                        txtPasswordNew.setError(getString(R.string.required_field));
                        cancel = true;
                    }
                    if (!cancel) {
                        // With no token the click does nothing at all, not even show an error.
                        if (!TextUtils.isEmpty(token)) {
                            LoadingGifHelper.LoadingAc(gif);
                            WebApiHelper.resetPassword(token, yeniSifre, new JsonHttpResponseHandler() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    LoadingGifHelper.LoadingKapa(gif);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                                    try {
                                        String code = data.getString("code");
                                        if (code.equals("0")) {
                                            // The server's token replaces the stored one and the
                                            // account is flagged activated, so MainActivity's
                                            // token and activation checks pass. NEW_TASK with
                                            // CLEAR_TASK removes this screen from the task.
                                            String newToken = data.getString("token");
                                            TokenHelper.setToken(ResetPassword.this, newToken);
                                            UserHelper.setActivated(ResetPassword.this, true);
                                            Intent intent = new Intent(ResetPassword.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        } else {
                                            // Any other code is parsed to an int and handed to
                                            // ErrorHelper.
                                            ErrorHelper.getErrorString(ResetPassword.this, Integer.valueOf(data.getString("code")), null, true);
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Failures pass code 0: the text overload forwards the raw
                                    // response body, and the JSON overload passes null text.
                                    ErrorHelper.getErrorString(ResetPassword.this, 0, responseString, true);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    ErrorHelper.getErrorString(ResetPassword.this, 0, null, true);
                                }
                            }); // End calling web service
                        }
                    }
                }
            });
        }

    }
}
