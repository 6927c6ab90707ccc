/*
 * Shows a title-less dialog with four ways to share a fixed invitation text. WhatsApp and Twitter
 * are reached through VIEW intents that carry the text in the URI. Facebook goes through the SDK's
 * ShareButton with a prepared link. Any other app is reached through a plain-text SEND chooser,
 * and onCreateView wires all of these rows.
 */
package com.torleren.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.torleren.android.R;

public class PaylasDialog extends DialogFragment {
    LinearLayout linear_share_diger, linear_share_face, linear_share_twitter, linear_share_whatsapp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the Holo light dialog theme with no title bar in onCreate, so the style is in place
        // before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_paylas_dialog, container, false);
        linear_share_diger = v.findViewById(R.id.linear_share_diger);
        linear_share_face = v.findViewById(R.id.linear_share_face);
        linear_share_twitter = v.findViewById(R.id.linear_share_twitter);
        linear_share_whatsapp = v.findViewById(R.id.linear_share_whatsapp);

        linear_share_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // The text travels as the text query parameter of a whatsapp: URI. If no app
                // handles that scheme, startActivity throws ActivityNotFoundException.
                String url = "whatsapp://send?text=" + getActivity().getString(R.string.arkadasinla_paylas);
                sendIntent.setData(Uri.parse(url));
                startActivity(sendIntent);
            }
        });

        linear_share_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the tweet-intent page with the same text already filled in, in whatever
                // app handles the link.
                i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + getActivity().getString(R.string.arkadasinla_paylas)));
                startActivity(i);
            }
        });

        linear_share_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The SDK button holds the link content, so when the row forwards its click the SDK runs
        // the share flow itself.
        final ShareButton shareButton = v.findViewById(R.id.share_btn_fb);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("RideApp")
                .setContentDescription(getActivity().getString(R.string.arkadasinla_paylas))
                .setContentUrl(Uri.parse("http://www.rideapp.example/"))
                .build();
        shareButton.setShareContent(content);

        linear_share_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButton.performClick();
            }
        });

        linear_share_diger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.arkadasinla_paylas));
                    // createChooser makes the system list every app that accepts plain text, under
                    // the title "Share".
                    startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });

        return v;
    }
}
