/*
 * Shows the live screen for the user's current ride: a map with two markers, the driver's header,
 * a tabbed panel with photos, vehicle details and reviews, and buttons to cancel, message or
 * favourite the driver. onCreateView builds the views and a new map fragment. After the map is
 * ready, onResume calls activeRequest(1), which reads the trip and handles it by its Status: it
 * places or animates the markers, draws routes, updates the distance and time labels, or leaves
 * the screen. The first successful answer opens one socket.io connection. Its location_update
 * events move the vehicle marker and recompute the route, and its trip_update events call
 * activeRequest(2). soforId, publicResponseId and the markers are set by activeRequest and read
 * later by the favourite button, driverDetail and the socket handlers; onDestroy closes the
 * socket.
 */
package com.torleren.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.directions.route.Route;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.adapters.DriverCommentsAdapter;
import com.torleren.android.adapters.DriverPhotosAdapter;
import com.torleren.android.entities.DriverCommentsModel;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.DimensionHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LatLngInterpolator;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.MapHelper;
import com.torleren.android.helpers.MarkerAnimation;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView must run before onResume, because onResume uses the mapFragment it creates. Every
 * response handler writes to fields that onCreateView bound, so those handlers expect a view to
 * exist.
 */
public class FragmentTrip extends Fragment {
    /**
     * Vehicle marker, drawn with the taxi icon. It is null until the first response with Status 1,
     * 2 or 5. After that it is animated to each new position, including those from location_update
     * events.
     */
    private Marker fromMarker;
    /**
     * Last position given to fromMarker. In Status 5 the camera is centred on it.
     */
    private LatLng originLatLng_;
    /**
     * Second marker. It sits on the pickup point in Status 1 and 5 and on the destination in
     * Status 2. location_update uses its position as the end of each recomputed route.
     */
    private Marker toMarker;
    /**
     * Last position given to toMarker.
     */
    private LatLng targetLatLng_;
    /**
     * Host activity, set in onCreateView. Socket handlers use it to post work to the UI thread,
     * and trip-ending transactions use its fragment manager.
     */
    MainActivity activity;
    Context context;
    /**
     * This instance's inflated view. onCreateView detaches the previous one from its old parent
     * before inflating a new one.
     */
    public View view;
    SimpleRatingBar tripRatingDriver;
    ListView list_comments_trip;
    TextView txt_trip_oylama_sayisi, txt_trip_fiyat, txt_trip_kaldi, txt_trip_kalan_sure, txt_trip_kalan_km, txt_trip_isim, txt_trip_plaka, txt_trip_marka, txt_trip_baslangic, txt_trip_bitis;
    RelativeLayout relative_sofor, relative_acilan, gif;
    ImageView img_trip_favori, ok_dondur, imgDriverPPTrip;
    Resources resources;
    Button btn_cagri_iptal, btn_iletisime_gec;
    /**
     * distanceValue and durationValue hold the latest route figures, set by updateCalculations.
     * publicResponseId and soforId come from the active response's Id and DriverId and stay 0
     * until the first successful activeRequest; driverDetail and the favourite calls send them.
     */
    int durationValue, distanceValue, publicResponseId, soforId;
    /**
     * Set from DriverPhoneNumber on every successful activeRequest and used by the message
     * button's smsto URI.
     */
    String driverPhoneNumber;
    /**
     * Route most recently passed to updateCalculations.
     */
    Route route;

