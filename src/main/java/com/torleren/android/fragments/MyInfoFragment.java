/*
 * Shows and edits the signed-in user's profile: name, email, phone with country code, trip totals
 * and profile photo. onCreateView binds the views, and onActivityCreated wires the listeners,
 * requests the profile from WebApiHelper and loads the stored photo with Glide. Tapping the photo
 * icon starts ImagePicker with request code 4. onActivityResult uploads the chosen file through
 * FirebaseStorageHelper and records its download URL in ppImageUrl, with ppChanged set. The
 * action-bar tick later sends that URL together with the edited text fields, so ppChanged,
 * ppImageUrl and tempImage are the state passed between these callbacks.
 */
package com.torleren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;
import com.hbb20.CountryCodePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nguyenhoanglam.imagepicker.activity.ImagePicker;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.torleren.android.ChangePasswordActivity;
import com.torleren.android.R;
import com.torleren.android.helpers.ActionbarHelper;
import com.torleren.android.helpers.AlertHelper;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.FirebaseStorageHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoFragment extends Fragment {
    RelativeLayout gif;
    ImageView imgMyInfoPP;
    /**
     * Looked up from the activity's layout at save time, not from this fragment's view.
     */
    ImageView masterProfileImage;
    EditText txtMyInfoFirstName;
    EditText txtMyInfoLastName;
    EditText txtMyInfoEmail;
    EditText txtMyInfoPhoneInputLayout;
    CountryCodePicker ccp;
    ImageView photo_ikon;
    TextView txtMyInfoTripDistance;
    TextView txtMyInfoTripCount;
    Button btnCancelRegister;
    Button btnChangePassword;
    /**
     * Also found through the activity when a save succeeds, so the activity-level name is
     * refreshed.
     */
    TextView masterFullName;
    /**
     * Set true only after an upload succeeds and the screen is still live; the tick handler sends
     * the URL and then clears it.
     */
    boolean ppChanged = false;
    /**
     * Download URL of the most recent successful upload; it stays null until one succeeds and
     * takes precedence over tempImage in the viewer.
     */
    String ppImageUrl;
    /**
     * Profile image URL as returned by the server's profile response, used by the viewer when no
     * new photo was uploaded.
     */
    String tempImage;

    public MyInfoFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_info, container, false);

        gif = (RelativeLayout) rootView.findViewById(R.id.gif);
        imgMyInfoPP = (ImageView) rootView.findViewById(R.id.imgMyInfoPP);

        photo_ikon = (ImageView) rootView.findViewById(R.id.photo_ikon);
        txtMyInfoFirstName = (EditText) rootView.findViewById(R.id.txtMyInfoFirstName);
        txtMyInfoLastName = (EditText) rootView.findViewById(R.id.txtMyInfoLastName);
        txtMyInfoEmail = (EditText) rootView.findViewById(R.id.txtMyInfoEmail);
        txtMyInfoPhoneInputLayout = (EditText) rootView.findViewById(R.id.txtMyInfoPhoneInputLayout);
        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        txtMyInfoTripDistance= (TextView)rootView.findViewById(R.id.txtMyInfoTripDistance);
        txtMyInfoTripCount= (TextView)rootView.findViewById(R.id.txtMyInfoTripCount);

        btnCancelRegister= (Button)rootView.findViewById(R.id.btnCancelRegister);
        btnChangePassword= (Button)rootView.findViewById(R.id.btnChangePassword);

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens the picker for one image without the camera option; the request code 4 passed to
        // start must match the check in onActivityResult. LoadingAc is called before any result
        // arrives, and onActivityResult calls LoadingKapa on its outcomes.
        photo_ikon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.create(getActivity())
                        .single()
                        .showCamera(false)
                        .start(4);
                LoadingGifHelper.LoadingAc(gif);
            }
        });
        // Callback fills the form from the server profile; the unauthorized flag is not read here.
        WebApiHelper.getUserProfile(TokenHelper.getToken(getContext()), new WebApiHelper.UserProfileCallback() {
            @Override
            public void onUserProfile(String email, String firstname, String lastname, String phoneNumber, String code, String profileImage, int totalTripCount, int totalTripDistance, boolean unauthorized) {
                txtMyInfoFirstName.setText(firstname);
                txtMyInfoLastName.setText(lastname);
                txtMyInfoEmail.setText(email);
                // The first character of the code is dropped and the rest parsed, for example
                // "+44" becomes 44, which selects the picker's country.
                ccp.setCountryForPhoneCode(Integer.parseInt(code.substring(1, code.length())));
                txtMyInfoPhoneInputLayout.setText(phoneNumber);
                // Concatenating with "" makes a String; setText with a bare int would treat the
                // number as a resource id.
                txtMyInfoTripCount.setText(""+totalTripCount);
                // The 1000.0 forces floating division, so 12500 is shown as "12.5", whereas
                // dividing by 1000 would give "12".
                txtMyInfoTripDistance.setText(""+totalTripDistance/1000.0);
                // Kept so the full-screen viewer has an image URL even when no new photo was
                // uploaded.
                tempImage = profileImage;
            }
        });

        // Loads the locally stored profile image at 300x300, centre-cropped. Both listener
        // callbacks call LoadingKapa, and returning false lets Glide carry on with its default
        // handling of the result.
        Glide.with(getContext())
                .load(UserHelper.getProfileImage(getContext()))
                .override(300,300)
                .centerCrop()
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        LoadingGifHelper.LoadingKapa(gif);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        LoadingGifHelper.LoadingKapa(gif);
                        return false;
                    }
                })
                .into(imgMyInfoPP);


        // TICK BUTTON
        ActionbarHelper.setActionButton(R.drawable.actionbar_action_tick, new View.OnClickListener() {
            // The photo step runs before the required-field check, so a changed photo is sent and
            // stored even when the check then stops the text update.
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                if (ppChanged) {
                    // Sent with a default handler and not awaited; the local copy and header image
                    // are updated straight away from the same URL.
                    WebApiHelper.updateUserProfileImage(TokenHelper.getToken(getContext()), ppImageUrl, new JsonHttpResponseHandler());
                    UserHelper.setProfileImage(getActivity(), ppImageUrl);
                    // Refreshes the activity's header image at 100x100 from the URL just stored,
                    // falling back to the error drawable if loading fails.
                    masterProfileImage = (ImageView) getActivity().findViewById(R.id.masterProfileImage);
                    Glide
                            .with(getContext())
                            .load(UserHelper.getProfileImage(getContext()))
                            .override(100, 100)
                            .centerCrop()
                            .error(R.drawable.empty_personel2)
                            .crossFade()
                            .into(masterProfileImage);
                    // Cleared so a later tick does not send the same photo again.
                    ppChanged = false;
                }

                // Email and both names are required; the phone field is not checked. LoadingKapa
                // is called here because no request is sent, so onFinish below never runs for this
                // click.
                if (TextUtils.isEmpty(txtMyInfoEmail.getText().toString()) ||
                        TextUtils.isEmpty(txtMyInfoFirstName.getText().toString()) ||
                        TextUtils.isEmpty(txtMyInfoLastName.getText().toString())) {
                    LoadingGifHelper.LoadingKapa(gif);
                    AlertHelper.alert(getContext(), R.string.zorunlu_alan, R.string.tum_alanlari_doldurun);
                    return;
                }

                // The country code goes with its plus sign, for example "+44", separately from the
                // typed phone number.
                WebApiHelper.updateUser(TokenHelper.getToken(getContext()),
                        txtMyInfoFirstName.getText().toString(),
                        txtMyInfoLastName.getText().toString(),
                        txtMyInfoEmail.getText().toString(),
                        ccp.getSelectedCountryCodeWithPlus().toString(),
                        txtMyInfoPhoneInputLayout.getText().toString(),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // Same convention as the profile reply: "0" is success, and
                                    // any other value is parsed to an Integer for ErrorHelper.
                                    if (!response.getString("code").equals("0")) {
                                        ErrorHelper.getErrorString(getContext(),
                                                Integer.valueOf(response.getString("code")), null, true);
                                    } else {
                                        // Stops before touching activity views or showing a dialog
                                        // when isOkey returns false.
                                        if (!RefreshHelper.isOkey(getActivity(), getContext())) {
                                            return;
                                        }
                                        // Stored as first name, one space, then last name, so
                                        // "First" and "Last" become "First Last".
                                        UserHelper.setFullName(getActivity(),txtMyInfoFirstName.getText().toString()+" " +txtMyInfoLastName.getText().toString());
                                        masterFullName = (TextView) getActivity().findViewById(R.id.masterFullName);
                                        // Reads the name back from UserHelper so the header shows
                                        // what was just stored.
                                        masterFullName.setText(UserHelper.getFullName(getActivity()));

                                        AlertHelper.alert(getContext(), R.string.basarili, R.string.kaydedildi);

                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                ErrorHelper.getErrorString(getContext(), 0, responseString, true);
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                ErrorHelper.getErrorString(getContext(), 0, null, true);
                            }
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                LoadingGifHelper.LoadingKapa(gif);
                            }
                        }
                );
            }
        });

        imgMyInfoPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefers the URL uploaded in this session over the one from the profile response;
                // until that response arrives, tempImage is still null.
                String profile_pic_url_fotoviewver = "";
                if(ppImageUrl != null) {
                    profile_pic_url_fotoviewver = ppImageUrl;
                }
                else {
                    profile_pic_url_fotoviewver = tempImage;
                }

                ArrayList<String> images = new ArrayList<>();
                images.add(profile_pic_url_fotoviewver);

                // Fresco hierarchy that shows the wait drawable both while loading and on failure.
                GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getResources())
                        .setFailureImage(R.drawable.wait)
                        .setPlaceholderImage(R.drawable.wait);

                new ImageViewer.Builder<>(getContext(), images)
                        .setStartPosition(0)
                        .setCustomDraweeHierarchyBuilder(hierarchyBuilder)
                        .show();
            }
        });
        btnCancelRegister.setVisibility(View.GONE);
        btnCancelRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateHelper.buttonEffect2(v);
                AlertHelper.confirm(getContext(), R.string.bilgiler_silinecek, R.string.tum_verilerin_silinmesini_onayliyormusunuz, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
        // Opens a separate activity; nothing here waits for its result.
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateHelper.buttonEffect2(v);
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 4 goes on to upload; every other result just calls
        // LoadingKapa, matching the LoadingAc call made when the picker opened.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 4)
            {
                // The picker returns its choices in the "selectedImages" extra; in single mode,
                // index 0 is the one picked.
                ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");

                // The upload runs asynchronously from the local file path, and the success and
                // failure listeners below each handle one outcome.
                FirebaseStorageHelper.UploadFile(images.get(0).getPath(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // The rider may have left the screen while the file was uploading.
                                if (!RefreshHelper.isOkey(getActivity(), getContext())) {
                                    return;
                                }
                                // Shows the uploaded image from its download URL, so the preview
                                // reflects what the server stored rather than the local file.
                                Glide
                                        .with(getContext())
                                        .load(taskSnapshot.getDownloadUrl())
                                        .centerCrop()
                                        .listener(new RequestListener<Uri, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                LoadingGifHelper.LoadingKapa(gif);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                LoadingGifHelper.LoadingKapa(gif);
                                                return false;
                                            }
                                        })
                                        .override(300, 300)
                                        .error(R.drawable.empty_personel)
                                        .crossFade()
                                        .into(imgMyInfoPP);
                                // Only flags the change; the server learns of the new photo when
                                // the tick button is pressed.
                                ppChanged = true;
                                // Stored as a string because both the update call and UserHelper
                                // take the URL as text.
                                ppImageUrl = taskSnapshot.getDownloadUrl().toString();

                            }
                        },
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed upload leaves ppChanged and ppImageUrl unchanged, so
                                // the previous photo stays in effect.
                                LoadingGifHelper.LoadingKapa(gif);
                            }
                        });
            }
            else {
                LoadingGifHelper.LoadingKapa(gif);
            }
        } else {
            LoadingGifHelper.LoadingKapa(gif);
        }

    }

}
