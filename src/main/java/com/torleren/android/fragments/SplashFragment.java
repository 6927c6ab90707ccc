/*
 * Entry screen of LoginActivity with two buttons, each of which only flips the activity's vfLogin
 * page: register shows page 1 and login shows page 2. Page 1 is also where the SMS activation
 * screen's edit-phone link leads.
 */
package com.torleren.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torleren.android.LoginActivity;
import com.torleren.android.R;

public class SplashFragment extends Fragment {
    public LoginActivity activity;
    AppCompatButton btnSplashRegister;
    AppCompatButton btnSplashLogin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        // The cast requires LoginActivity as host. The reference is kept for the listeners, which
        // read its vfLogin field.
        activity = (LoginActivity) getActivity();

        btnSplashRegister = (AppCompatButton) rootView.findViewById(R.id.btnSplashRegister);
        btnSplashLogin = (AppCompatButton) rootView.findViewById(R.id.btnSplashLogin);

        btnSplashRegister.setOnClickListener(registerListener);
        btnSplashLogin.setOnClickListener(loginListener);

        return rootView;
    }

    View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.vfLogin.setDisplayedChild(1);
        }
    };

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.vfLogin.setDisplayedChild(2);
        }
    };
}