    TextView VehicleInformations_TransmissionType, VehicleInformations_Fuel, VehicleInformations_Capacity, VehicleInformations_LuggageCapacity, VehicleInformations_ModelYear, VehicleInformations_PlateNumber, VehicleInformations_WiFi, VehicleInformations_AirConditioner,
            VehicleInformations_AnalogAirConditioner, VehicleInformations_DigitalAirConditioner, VehicleInformations_LeatherSeat, VehicleInformations_FabricSeat, VehicleInformations_PowerFrontWindows, VehicleInformations_PowerRearWindows, VehicleInformations_HeatedFrontSeats,
            VehicleInformations_RefrigeratedSeats, VehicleInformations_ElectricHeatedSeats, VehicleInformations_FoldableSeats, VehicleInformations_Airbag, VehicleInformations_ThirdRowSeating;

    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    GridView grid_vehicle_photos_trip;
    /**
     * Gallery URLs. Null until driverDetail succeeds; each success replaces it with a new list.
     * The photo grid adapter and the full-screen viewer both read it.
     */
    ArrayList<String> vehicleGallerys = null;
    HorizontalScrollView tabsHorizontalScrollView;
    /**
     * ETA block. Status 2 shows it and Status 5 hides it.
     */
    RelativeLayout rlMainEta;
    /**
     * Client-side favourite state. Every activeRequest resets it from IsFavorited, and each tap on
     * the star flips it before the server answers.
     */
    boolean favori_sofor = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume does a full load (1). The initial route draw and the driver detail request
        // therefore run again each time the fragment resumes. The answer places markers on the
        // map, so it is asked for once the map is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map argument is not used here. activeRequest reads the googleMap field,
                // which the callback registered in onCreateView fills.
                activeRequest(1);
            }
        });

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view of an earlier onCreateView may still be attached to its container.
        if (view != null) {
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_trip, container, false);

            // These twenty vehicle fields are filled later by driverDetail, one value per field.
            VehicleInformations_AirConditioner = view.findViewById(R.id.VehicleInformations_AirConditioner);
            VehicleInformations_Airbag = view.findViewById(R.id.VehicleInformations_Airbag);
            VehicleInformations_AnalogAirConditioner = view.findViewById(R.id.VehicleInformations_AnalogAirConditioner);
            VehicleInformations_Capacity = view.findViewById(R.id.VehicleInformations_Capacity);
            VehicleInformations_DigitalAirConditioner = view.findViewById(R.id.VehicleInformations_DigitalAirConditioner);
            VehicleInformations_ElectricHeatedSeats = view.findViewById(R.id.VehicleInformations_ElectricHeatedSeats);
            VehicleInformations_FabricSeat = view.findViewById(R.id.VehicleInformations_FabricSeat);
            VehicleInformations_FoldableSeats = view.findViewById(R.id.VehicleInformations_FoldableSeats);
            VehicleInformations_Fuel = view.findViewById(R.id.VehicleInformations_Fuel);
            VehicleInformations_HeatedFrontSeats = view.findViewById(R.id.VehicleInformations_HeatedFrontSeats);
            VehicleInformations_LeatherSeat = view.findViewById(R.id.VehicleInformations_LeatherSeat);
            VehicleInformations_LuggageCapacity = view.findViewById(R.id.VehicleInformations_LuggageCapacity);
            VehicleInformations_ModelYear = view.findViewById(R.id.VehicleInformations_ModelYear);
            VehicleInformations_PlateNumber = view.findViewById(R.id.VehicleInformations_PlateNumber);
            VehicleInformations_PowerFrontWindows = view.findViewById(R.id.VehicleInformations_PowerFrontWindows);
            VehicleInformations_PowerRearWindows = view.findViewById(R.id.VehicleInformations_PowerRearWindows);
            VehicleInformations_RefrigeratedSeats = view.findViewById(R.id.VehicleInformations_RefrigeratedSeats);
            VehicleInformations_ThirdRowSeating = view.findViewById(R.id.VehicleInformations_ThirdRowSeating);
            VehicleInformations_TransmissionType = view.findViewById(R.id.VehicleInformations_TransmissionType);
            VehicleInformations_WiFi = view.findViewById(R.id.VehicleInformations_WiFi);

            relative_sofor = view.findViewById(R.id.relative_sofor);
            relative_acilan = view.findViewById(R.id.relative_acilan);
            ok_dondur = view.findViewById(R.id.ok_dondur);
            img_trip_favori = view.findViewById(R.id.img_trip_favori);
            imgDriverPPTrip = view.findViewById(R.id.imgDriverPPTrip);
            txt_trip_baslangic = view.findViewById(R.id.txt_trip_baslangic);
            txt_trip_bitis = view.findViewById(R.id.txt_trip_bitis);
            btn_cagri_iptal = view.findViewById(R.id.btn_cagri_iptal);
            btn_iletisime_gec = view.findViewById(R.id.btn_iletisime_gec);
            txt_trip_isim = view.findViewById(R.id.txt_trip_isim);
            txt_trip_plaka = view.findViewById(R.id.txt_trip_plaka);
            txt_trip_marka = view.findViewById(R.id.txt_trip_marka);
            tripRatingDriver = view.findViewById(R.id.tripRatingDriver);
            grid_vehicle_photos_trip = view.findViewById(R.id.grid_vehicle_photos_trip);
            list_comments_trip = view.findViewById(R.id.list_comments_trip);

            txt_trip_kalan_km = view.findViewById(R.id.txt_trip_kalan_km);
            txt_trip_oylama_sayisi = view.findViewById(R.id.txt_trip_oylama_sayisi);
            txt_trip_fiyat = view.findViewById(R.id.txt_trip_fiyat);
            txt_trip_kaldi = view.findViewById(R.id.txt_trip_kaldi);
            txt_trip_kalan_sure = view.findViewById(R.id.txt_trip_kalan_sure);

            gif = view.findViewById(R.id.gif);
            rlMainEta = view.findViewById(R.id.rlMainEta);

            tabsHorizontalScrollView = view.findViewById(R.id.tabsHorizontalScrollView);

            // The cast requires the host to be MainActivity; any other host throws, and the catch
            // at the end of this method handles it.
            activity = (MainActivity) getActivity();
            context = getContext();
            resources = getResources();

            // setup() must run before addTab when a TabHost is found by id rather than hosted by a
            // TabActivity.
            final TabHost tabHost = view.findViewById(R.id.tabHost);
            tabHost.setup();

            // Three tabs are added in a fixed order: index 0 shows tab0, index 1 shows tab1 and
            // index 2 shows tab2. The background lines below address them by those indices, so a
            // new or reordered tab must be changed there too.
            TabHost.TabSpec spec = tabHost.newTabSpec("fotograflar");
            spec.setContent(R.id.tab0);
            spec.setIndicator(getResources().getString(R.string.fotograflar), null);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("detay");

            spec.setContent(R.id.tab1);
            spec.setIndicator(getResources().getString(R.string.details), null);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("yorumlar");
            spec.setContent(R.id.tab2);
            spec.setIndicator(getResources().getString(R.string.yorumlar), null);
            tabHost.addTab(spec);

            // Tabların Arka Plan resimlerini tanımlama.
            tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_active_border);
            tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_default_border);
            tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_default_border);

            // Each tab title is set to 14 (setTextSize with a float uses scaled pixels).
            final TabWidget tabWidget = tabHost.findViewById(android.R.id.tabs);
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                final TextView tv = tabWidget.getChildTabViewAt(i).findViewById(android.R.id.title);
                tv.setTextSize(14.0f);
            }

            // On a tab change, every indicator is reset to the default border and the current one
            // gets the active border. The scroll view is then moved so the current tab sits in the
            // middle.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_default_border); // unselected
                    }
                    tabHost.getCurrentTabView().setBackgroundResource(R.drawable.tab_active_border);

                    final View currentTabView = tabHost.getCurrentTabView();

                    // Centring example: a tab with left 300 and width 120 in a scroll view 400
                    // wide gives 300 - (400 - 120) / 2 = 160.
                    final int scrollPos = currentTabView.getLeft() - (tabsHorizontalScrollView.getWidth() - currentTabView.getWidth()) / 2;
                    tabsHorizontalScrollView.smoothScrollTo(scrollPos, 0);
                }
            });

            // Selecting the address views lets them run a marquee when their layout uses marquee
            // ellipsizing.
            txt_trip_baslangic.setSelected(true);
            txt_trip_bitis.setSelected(true);

            relative_sofor = view.findViewById(R.id.relative_sofor);
            relative_acilan = view.findViewById(R.id.relative_acilan);
            ok_dondur = view.findViewById(R.id.ok_dondur);
            img_trip_favori = view.findViewById(R.id.img_trip_favori);
            btn_cagri_iptal = view.findViewById(R.id.btn_cagri_iptal);

            // Tapping the driver strip toggles the extra panel. The arrow is rotated 180 when the
            // panel is hidden and 0 when it is shown.
            relative_sofor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (relative_acilan.getVisibility() != View.GONE) {
                        relative_acilan.setVisibility(View.GONE);
                        ok_dondur.setRotation(180);
                    } else {
                        relative_acilan.setVisibility(View.VISIBLE);
                        ok_dondur.setRotation(0);
                    }
                }
            });

            // The star icon, the flag and the toast change right away, before the server replies.
            // A non-zero code is passed to ErrorHelper, and the icon and flag keep their new state
            // whatever the reply.
            img_trip_favori.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favori_sofor) {
                        img_trip_favori.setImageResource(R.drawable.favori2);
                        favori_sofor = false;
                        Toast.makeText(context, getResources().getString(R.string.favorilerden_cikarildi), Toast.LENGTH_LONG).show();
                        // soforId comes from the last successful activeRequest.
                        WebApiHelper.RemoveDriverFromFavorites(soforId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                                super.onSuccess(statusCode, headers, jsonResponse);
                                try {
                                    // A code of "0" is success, and any other code is parsed as an
                                    // int and handed to ErrorHelper.
                                    if (jsonResponse.getString("code").equals("0")) {
                                    } else
                                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(jsonResponse.getString("code")), null, true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse) {
                                super.onFailure(statusCode, headers, throwable, jsonResponse);
                            }
                        });
                    } else {
                        img_trip_favori.setImageResource(R.drawable.favori1);
                        favori_sofor = true;
                        Toast.makeText(context, getResources().getString(R.string.favorilerime_eklendi), Toast.LENGTH_LONG).show();
                        // Mirror of the removal branch, sending the add request for the same
                        // soforId.
                        WebApiHelper.AddDriverToFavorites(soforId, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                                super.onSuccess(statusCode, headers, jsonResponse);
                                try {
                                    if (jsonResponse.getString("code").equals("0")) {
                                    } else
                                        ErrorHelper.getErrorString(getContext(), Integer.valueOf(jsonResponse.getString("code")), null, true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse) {
                                super.onFailure(statusCode, headers, throwable, jsonResponse);
                            }
                        });
                    }
                }
            });

            // A new SupportMapFragment replaces the one in tripMapFragment each time the view is
            // created. googleMap stays null until onMapReady runs, and activeRequest uses it for
            // markers, so onResume asks for the active trip only after that.
            mapFragment = SupportMapFragment.newInstance();
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().replace(R.id.tripMapFragment, mapFragment).commit();
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    FragmentTrip.this.googleMap = googleMap;
                    // Map padding for the left, top, right and bottom edges, from
                    // DimensionHelper.pixelFromDp values. It shifts the map's controls and camera
                    // centre inward by those amounts.
                    googleMap.setPadding((int) DimensionHelper.pixelFromDp(context, 10), (int) DimensionHelper.pixelFromDp(context, 116), 0, (int) DimensionHelper.pixelFromDp(context, 64));
                }
            });

            // Opens the IptalEtDialog. activeRequest shows this button in Status 1 and hides it in
            // Status 2 and 5.
            btn_cagri_iptal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnimateHelper.buttonEffect2(view);
                    FragmentManager fragmentManager = getFragmentManager();
                    IptalEtDialog iptalEtDialog = new IptalEtDialog();
                    iptalEtDialog.show(fragmentManager, "IptalEtDialog");
                }
            });

            btn_iletisime_gec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a messaging app addressed to the driver's number, with the
                    // R.string.merhaba text as the pre-filled body.
                    Uri smsUri = Uri.parse("smsto:" + driverPhoneNumber);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", activity.getResources().getString(R.string.merhaba));
                    startActivity(intent);
                }
            });

        } catch (final Exception ex) {
            ex.printStackTrace();
            LoadingGifHelper.LoadingKapa(gif);
        }
        return view;
    }

    /**
     * Opened in activeRequest the first time a successful answer arrives, and closed in onDestroy.
     */
    Socket socket;

    /**
     * Fetches the current trip and updates the screen. With sayi == 1 (from onResume) it also
     * requests driverDetail, fills the driver header, the price and the star icon, and draws the
     * first Status 1 route. Any other value, as in 2 from trip_update, updates only the
     * Status-dependent map and labels and the addresses. The Status value picks one of five paths:
     * 1, 2, 5, 6 or any other.
     */
    public void activeRequest(final int sayi) {
        WebApiHelper.activeRequest(TokenHelper.getToken(context), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                try {
                    super.onSuccess(statusCode, headers, jsonResponse);

                    // Any code other than "0" goes to ErrorHelper and nothing on screen changes.
                    if (jsonResponse.getString("code").equals("0")) {

                        // getJSONObject throws when a key is absent. The catch below then skips
                        // the rest of the update, and the finally still hides the loading gif.
                        final JSONObject activeResponse = jsonResponse.getJSONObject("activeResponse");

                        final JSONObject requestGelen = jsonResponse.getJSONObject("request");
                        final int requestStatus = requestGelen.optInt("Status", 0); // 1 - Sofor aramaya basladi. 2- Sofor yola cikti 5- Varis gerceklesti 6- Yolculuk bitti

                        final JSONObject araclar = jsonResponse.getJSONObject("vehicleInfo");

                        // These must be set before driverDetail is called below, because it sends
                        // publicResponseId.
                        soforId = activeResponse.getInt("DriverId");
                        publicResponseId = activeResponse.getInt("Id");
                        driverPhoneNumber = activeResponse.getString("DriverPhoneNumber");

                        favori_sofor = activeResponse.optBoolean("IsFavorited", false);
                        if (sayi == 1) {
                            driverDetail();

                            // Glide.with throws on a destroyed activity, so the profile image is
                            // loaded only while the activity is alive.
                            if (!activity.isDestroyed()) {
                                Glide.with(activity).load(activeResponse.getString("DriverProfileImage")).override(150, 150).centerCrop().error(R.drawable.profil_yok).crossFade().into(imgDriverPPTrip);
                            }
                            txt_trip_isim.setText(activeResponse.optString("NameSurname", "-"));
                            tripRatingDriver.setRating((float) activeResponse.optDouble("Rating", 0));
                            txt_trip_plaka.setText(activeResponse.optString("PlateNumber", "-"));
                            txt_trip_marka.setText(activeResponse.optString("Alias", "-"));
                            // For example, RatingCount 12 gives "(12 " followed by the
                            // R.string.oylama text and ")".
                            txt_trip_oylama_sayisi.setText("(" + activeResponse.optInt("RatingCount", 0) + " " + activity.getResources().getString(R.string.oylama) + ")");

                            // RequestType defaults to 1 when absent. Type 1 shows the formatted
                            // currency and TotalPrice; any other type makes the price invisible,
                            // which keeps its space in the layout.
                            if (requestGelen.optInt("RequestType", 1) == 1)
                                txt_trip_fiyat.setText(resources.getString(R.string.txt_cost, requestGelen.getString("Currency"), requestGelen.optDouble("TotalPrice", 0.0)));
                            else
                                txt_trip_fiyat.setVisibility(View.INVISIBLE);

                            if (favori_sofor)
                                img_trip_favori.setImageResource(R.drawable.favori1);
                            else
                                img_trip_favori.setImageResource(R.drawable.favori2);
                        }

                        // Any missing coordinate defaults to 0.
                        final double fromLat = requestGelen.optDouble("FromLat", 0);
                        final double fromLng = requestGelen.optDouble("FromLng", 0);
                        final double toLat = requestGelen.optDouble("ToLat", 0);
                        final double toLng = requestGelen.optDouble("ToLng", 0);
                        final double latitude = araclar.optDouble("Lat", 0);
                        final double longitude = araclar.optDouble("Lng", 0);

                        LatLng originLatLng;
                        LatLng targetLatLng;

                        // Status 1: the vehicle marker is placed at the vehicle's position and the
                        // second marker at the pickup point. A marker is created the first time
                        // and animated on later calls.
                        if (requestStatus == 1) {
                            originLatLng = new LatLng(latitude, longitude);
                            if (fromMarker == null) {
                                fromMarker = MapHelper.addMarker(googleMap, originLatLng, R.drawable.marker_taxi_map);
                            } else {
                                MarkerAnimation.animateMarkerToGB(fromMarker, originLatLng, new LatLngInterpolator.Spherical());
                            }
                            originLatLng_ = originLatLng;

                            targetLatLng = new LatLng(fromLat, fromLng);
                            if (toMarker == null) {
                                toMarker = MapHelper.addMarker(googleMap, targetLatLng, R.drawable.marker_origin);
                            } else {
                                MarkerAnimation.animateMarkerToGB(toMarker, targetLatLng, new LatLngInterpolator.Spherical());
                            }
                            targetLatLng_ = targetLatLng;

                            // The route is drawn only on a full load, and no callback is given.
                            // The labels below use the server's estimates instead of the route.
                            if (sayi == 1)
                                MapHelper.drawRoute(2, context, googleMap, originLatLng, targetLatLng, null);

                            // Example: EstimatedDistance 2500 gives 2 through integer division,
                            // and EstimatedTime 130 gives ceil(130 / 60.0) = ceil(2.17) = 3.
                            int kalan_km = requestGelen.optInt("EstimatedDistance", 0) / 1000;
                            double kalan_sure = requestGelen.optInt("EstimatedTime", 0);
                            int ceil_kalan_sure = (int) Math.ceil(kalan_sure / 60);

                            txt_trip_kalan_km.setText(kalan_km + activity.getResources().getString(R.string.km));
                            txt_trip_kalan_sure.setText(String.valueOf(ceil_kalan_sure));
                            // Cancelling is offered only in this status.
                            btn_cagri_iptal.setVisibility(View.VISIBLE);
                        } else if (requestStatus == 2) {
                            originLatLng = new LatLng(latitude, longitude);
                            if (fromMarker == null) {
                                fromMarker = MapHelper.addMarker(googleMap, originLatLng, R.drawable.marker_taxi_map);
                            } else {
                                MarkerAnimation.animateMarkerToGB(fromMarker, originLatLng, new LatLngInterpolator.Spherical());
                            }
                            originLatLng_ = originLatLng;

                            targetLatLng = new LatLng(toLat, toLng);
                            if (toMarker == null) {
                                toMarker = MapHelper.addMarker(googleMap, targetLatLng, R.drawable.marker_target);
                            } else {
                                MarkerAnimation.animateMarkerToGB(toMarker, targetLatLng, new LatLngInterpolator.Spherical());
                                // The icon is set again because the marker may have been created
                                // with the pickup icon during Status 1.
                                toMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_target));
                            }
                            targetLatLng_ = targetLatLng;

                            MapHelper.drawRoute(2, context, googleMap, originLatLng, targetLatLng, new MapHelper.RouteCallBack() {
                                @Override
                                public void onRoutingSuccess(Route route) {
                                    updateCalculations(route);
                                }
                            });

                            txt_trip_kalan_km.setVisibility(View.VISIBLE);
                            rlMainEta.setVisibility(View.VISIBLE);
                            txt_trip_kaldi.setText(resources.getText(R.string.kaldi));
                            btn_cagri_iptal.setVisibility(View.GONE);
                        } else if (requestStatus == 5) {
                            targetLatLng = new LatLng(fromLat, fromLng);
                            if (toMarker == null) {
                                toMarker = MapHelper.addMarker(googleMap, targetLatLng, R.drawable.marker_origin);
                            } else {
                                MarkerAnimation.animateMarkerToGB(toMarker, targetLatLng, new LatLngInterpolator.Spherical());
                            }
                            targetLatLng_ = targetLatLng;

                            originLatLng = new LatLng(latitude, longitude);
                            if (fromMarker == null) {
                                fromMarker = MapHelper.addMarker(googleMap, originLatLng, R.drawable.marker_taxi_map);
                            } else {
                                MarkerAnimation.animateMarkerToGB(fromMarker, originLatLng, new LatLngInterpolator.Spherical());
                            }
                            originLatLng_ = originLatLng;

                            MapHelper.ClearRoute();

                            // Uses originLatLng_, which was assigned just above in this branch.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(originLatLng_));

                            txt_trip_kalan_km.setVisibility(View.GONE);
                            rlMainEta.setVisibility(View.GONE);
                            txt_trip_kaldi.setText(resources.getText(R.string.taksiniz_geldi));
                            btn_cagri_iptal.setVisibility(View.GONE);
                        } else if (requestStatus == 6) {
                            // hepsini sil
                            if (requestGelen.optBoolean("IsRated", false)) {
                                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                // The new fragment is kept in the static
                                // MainActivity.rateTripFragment field, where other code can reach
                                // it.
                                MainActivity.rateTripFragment = new RateTripFragment();
                                Bundle args = new Bundle();
                                args.putString("RequestToken", requestGelen.getString("RequestToken"));
                                MainActivity.rateTripFragment.setArguments(args);
                                try {
                                    activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentMain, MainActivity.rateTripFragment).addToBackStack("rateTripFragmentTag").commit();
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            // Any status other than 1, 2, 5 or 6 pops the whole back stack.
                            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        // The addresses are updated on every successful answer, whatever the
                        // status.
                        txt_trip_baslangic.setText(requestGelen.optString("FromAddress", "-"));
                        txt_trip_bitis.setText(requestGelen.optString("ToAddress", "-"));

                        // The socket is opened only once per fragment
                        if (socket == null) {
                            // IO.socket throws URISyntaxException for a malformed URI, and the
                            // catch below handles it.
                            socket = IO.socket("https://socket.ridehail.example:8090");
                            // On each connect event the client joins two rooms: one named by the
                            // auth token and one named "trip_update_" plus the RequestToken.
                            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                                @Override
                                public void call(Object... args) {
                                    // requestGelen is the response that opened the socket, so the
                                    // trip room always uses the RequestToken from that first
                                    // answer.
                                    socket.emit("join", TokenHelper.getToken(context));
                                    try {
                                        if (!requestGelen.getString("RequestToken").equals(null))
                                            socket.emit("join", "trip_update_" + requestGelen.getString("RequestToken"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).on("location_update", new Emitter.Listener() {
                                @Override
                                public void call(final Object... args) {
                                    // Socket callbacks run off the main thread, so marker and
                                    // label work is posted to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Expects a JSONObject with latitude, longitude and
                                                // bearing, each defaulting to 0. Any exception in
                                                // this block, such as a payload of another type, is
                                                // dropped and that update is skipped.
                                                JSONObject jsonObject = (JSONObject) args[0];
                                                LatLng location = new LatLng(jsonObject.optDouble("latitude", 0), jsonObject.optDouble("longitude", 0));

                                                MarkerAnimation.animateMarkerToGB(fromMarker, location, new LatLngInterpolator.Spherical());
                                                MarkerAnimation.rotateMarker(fromMarker, (float) jsonObject.optDouble("bearing", 0), googleMap);
                                                // The route from the new vehicle position to the
                                                // second marker is recomputed, and its result
                                                // refreshes the labels through updateCalculations.
                                                MapHelper.calculateRoute(location, toMarker.getPosition(), new MapHelper.RouteCallBack() {
                                                    @Override
                                                    public void onRoutingSuccess(Route route) {
                                                        updateCalculations(route);
                                                    }
                                                });
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                }
                            }).on("trip_update", new Emitter.Listener() {
                                @Override
                                public void call(final Object... args) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // The socket already exists at this point, so this
                                                // reload changes only the map, labels and addresses,
                                                // without reopening the socket or repeating
                                                // driverDetail.
                                                activeRequest(2);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                }
                            });
                            // Connecting only after all handlers are registered means the first
                            // connect event and its room joins are not missed.
                            socket.connect();
                        }
                    } else
                        ErrorHelper.getErrorString(activity, Integer.valueOf(jsonResponse.getString("code")), null, true);
                } catch (JSONException | URISyntaxException ex) {
                } finally {
                    // The loading gif is hidden after every success-path outcome, including error
                    // codes and parse failures.
                    LoadingGifHelper.LoadingKapa(gif);
                }
            }

            // The response handler overrides two failure overloads, one for a text body and one
            // for a JSON body, and each hides the loading gif.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingGifHelper.LoadingKapa(gif);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingGifHelper.LoadingKapa(gif);
            }
        });
    }

    /**
     * Stores the route and turns its figures into labels. Distance is divided by 1000 with
     * truncation and duration is divided by 60 and rounded up: 4800 and 61 give "4" followed by
     * the km text and "2". The Status 2 route callback and location_update both call it.
     */
    void updateCalculations(Route route) {
        this.route = route;
        distanceValue = route.getDistanceValue();
        durationValue = route.getDurationValue();
        int kalan_km = distanceValue / 1000;
        double kalan_sure = durationValue;
        int ceil_kalan_sure = (int) Math.ceil(kalan_sure / 60);
        txt_trip_kalan_sure.setText(String.valueOf(ceil_kalan_sure));
        txt_trip_kalan_km.setText(kalan_km + activity.getResources().getString(R.string.km));
    }

    /**
     * Loads the reviews, gallery and vehicle record for publicResponseId and fills the three tabs.
     * activeRequest calls it on each full load. Each call also sets the grid's item listener
     * again, replacing the previous one.
     */
    public void driverDetail() {
        WebApiHelper.driverDetail(TokenHelper.getToken(context), publicResponseId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                super.onSuccess(statusCode, headers, jsonResponse);
                try {
                    if (jsonResponse.getString("code").equals("0")) {
                        // Missing review fields default to "-", 0 or 0L, so every entry in the
                        // array becomes one row.
                        ArrayList<DriverCommentsModel> objects = new ArrayList<>();

                        JSONArray DriverComments = jsonResponse.getJSONArray("reviews");

                        for (int i = 0; i < DriverComments.length(); i++) {
                            JSONObject DriverComment = DriverComments.getJSONObject(i);

                            DriverCommentsModel sonuc = new DriverCommentsModel();

                            sonuc.Review = DriverComment.optString("Review", "-");
                            sonuc.ClientNameSurname = DriverComment.optString("ClientNameSurname", "-");
                            sonuc.Point = DriverComment.optInt("Point", 0);
                            sonuc.ReviewDate = DriverComment.optLong("ReviewDate", 0);

                            objects.add(sonuc);
                        }

                        // A new list is built rather than the old one cleared; the grid adapter
                        // and the tap listener then read this new list.
                        vehicleGallerys = new ArrayList<>();
                        JSONArray vehicleGallery = jsonResponse.getJSONArray("vehicleGallery");
                        for (int i = 0; i < vehicleGallery.length(); i++) {
                            String URL = vehicleGallery.getString(i);
                            vehicleGallerys.add(URL);
                        }

                        // The two adapters and empty views are set only when RefreshHelper.isOkey
                        // returns true, but the vehicle fields below are filled either way.
                        if (RefreshHelper.isOkey(activity, context)) {
                            DriverCommentsAdapter adapter = new DriverCommentsAdapter(context, activity, 0, objects);
                            list_comments_trip.setAdapter(adapter);
                            list_comments_trip.setEmptyView(view.findViewById(R.id.emptyElement2));

                            DriverPhotosAdapter adapter2 = new DriverPhotosAdapter(context, activity, 0, vehicleGallerys);
                            grid_vehicle_photos_trip.setAdapter(adapter2);
                            grid_vehicle_photos_trip.setEmptyView(view.findViewById(R.id.emptyElement1));
                        }

                        // getJSONObject throws when "vehicle" is absent, and the catch then leaves
                        // the detail tab unchanged.
                        final JSONObject vehicle = jsonResponse.getJSONObject("vehicle");

                        // A JSON null comes back from optString as the text "null", so it is shown
                        // as "-". An absent key gives "" on the first call, and the second call
                        // then returns "-".
                        VehicleInformations_TransmissionType.setText((!"null".equals(vehicle.optString("TransmissionType"))) ? vehicle.optString("TransmissionType", "-") : "-");
                        VehicleInformations_Fuel.setText((!"null".equals(vehicle.optString("Fuel"))) ? vehicle.optString("Fuel", "-") : "-");
                        // Numeric fields treat 0 and an absent key the same: 0 is shown as "-",
                        // and 4, for example, is shown as "4".
                        VehicleInformations_Capacity.setText((vehicle.optInt("Capacity") != 0) ? "" + vehicle.optInt("Capacity") : "-");
                        VehicleInformations_LuggageCapacity.setText((vehicle.optInt("LuggageCapacity") != 0) ? "" + vehicle.optInt("LuggageCapacity") : "-");
                        VehicleInformations_ModelYear.setText((vehicle.optInt("ModelYear") != 0) ? "" + vehicle.optInt("ModelYear") : "-");
                        VehicleInformations_PlateNumber.setText((!"null".equals(vehicle.optString("PlateNumber"))) ? vehicle.optString("PlateNumber", "-") : "-");

                        // Each equipment flag is shown as a check mark when true and as "x" when
                        // false or absent.
                        VehicleInformations_WiFi.setText(vehicle.optBoolean("WiFi", false) ? "✓" : "x");
                        VehicleInformations_AirConditioner.setText(vehicle.optBoolean("AirConditioner", false) ? "✓" : "x");
                        VehicleInformations_LeatherSeat.setText(vehicle.optBoolean("LeatherSeat", false) ? "✓" : "x");
                        VehicleInformations_FabricSeat.setText(vehicle.optBoolean("FabricSeat", false) ? "✓" : "x");
                        VehicleInformations_PowerFrontWindows.setText(vehicle.optBoolean("PowerFrontWindows", false) ? "✓" : "x");
                        VehicleInformations_PowerRearWindows.setText(vehicle.optBoolean("PowerRearWindows", false) ? "✓" : "x");
                        VehicleInformations_HeatedFrontSeats.setText(vehicle.optBoolean("HeatedFrontSeats", false) ? "✓" : "x");
                        VehicleInformations_RefrigeratedSeats.setText(vehicle.optBoolean("RefrigeratedSeats", false) ? "✓" : "x");
                        VehicleInformations_ElectricHeatedSeats.setText(vehicle.optBoolean("ElectricHeatedSeats", false) ? "✓" : "x");
                        VehicleInformations_FoldableSeats.setText(vehicle.optBoolean("FoldableSeats", false) ? "✓" : "x");
                        VehicleInformations_DigitalAirConditioner.setText(vehicle.optBoolean("DigitalAirConditioner", false) ? "✓" : "x");
                        VehicleInformations_Airbag.setText(vehicle.optBoolean("Airbag", false) ? "✓" : "x");
                        VehicleInformations_ThirdRowSeating.setText(vehicle.optBoolean("ThirdRowSeating", false) ? "✓" : "x");
                        VehicleInformations_AnalogAirConditioner.setText(vehicle.optBoolean("AnalogAirConditioner", false) ? "✓" : "x");
                    } else
                        ErrorHelper.getErrorString(activity, Integer.valueOf(jsonResponse.getString("code")), null, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse) {
                super.onFailure(statusCode, headers, throwable, jsonResponse);
            }
        });

        // A tap opens a full-screen viewer over vehicleGallerys, starting at the tapped index,
        // with the wait drawable as both placeholder and failure image.
        grid_vehicle_photos_trip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyBuilder.newInstance(getResources()).setFailureImage(R.drawable.wait).setPlaceholderImage(R.drawable.wait);
                new ImageViewer.Builder(context, vehicleGallerys).setStartPosition(position).setCustomDraweeHierarchyBuilder(builder).show();
            }
        });
    }

    /**
     * The socket is disconnected and then all its listeners are removed with off(), so events that
     * arrive late do not run handlers that touch this fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
    }
}
