/*
 * Shows a language list and a switch, and saves both through UserHelper. The list preselects the
 * row of the stored locale. Tapping a row applies that locale to the resources, saves it, and
 * restarts the host activity so its views are rebuilt in the new language. The switch saves its
 * state each time it changes.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.torleren.android.R;
import com.torleren.android.entities.LanguageModel;
import com.torleren.android.helpers.LanguageHelper;
import com.torleren.android.helpers.UserHelper;

public class SettingsFragment extends Fragment {
    Switch switch_yorumda_adim;
    ListView list_diller;
    Context appContext;

    public SettingsFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        switch_yorumda_adim = (Switch) rootView.findViewById(R.id.switch_yorumda_adim);
        list_diller = (ListView) rootView.findViewById(R.id.list_diller);
        appContext = getActivity().getApplicationContext();

        // The array order fixes the positions: en is 0, nl is 1, tr is 2. The position lookup
        // below must change with it. ArrayAdapter labels each row with the model's toString.
        LanguageModel[] languages = {new LanguageModel("en", "English"), new LanguageModel("nl", "Dutch"), new LanguageModel("tr", "Türkçe")};
        list_diller = (ListView) rootView.findViewById(R.id.list_diller);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_single_choice, languages);
        list_diller.setAdapter(adapter);

        // Any stored locale other than "nl" or "tr", including "en", selects row 0.
        int selectedPosition = 0;

        if (UserHelper.getLocale(appContext).equals("nl"))
            selectedPosition = 1;
        else if (UserHelper.getLocale(appContext).equals("tr"))
            selectedPosition = 2;

        // Runs before the click listener is attached, so preselecting a row marks it without
        // triggering the locale change and activity restart below.
        list_diller.performItemClick(list_diller.getAdapter().getView(selectedPosition, null, null), selectedPosition, list_diller.getAdapter().getItemId(selectedPosition));
        list_diller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageModel language = (LanguageModel) parent.getAdapter().getItem(position);
                Configuration configuration = LanguageHelper.changeLocale(getResources(), language.locale);
                UserHelper.setLocale(appContext, language.locale);
                // The configuration is applied to the application resources as well, so contexts
                // built after the restart use the chosen locale.
                appContext.getResources().updateConfiguration(configuration, appContext.getResources().getDisplayMetrics());

                // finish() does not end the activity at once, so getActivity() still returns it
                // for the restart on the next line, which relaunches it with the same intent.
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
        });
        // The stored state is set before the listener is attached, so the initial value is not
        // written back.
        switch_yorumda_adim.setChecked(UserHelper.getCommentShow(appContext));
        switch_yorumda_adim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserHelper.setCommentShow(appContext, isChecked);
            }
        });


        return rootView;


    }
}
