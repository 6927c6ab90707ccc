/*
 * Builds a support message form whose texts depend on the "index" argument: 1, 2 and 3 each choose
 * a set of headings, description and hint, and any other value chooses a fourth set. On send, the
 * comment, the "gy_id" argument, the index and the stored token go to WebApiHelper.SupportCreate,
 * while a loader overlay is shown. A reply code of "0" clears the field and shows an alert whose
 * button goes back. Other codes and text failures are passed to ErrorHelper. Without arguments the
 * texts keep their layout values and the button gets no listener.
 */
package com.torleren.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.R;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportDetailFragment extends Fragment {
    TextView txt_spDetail_baslik1;
    TextView txt_spDetail_baslik2;
    TextView txt_spDetail_aciklama;
    Button btn_sp_gonder;
    EditText txt_sp_yorum;
    RelativeLayout gif;
    Integer gy_id;

    public SupportDetailFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_support_detail, container, false);

        txt_spDetail_baslik1 = (TextView) rootView.findViewById(R.id.txt_spDetail_baslik1);
        txt_spDetail_baslik2 = (TextView) rootView.findViewById(R.id.txt_spDetail_baslik2);
        txt_spDetail_aciklama = (TextView) rootView.findViewById(R.id.txt_spDetail_aciklama);
        txt_sp_yorum = (EditText) rootView.findViewById(R.id.txt_sp_yorum);
        btn_sp_gonder = (Button) rootView.findViewById(R.id.btn_sp_gonder);
        gif = (RelativeLayout) rootView.findViewById(R.id.gif);

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing index falls into the final
            // branch and a missing gy_id is sent as 0.
            final int index = bundle.getInt("index");
            gy_id = bundle.getInt("gy_id");

            if (index == 1) {
                txt_spDetail_baslik1.setText(getResources().getString(R.string.sp_kayip_esya_baslik1));
                txt_spDetail_baslik2.setText(getResources().getString(R.string.sp_kayip_esya_baslik2));
                txt_spDetail_aciklama.setText(getResources().getString(R.string.sp_kayip_esya_aciklama));
                txt_sp_yorum.setHint(R.string.sp_kayip_esya_hint);
            }
            else if (index == 2) {
                txt_spDetail_baslik1.setText(getResources().getString(R.string.sp_yolculuk_baslik1));
                txt_spDetail_baslik2.setText(getResources().getString(R.string.sp_yolculuk_baslik2));
                txt_spDetail_aciklama.setText(getResources().getString(R.string.sp_yolculuk_aciklama));
                txt_sp_yorum.setHint(R.string.sp_yolculuk_hint);
            }
            else if (index == 3) {
                txt_spDetail_baslik1.setText(getResources().getString(R.string.sp_surucu_baslik1));
                txt_spDetail_baslik2.setText(getResources().getString(R.string.sp_surucu_baslik2));
                txt_spDetail_aciklama.setText(getResources().getString(R.string.sp_surucu_aciklama));
                txt_sp_yorum.setHint(R.string.sp_surucu_hint);
            }
            else {
                txt_spDetail_baslik1.setText(getResources().getString(R.string.sp_arac_baslik1));
                txt_spDetail_baslik2.setText(getResources().getString(R.string.sp_arac_baslik2));
                txt_spDetail_aciklama.setText(getResources().getString(R.string.sp_arac_aciklama));
                txt_sp_yorum.setHint(R.string.sp_arac_hint);
            }

            // Starts with the loader hidden; it is shown only while a request is in flight.
            LoadingGifHelper.LoadingKapa(gif);
            btn_sp_gonder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AnimateHelper.buttonEffect2(view);

                    // Only empty text is rejected, and the field shakes instead of sending.
                    // Whitespace-only text is still sent.
                    if (TextUtils.isEmpty(txt_sp_yorum.getText())) {
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.anim_shake);
                        // Finds the same view as txt_sp_yorum, so the shake plays on the comment
                        // field.
                        rootView.findViewById(R.id.txt_sp_yorum).startAnimation(shake);
                    } else {
                        LoadingGifHelper.LoadingAc(gif);

                        // Concatenating with "" turns the Editable into a String. index is final
                        // so the callback can capture it.
                        WebApiHelper.SupportCreate(gy_id, "" + txt_sp_yorum.getText(), index, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);

                                try {
                                    // The code is compared as a string. JSONObject.getString also
                                    // returns a numeric code in text form, so 0 and "0" both count
                                    // as success.
                                    if (response.getString("code").equals("0")) {

                                        // The field is cleared before the alert opens, so the form
                                        // is already empty behind the dialog.
                                        txt_sp_yorum.setText("");

                                        AlertHelper.alertRedirect(getContext(), R.string.basarili, R.string.bu_konu_hakkinda_dusuncelerinizi, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the alert leaves the screen through the
                                                // activity's back handling.
                                                getActivity().onBackPressed();
                                            }
                                        });

                                    } else {
                                        // A non-zero code is parsed to an int and passed with a
                                        // null message, for example "12" becomes 12.
                                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs after success, an error code or a JSONException, so the
                                    // loader is hidden in every onSuccess path.
                                    LoadingGifHelper.LoadingKapa(gif);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);

                                // On failure without a text body this handler only hides the loader.
                                LoadingGifHelper.LoadingKapa(gif);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Text-body failures are reported with code 0 and the raw response
                                // text. super is not called here.
                                ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                                LoadingGifHelper.LoadingKapa(gif);
                            }
                        });
                    }
                }
            });
        }


        return rootView;


    }
}
