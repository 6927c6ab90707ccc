/*
 * Screen for changing the user's password. A tap on the action-bar button reads the three password
 * fields and checks them locally. If they pass, it sends them with the token from TokenHelper to
 * the web API; otherwise it shows an alert. The loading overlay is shown at the start of every
 * tap. It is hidden either at once when validation fails or in onFinish once the request ends. The
 * back button closes the screen.
 */
package com.torleren.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

	/**
	 * LocaleUtils.updateConfig runs on the instance as it is constructed, before onCreate inflates
	 * any layout.
	 */
	public ChangePasswordActivity() {
		LocaleUtils.updateConfig(this);
	}

	ImageButton btnActionbarAction;
	ImageButton btnActionbarBack;

	EditText txtPasswordOld;
	EditText txtPasswordNew1;
	EditText txtPasswordNew2;

	RelativeLayout gif;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		btnActionbarAction = (ImageButton) findViewById(R.id.btnActionbarAction);
		btnActionbarBack = (ImageButton) findViewById(R.id.btnActionbarBack);

		txtPasswordOld = (EditText) findViewById(R.id.txtPasswordOld);
		txtPasswordNew1 = (EditText) findViewById(R.id.txtPasswordNew1);
		txtPasswordNew2 = (EditText) findViewById(R.id.txtPasswordNew2);

		gif = (RelativeLayout) findViewById(R.id.gif);

		btnActionbarAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingGifHelper.LoadingAc(gif);
				// Every check below runs, and any one of them can set the flag; none returns
				// early.
				boolean validationError = false;

				final String passwordOld = txtPasswordOld.getText().toString();
				final String passwordNew1 = txtPasswordNew1.getText().toString();
				final String passwordNew2 = txtPasswordNew2.getText().toString();
				if (TextUtils.isEmpty(passwordOld)) {
					validationError = true;
				}

				// The new password must be 6 to 12 characters inclusive: 5 characters fails, 6 and
				// 12 pass, 13 fails.
				if (TextUtils.isEmpty(passwordNew1) || passwordNew1.length() > 12 || passwordNew1.length() < 6) {
					validationError = true;
				}

				// The repeat must meet the same length range and equal the first entry exactly, so
				// "abcdef" against "abcdeg" fails.
				if (TextUtils.isEmpty(passwordNew2) || passwordNew2.length() > 12 || passwordNew2.length() < 6 || !passwordNew1.equals(passwordNew2)) {
					validationError = true;
				}

				// Both new-password entries are sent, not only the first.
				if (!validationError) {
					// Şifre güncelleniyor
					WebApiHelper.updateUserPassword(passwordOld, passwordNew1, passwordNew2, TokenHelper.getToken(ChangePasswordActivity.this),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers, response);
									try {
										// The response's "code" is read as a string. "0" means
										// success; any other value is parsed as an integer and
										// passed to ErrorHelper.
										if (!response.getString("code").equals("0")) {
											ErrorHelper.getErrorString(ChangePasswordActivity.this, Integer.valueOf(response.getString("code")), null, true);
										} else {
											AlertHelper.alert(ChangePasswordActivity.this, R.string.basarili, R.string.kaydedildi);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
									// A failed request is reported with code 0 and the raw
									// response text.
									ErrorHelper.getErrorString(ChangePasswordActivity.this, 0, responseString, true);
								}

								@Override
								public void onFinish() {
									super.onFinish();
									// Runs after either callback, so the overlay is hidden whether
									// the request succeeded or failed.
									LoadingGifHelper.LoadingKapa(gif);
								}
							});
				} else {
					// No request is made on this path, so the overlay is hidden here rather than
					// in onFinish.
					LoadingGifHelper.LoadingKapa(gif);

					// Girilen şifreler uygun değil
					AlertHelper.alert(ChangePasswordActivity.this, R.string.hatali_sifre_secimi, R.string.sifre_ozellikleri);
				}

				// The fields are cleared right after the tap on both paths, before any response
				// arrives. The request is unaffected because the values were already copied into
				// final locals.
				txtPasswordNew1.getText().clear();
				txtPasswordNew2.getText().clear();
				txtPasswordOld.getText().clear();
			}
		});

		btnActionbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
