/*
 * Runs the SMS code step of the login flow inside LoginActivity, switching that activity's vfLogin
 * pages and starting MainActivity once activation succeeds. The view opens with a 120-second
 * countdown label. When the sixth character of the code is typed, the code is sent with the stored
 * token to WebApiHelper.activate. The action button calls startCountDown, which asks for a new SMS
 * and starts a CountDownTimer held on the activity; when that timer finishes, vfActivationAction
 * flips back to child 0. setPhoneNumber writes into a view field, so it needs onCreateView to have
 * run first.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.LoginActivity;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivationFragment extends Fragment {
    Context context;
    LoginActivity activity;
    RelativeLayout gif15;
    TextView txtEditPhoneNumber;
    ImageButton btnSplashActivationBack;
    TextView txtActivationTimer;
    TextView txtActivationCodePhoneNumber;
    AppCompatEditText txtActivationCode;
    AppCompatButton btnActivationAction;
    RelativeLayout rlActivationTimer;
    ViewFlipper vfActivationAction;
    /**
     * The countdown length in seconds, multiplied by 1000 when the timer is built, so 120 gives
     * 120000 ms. It is never decremented, so every restart counts again from 120.
     */
    int timerRemainingTime = 120; // sn

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smsactivation, container, false);

        // The cast requires LoginActivity as host, or it throws ClassCastException. The
        // application context is kept so the HTTP callbacks below can use it where getContext()
        // would return null after the fragment is detached.
        activity = (LoginActivity) getActivity();
        context = activity.getApplicationContext();

        btnSplashActivationBack = (ImageButton) rootView.findViewById(R.id.btnSplashActivationBack);
        txtActivationCodePhoneNumber = (TextView) rootView.findViewById(R.id.txtActivationCodePhoneNumber);
        txtEditPhoneNumber = (TextView) rootView.findViewById(R.id.txtEditPhoneNumber);
        txtActivationTimer = (TextView) rootView.findViewById(R.id.txtActivationTimer);
        txtActivationCode = (AppCompatEditText) rootView.findViewById(R.id.txtActivationCode);
        btnActivationAction = (AppCompatButton) rootView.findViewById(R.id.btnActivationAction);
        rlActivationTimer = (RelativeLayout) rootView.findViewById(R.id.rlActivationTimer);
        vfActivationAction = (ViewFlipper) rootView.findViewById(R.id.vfActivationAction);

        gif15 = (RelativeLayout) rootView.findViewById(R.id.gif15);

        // Child 1 is the same child startCountDown shows while a countdown runs. Child 0 is only
        // shown from the timer's onFinish.
        vfActivationAction.setDisplayedChild(1);
        // Shows the full length, for example 120, before any tick has arrived.
        txtActivationTimer.setText(getString(R.string.timer_text, timerRemainingTime));

        btnActivationAction.setOnClickListener(activationActionListener);
        btnSplashActivationBack.setOnClickListener(activationBackListener);
        txtEditPhoneNumber.setOnClickListener(editPhoneNumberListener);

        txtActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // A request is sent each time the text's length becomes exactly 6. A seventh
                // character does not resend, but deleting back to six characters sends again, and
                // nothing stops repeated requests.
                if (s.length() == 6) {
                    gif15.setVisibility(View.VISIBLE);
                    WebApiHelper.activate(TokenHelper.getToken(context), s.toString(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Only the presence of the "success" key is tested, not its value; a
                            // response without it hides the loader and shows the error toast.
                            if (response.has("success")) {
                                UserHelper.setActivated(context, true);

                                Intent intent = new Intent(context, MainActivity.class);
                                // NEW_TASK is needed to start an activity from an application
                                // context. Together with CLEAR_TASK it removes LoginActivity, so
                                // Back cannot return to this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                                gif15.setVisibility(View.GONE);
                            }

                            else {
                                gif15.setVisibility(View.GONE);
                                Toast.makeText(context, R.string.error_301, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // Handles failures that arrive with a text body by showing a toast and
                            // hiding the loader.
                            super.onFailure(statusCode, headers, res, t);

                            Toast.makeText(context, R.string.activation_send_error, Toast.LENGTH_LONG).show();
                            gif15.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }

    View.OnClickListener activationActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String token = TokenHelper.getToken(getContext());

            // Passing true always requests a new SMS before the countdown restarts.
            startCountDown(token, true);
        }
    };

    View.OnClickListener activationBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.vfLogin.setDisplayedChild(0);
        }
    };

    View.OnClickListener editPhoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.vfLogin.setDisplayedChild(1);
        }
    };

    /**
     * With send_sms false only the flipper and timer are reset and no request is made.
     */
    public void startCountDown(String token, boolean send_sms) {
        if (send_sms) {
            WebApiHelper.activationSms(token, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int ResultCode = response.getInt("code");

                        // Code 402 is handled like a successful activation: the user is marked
                        // activated and MainActivity opens as a fresh task. Any other code leaves
                        // the countdown running.
                        if (ResultCode == 402) {
                            UserHelper.setActivated(getContext(), true);

                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    super.onFailure(statusCode, headers, res, t);

                    Toast.makeText(getContext(), R.string.activation_send_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Runs at once rather than in a callback, so the flipper and timer start before the SMS
        // response arrives.
        vfActivationAction.setDisplayedChild(1);

        // The timer is stored in the activity's countDownTimer field, replacing any earlier
        // reference. The isAdded check keeps getString from running on a detached fragment.
        if (isAdded() && activity != null) {
            activity.countDownTimer = new CountDownTimer(timerRemainingTime * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The cast binds before the division, so 119500 ms becomes 119500 / 1000 = 119
                    // seconds.
                    if (isAdded())
                        txtActivationTimer.setText(getString(R.string.timer_text, (int) millisUntilFinished / 1000));
                }

                public void onFinish() {
                    vfActivationAction.setDisplayedChild(0);
                }
            }.start();
        }
    }

    /**
     * Stores the number through UserHelper and then fills the label. txtActivationCodePhoneNumber
     * is null until onCreateView has run.
     */
    public void setPhoneNumber(String phoneNumber) {
        UserHelper.setPhone(getContext(), phoneNumber);
        txtActivationCodePhoneNumber.setText(getString(R.string.activation_code_number_text, phoneNumber));
    }
}
