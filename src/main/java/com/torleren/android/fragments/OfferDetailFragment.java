/*
 * Builds a detail screen for one driver and vehicle, filled from two sources. The fragment
 * arguments give the header right away: photo, name, alias, plate, rating and two badges. A driver
 * detail request then fills three tabs (photos, details, comments), a map marker, the favourite
 * state and the ids that the click handlers need. onCreateView does all the wiring in one pass,
 * and the web reply later writes responseSmall, DriverId, vehicleGallerys and favori_sofor. The
 * payment button and the favourite button read those fields, so what they do depends on whether
 * that reply has arrived yet.
 */
package com.torleren.android.fragments;

import android.content.Context;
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
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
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
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.MapHelper;
import com.torleren.android.helpers.RefreshHelper;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives in view fields and in values copied from the detail reply; it defines
 * no lifecycle method other than onCreateView.
 */
public class OfferDetailFragment extends Fragment{

    /**
     * Header views, filled only from the argument bundle and never from the web reply.
     */
    TextView txt_teklif_isim, txt_teklif_marka, txt_teklif_plaka, txt_teklif_durum, txt_teklif_sure_mesafe, txt_teklif_fiyat;
    /**
     * Vehicle feature views on the details tab, all filled from the reply's "vehicle" object;
     * emptyElement1 and emptyElement2 are bound but are looked up again when set as the grid and
     * list empty views.
     */
    TextView VehicleInformations_AirConditioner, VehicleInformations_Airbag,
            VehicleInformations_DigitalAirConditioner,VehicleInformations_AnalogAirConditioner,
            VehicleInformations_Capacity,VehicleInformations_FoldableSeats,VehicleInformations_ElectricHeatedSeats,
            VehicleInformations_FabricSeat,VehicleInformations_Fuel,VehicleInformations_HeatedFrontSeats,
            VehicleInformations_LeatherSeat,VehicleInformations_LuggageCapacity,VehicleInformations_ModelYear,
            VehicleInformations_PlateNumber,VehicleInformations_PowerFrontWindows,VehicleInformations_PowerRearWindows,
            VehicleInformations_RefrigeratedSeats,VehicleInformations_ThirdRowSeating,VehicleInformations_TransmissionType,VehicleInformations_WiFi, emptyElement1, emptyElement2;
    ImageView imgDriverPP, img_offer_detail_favori_sofor,img_buyuk_foto, img_wifi, img_arac_tipi;
    Button showDialog;
    MainActivity activity;
    Context context;
    /**
     * Public and kept between onCreateView calls, which is why the method checks for a leftover
     * parent before inflating again.
     */
    public View view;
    /**
     * The reply's "response" object; it stays null until a successful reply, and the payment
     * button then reads its "Id" from it.
     */
    public JSONObject responseSmall;
    /**
     * Photo URLs from the reply. The photo adapter and the full-screen viewer share this same
     * list, and it stays null until the reply arrives.
     */
    ArrayList<String> vehicleGallerys = null;
    GridView grid_vehicle_photos;
    RelativeLayout image_content, gif;
    HorizontalScrollView tabsHorizontalScrollView;
    SimpleRatingBar ratingDriver;
    ListView list_comments;
    DriverPhotosAdapter driverPhotosAdapter;
    /**
     * Current favourite state. It is seeded from IsFavorited and flipped on each tap of the
     * favourite icon.
     */
    boolean favori_sofor = false;
    /**
     * Boxed id from the reply, used by the add and remove favourite calls; it stays null until the
     * reply sets it, or 0 if the reply lacks DriverId.
     */
    Integer DriverId;
    /**
     * Defaults to 1. The value 1 makes the payment button open the dialog, and any other value
     * calls the cash-only path instead.
     */
    int RequestType = 1;

    SupportMapFragment mapFragment;
    /**
     * Set only by the first map callback; the marker callback uses its own parameter and leaves
     * this field unchanged.
     */
    GoogleMap googleMap;
    /**
     * Taxi position from the reply, with 0 used for a missing coordinate; it is set before the
     * marker callback that reads it is registered.
     */
    private LatLng taksiLatLng;

    /**
     * Inflates and wires the whole screen, starts the map and detail request, and returns the view
     * at once; the data arrives later through the callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // view can still hold the layout of an earlier onCreateView. A View can have only one
       // parent, so that layout is detached from its old parent before the field is pointed at a
       // new inflation.
       if (view != null) {
           ViewGroup parent = (ViewGroup) view.getParent();
           if (parent != null)
               parent.removeView(view);
       }

       activity = (MainActivity)getActivity();
       context = this.getContext();

       // Any exception thrown during setup skips the rest of it, so the catch below still hides
       // the loading overlay and the partly wired view is returned.
       try {
         //set layout
         view = inflater.inflate(R.layout.fragment_offer_detail, container, false);

           //find layout
           VehicleInformations_AirConditioner = (TextView) view.findViewById(R.id.VehicleInformations_AirConditioner);
           VehicleInformations_Airbag = (TextView) view.findViewById(R.id.VehicleInformations_Airbag);
           VehicleInformations_DigitalAirConditioner = (TextView) view.findViewById(R.id.VehicleInformations_DigitalAirConditioner);
           VehicleInformations_AnalogAirConditioner = (TextView) view.findViewById(R.id.VehicleInformations_AnalogAirConditioner);
           VehicleInformations_Capacity = (TextView) view.findViewById(R.id.VehicleInformations_Capacity);
           VehicleInformations_FoldableSeats = (TextView) view.findViewById(R.id.VehicleInformations_FoldableSeats);
           VehicleInformations_ElectricHeatedSeats = (TextView) view.findViewById(R.id.VehicleInformations_ElectricHeatedSeats);
           VehicleInformations_FabricSeat = (TextView) view.findViewById(R.id.VehicleInformations_FabricSeat);
           VehicleInformations_Fuel = (TextView) view.findViewById(R.id.VehicleInformations_Fuel);
           VehicleInformations_HeatedFrontSeats = (TextView) view.findViewById(R.id.VehicleInformations_HeatedFrontSeats);
           VehicleInformations_LeatherSeat = (TextView) view.findViewById(R.id.VehicleInformations_LeatherSeat);
           VehicleInformations_LuggageCapacity = (TextView) view.findViewById(R.id.VehicleInformations_LuggageCapacity);
           VehicleInformations_ModelYear = (TextView) view.findViewById(R.id.VehicleInformations_ModelYear);
           VehicleInformations_PlateNumber = (TextView) view.findViewById(R.id.VehicleInformations_PlateNumber);
           VehicleInformations_PowerFrontWindows = (TextView) view.findViewById(R.id.VehicleInformations_PowerFrontWindows);
           VehicleInformations_PowerRearWindows = (TextView) view.findViewById(R.id.VehicleInformations_PowerRearWindows);
           VehicleInformations_RefrigeratedSeats = (TextView) view.findViewById(R.id.VehicleInformations_RefrigeratedSeats);
           VehicleInformations_ThirdRowSeating = (TextView) view.findViewById(R.id.VehicleInformations_ThirdRowSeating);
           VehicleInformations_TransmissionType = (TextView) view.findViewById(R.id.VehicleInformations_TransmissionType);
           VehicleInformations_WiFi = (TextView) view.findViewById(R.id.VehicleInformations_WiFi);


           txt_teklif_isim = (TextView) view.findViewById(R.id.txt_teklif_isim);
           txt_teklif_marka = (TextView) view.findViewById(R.id.txt_teklif_marka);
           txt_teklif_plaka = (TextView) view.findViewById(R.id.txt_teklif_plaka);
           imgDriverPP = (ImageView) view.findViewById(R.id.imgDriverPP);
           img_offer_detail_favori_sofor = (ImageView) view.findViewById(R.id.img_offer_detail_favori_sofor);
           img_buyuk_foto = (ImageView) view.findViewById(R.id.img_buyuk_foto);
           img_wifi = (ImageView) view.findViewById(R.id.img_wifi);
           img_arac_tipi = (ImageView) view.findViewById(R.id.img_arac_tipi);
           txt_teklif_durum = (TextView) view.findViewById(R.id.txt_teklif_durum);
           txt_teklif_sure_mesafe = (TextView) view.findViewById(R.id.txt_teklif_sure_mesafe);
           txt_teklif_fiyat = (TextView) view.findViewById(R.id.txt_teklif_fiyat);

           emptyElement1 = (TextView) view.findViewById(R.id.emptyElement1);
           emptyElement2 = (TextView) view.findViewById(R.id.emptyElement2);

           ratingDriver = (SimpleRatingBar) view.findViewById(R.id.ratingDriver);

           list_comments = (ListView) view.findViewById(R.id.list_comments);

           grid_vehicle_photos = (GridView) view.findViewById(R.id.grid_vehicle_photos);
           gif = (RelativeLayout) view.findViewById(R.id.gif);
           image_content = (RelativeLayout) view.findViewById(R.id.image_content);
           showDialog = (Button) view.findViewById(R.id.showDialog);
           tabsHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.tabsHorizontalScrollView);

                // Three tabs are added in fixed order, and child indexes 0 to 2 below depend on
                // that order: photos on tab0, details on tab1, comments on tab2.
                TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
                tabHost.setup();

                TabHost.TabSpec spec = tabHost.newTabSpec("fotograflar");
                spec.setContent(R.id.tab0);
                spec.setIndicator(getResources().getString(R.string.fotograflar), null);
                tabHost.addTab(spec);

                spec = tabHost.newTabSpec("detaylar");
                spec.setContent(R.id.tab1);
                spec.setIndicator(getResources().getString(R.string.details), null);
                tabHost.addTab(spec);

                spec = tabHost.newTabSpec("yorumlar");
                spec.setContent(R.id.tab2);
                spec.setIndicator(getResources().getString(R.string.yorumlar), null);
                tabHost.addTab(spec);

                // The first tab is selected by default, so only it starts with the active border.
                tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_active_border);
                tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_default_border);
                tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_default_border);

                // Every tab title is set to size 14, which the single-argument setTextSize reads
                // as scaled pixels.
                TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
                for (int i = 0; i < tw.getChildCount(); i++) {
                    TextView tv = (TextView) tw.getChildTabViewAt(i).findViewById(android.R.id.title);
                    tv.setTextSize(14);
                }

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {

                    // All tabs are reset to the default border first, so only the newly selected
                    // tab keeps the active one.
                    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                        tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_default_border);
                    }

                    tabHost.getCurrentTabView().setBackgroundResource(R.drawable.tab_active_border);

                        // scroll so the selected tab is centered
                        View v = tabHost.getCurrentTabView();
                        // Example: a tab at left 300 and 100 wide, in a 400-wide scroller, gives
                        // 300 - (400 - 100) / 2 = 150; a tab near the left edge can give a
                        // negative value.
                        int scrollPos = v.getLeft() - (tabsHorizontalScrollView.getWidth() - v.getWidth()) / 2;
                        tabsHorizontalScrollView.smoothScrollTo(scrollPos, 0);
                }
                });

           //get from argument
           int Id = 0;
           // Without arguments, Id stays 0 and RequestType stays 1, and the detail request is
           // still sent with Id 0.
           Bundle bundle = this.getArguments();
           if (bundle != null) {
               Id = bundle.getInt("Id",0);
               RequestType = bundle.getInt("RequestType",1);
               // Loads the driver photo at 250x250, cropped to fill, and falls back to profil_yok
               // if the load fails.
               Glide.with(activity)
                       .load(bundle.getString("DriverProfileImage"))
                       .override(250, 250)
                       .centerCrop()
                       .error(R.drawable.profil_yok)
                       .crossFade()
                       .into(imgDriverPP);
               txt_teklif_isim.setText(bundle.getString("NameSurname"));
               txt_teklif_marka.setText(bundle.getString("Alias"));
               txt_teklif_plaka.setText(bundle.getString("PlateNumber"));
               txt_teklif_sure_mesafe.setText(bundle.getString("sure_mesafe"));
               txt_teklif_fiyat.setText(bundle.getString("fiyat"));
               // A missing Rating reads as 0.0, which gives an empty rating bar.
               ratingDriver.setRating((float)bundle.getDouble("Rating"));
               // These badges are only ever made visible here: Wifi true shows img_wifi, and a
               // VehicleType of 2 shows img_arac_tipi.
               if(bundle.getBoolean("Wifi",false))
                   img_wifi.setVisibility(View.VISIBLE);
               if(bundle.getInt("VehicleType",1) == 2)
                   img_arac_tipi.setVisibility(View.VISIBLE);
           }


            // A new map fragment replaces whatever is in the offerdetailMapFragment container.
            // getMapAsync only queues a callback, so calling it right after the asynchronous
            // commit is allowed.
            mapFragment = SupportMapFragment.newInstance();
            getFragmentManager().beginTransaction().replace(R.id.offerdetailMapFragment, mapFragment).commit();
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap _googleMap) {
                    googleMap = _googleMap;
                    // Pads the map 10dp on the left, 116dp at the top and 64dp at the bottom,
                    // converted to pixels by DimensionHelper, so the camera centre and controls
                    // avoid the parts of the map covered by other views.
                    googleMap.setPadding((int) DimensionHelper.pixelFromDp(context, 10), (int) DimensionHelper.pixelFromDp(context, 116), 0, (int) DimensionHelper.pixelFromDp(context, 64));
                }
            });


           // Requests driver details with the stored token and the Id from the arguments; every
           // view change below happens in the success callback.
           WebApiHelper.driverDetail(TokenHelper.getToken(context), Id, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                // Only the code "0" is treated as success. A missing "code" throws
                                // the JSONException caught below, and nothing is shown.
                                if (response.getString("code").equals("0")){

                                    // Missing review fields get defaults: text and name fall back
                                    // to "-", and Point and ReviewDate fall back to 0.
                                    ArrayList<DriverCommentsModel> resultComments = new ArrayList<>();
                                    JSONArray reviewsArray = response.getJSONArray("reviews");
                                    for (int i = 0; i < reviewsArray.length(); i++) {
                                        JSONObject jsonObject = reviewsArray.getJSONObject(i);
                                        DriverCommentsModel comment = new DriverCommentsModel();
                                        comment.Review = jsonObject.optString("Review", "-");
                                        comment.ClientNameSurname = jsonObject.optString("ClientNameSurname", "-");
                                        comment.Point = jsonObject.optInt("Point", 0);
                                        comment.ReviewDate = jsonObject.optLong("ReviewDate", 0);

                                        resultComments.add(comment);
                                    }

                                    // A new list is built for each successful reply. The photo
                                    // adapter is created from it below, so the grid and the click
                                    // viewer see the same URLs.
                                    vehicleGallerys = new ArrayList<String>();
                                    JSONArray vehicleGalleryArray = response.getJSONArray("vehicleGallery");
                                    for (int i = 0; i < vehicleGalleryArray.length(); i++) {
                                        String photoUrl = vehicleGalleryArray.getString(i);
                                        vehicleGallerys.add(photoUrl);
                                    }

                                    // Parsing runs top to bottom with getJSONObject and
                                    // getJSONArray, so a missing "reviews", "vehicleGallery",
                                    // "response" or "vehicle" key stops at that point, and the
                                    // steps before it have already taken effect.
                                    responseSmall = response.getJSONObject("response");
                                    DriverId = responseSmall.optInt("DriverId",0);

                                    // Only a true value changes the icon here. A false value
                                    // leaves the icon as the layout defines it.
                                    favori_sofor = responseSmall.optBoolean("IsFavorited",false);
                                    if(favori_sofor)
                                        img_offer_detail_favori_sofor.setImageResource(R.drawable.favori1);



                                    // A missing coordinate falls back to 0. The camera jumps to
                                    // zoom 16 on the taxi position, and the same point is stored
                                    // in taksiLatLng and marked. The reply can come before the map
                                    // is ready, so the map work waits for it.
                                    final double taxiLat = responseSmall.optDouble("VehicleLat", 0);
                                    final double taxiLng = responseSmall.optDouble("VehicleLng", 0);
                                    taksiLatLng = new LatLng(taxiLat, taxiLng);
                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            // The callback parameter shadows the googleMap field;
                                            // the camera and marker work uses the map passed in.
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(taxiLat, taxiLng), 16));

                                            ArrayList<LatLng> taxiLatLngs = new ArrayList<>();
                                            taxiLatLngs.add(taksiLatLng);
                                            MapHelper.addMarkers(googleMap, null, null, taxiLatLngs);
                                        }
                                    });

                                    // The comment and photo adapters are attached only when
                                    // RefreshHelper.isOkey returns true. Until a grid adapter
                                    // exists, no photo can be tapped, so the viewer never gets a
                                    // null list.
                                    if (RefreshHelper.isOkey(activity, context)) {



                                        DriverCommentsAdapter driverCommentsAdapter = new DriverCommentsAdapter(context, activity, 0, resultComments);
                                        list_comments.setAdapter(driverCommentsAdapter);
                                        // When the reply has no reviews, the list shows
                                        // emptyElement2 instead of rows.
                                        list_comments.setEmptyView(view.findViewById(R.id.emptyElement2));


                                        driverPhotosAdapter = new DriverPhotosAdapter(context, activity, 0,vehicleGallerys);
                                        grid_vehicle_photos.setAdapter(driverPhotosAdapter);
                                        // When the reply has no photos, the grid shows
                                        // emptyElement1 instead.
                                        grid_vehicle_photos.setEmptyView(view.findViewById(R.id.emptyElement1));
                                    }

                                    JSONObject vehicle = response.getJSONObject("vehicle");
                                    // A value that reads as the text "null" shows "-", and a
                                    // missing key also ends as "-" through the fallback of the
                                    // second optString; any other text is shown as it is.
                                    VehicleInformations_TransmissionType.setText("null".equals(vehicle.optString("TransmissionType")) ? "-" : vehicle.optString("TransmissionType","-"));
                                    VehicleInformations_Fuel.setText("null".equals(vehicle.optString("Fuel")) ? "-" : vehicle.optString("Fuel","-"));
                                    // optInt gives 0 for a missing or non-numeric value, and 0
                                    // shows "-". For example, Capacity 4 shows "4", and a missing
                                    // Capacity shows "-".
                                    VehicleInformations_Capacity.setText(vehicle.optInt("Capacity") == 0 ? "-" : (vehicle.optInt("Capacity")+""));
                                    VehicleInformations_LuggageCapacity.setText(vehicle.optInt("LuggageCapacity") == 0 ? "-" : (vehicle.optInt("LuggageCapacity")+""));
                                    VehicleInformations_ModelYear.setText(vehicle.optInt("ModelYear") == 0 ? "-" : (vehicle.optInt("ModelYear")+""));
                                    VehicleInformations_PlateNumber.setText("null".equals(vehicle.optString("PlateNumber")) ? "-" : vehicle.optString("PlateNumber","-"));
                                    VehicleInformations_WiFi.setText(!vehicle.optBoolean("WiFi", false) ? "x" : "\u2713");
                                    VehicleInformations_AirConditioner.setText(!vehicle.optBoolean("AirConditioner", false) ? "x" : "\u2713");
                                    VehicleInformations_LeatherSeat.setText(!vehicle.optBoolean("LeatherSeat", false) ? "x" : "\u2713");
                                    VehicleInformations_FabricSeat.setText(!vehicle.optBoolean("FabricSeat", false) ? "x" : "\u2713");
                                    VehicleInformations_PowerFrontWindows.setText(!vehicle.optBoolean("PowerFrontWindows", false) ? "x" : "\u2713");
                                    VehicleInformations_PowerRearWindows.setText(!vehicle.optBoolean("PowerRearWindows", false) ? "x" : "\u2713");
                                    VehicleInformations_HeatedFrontSeats.setText(!vehicle.optBoolean("HeatedFrontSeats", false) ? "x" : "\u2713");
                                    VehicleInformations_RefrigeratedSeats.setText(!vehicle.optBoolean("RefrigeratedSeats", false) ? "x" : "\u2713");
                                    VehicleInformations_ElectricHeatedSeats.setText(!vehicle.optBoolean("ElectricHeatedSeats", false) ? "x" : "\u2713");
                                    VehicleInformations_FoldableSeats.setText(!vehicle.optBoolean("FoldableSeats", false) ? "x" : "\u2713");
                                    VehicleInformations_DigitalAirConditioner.setText(!vehicle.optBoolean("DigitalAirConditioner", false) ? "x" : "\u2713");
                                    VehicleInformations_Airbag.setText(!vehicle.optBoolean("Airbag", false) ? "x" : "\u2713");
                                    VehicleInformations_ThirdRowSeating.setText(!vehicle.optBoolean("ThirdRowSeating", false) ? "x" : "\u2713");
                                    VehicleInformations_AnalogAirConditioner.setText(vehicle.optBoolean("AnalogAirConditioner", false) ? "\u2713" : "x");

                                }else {
                                    // A non-zero code is turned into an int and passed to
                                    // ErrorHelper, which handles the message; no view is updated
                                    // in this branch.
                                    ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                                }

                            } catch (JSONException e) {
                                // A JSONException only prints the stack trace. Views filled before
                                // the failing key keep their new values, and the rest keep their
                                // earlier state.
                                e.printStackTrace();
                            }
                        }


                        // Only the base handler runs on a network failure, so the screen keeps the
                        // bundle data and the empty tabs.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            super.onFailure(statusCode, headers, response, throwable);
                        }

                    });


            // Opens the full-screen viewer at the tapped position over the whole photo list,
            // showing the wait drawable while an image loads and when it fails.
            grid_vehicle_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GenericDraweeHierarchyBuilder builder =
                            GenericDraweeHierarchyBuilder.newInstance(getResources())
                                    .setFailureImage(R.drawable.wait)
                                    .setPlaceholderImage(R.drawable.wait);

                    new ImageViewer.Builder(context, vehicleGallerys)
                            .setStartPosition(position)
                            .setCustomDraweeHierarchyBuilder(builder)
                            .show();
                }
            });



           // Binds the same button as before and sets its listener; the earlier assignment is
           // simply replaced.
           showDialog  = (Button) view.findViewById(R.id.showDialog);
           showDialog.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   AnimateHelper.buttonEffect2(v);
                   FragmentManager fm = getFragmentManager();
                   OdemeSekliDialog odemeSekli_dialog = new OdemeSekliDialog();
                   // The dialog gets the reply's Id only when a reply has arrived. A missing "Id"
                   // prints the exception, and the flow still goes on without an id.
                   try {
                       if(responseSmall != null)
                           odemeSekli_dialog.responseId_OdemeSekli = responseSmall.getInt("Id");
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
                   // With RequestType 1 the payment dialog is shown. Any other value calls
                   // OdemeWebApiJustCash(3, 0, ...) directly, and no dialog is displayed.
                   if(RequestType == 1)
                       odemeSekli_dialog.show(fm, "OdemeSekliDialog");
                   else
                       odemeSekli_dialog.OdemeWebApiJustCash(3, 0, context, activity);
               }
           });


           // Toggles the favourite state and updates it on the server through AddDriverToFavorites
           // or RemoveDriverFromFavorites, using DriverId from the reply.
           img_offer_detail_favori_sofor.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // The icon, the flag and the toast change before the server replies. A non-zero
                   // code only shows an error, and the icon and flag are not changed back.
                   if(favori_sofor) {
                       img_offer_detail_favori_sofor.setImageResource(R.drawable.favori2);
                       favori_sofor = false;
                       Toast.makeText(context, getResources().getString(R.string.favorilerden_cikarildi), Toast.LENGTH_LONG).show();
                       WebApiHelper.RemoveDriverFromFavorites(DriverId,  TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                           @Override
                           public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                               super.onSuccess(statusCode, headers, response);

                               try {
                                   // Same code check as the detail request: "0" is silent success,
                                   // and any other code goes to ErrorHelper.
                                   if (!response.getString("code").equals("0")){
                                       ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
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
                   }
                   else {
                       img_offer_detail_favori_sofor.setImageResource(R.drawable.favori1);
                       favori_sofor = true;
                       Toast.makeText(context, getResources().getString(R.string.favorilerime_eklendi), Toast.LENGTH_LONG).show();
                       WebApiHelper.AddDriverToFavorites(DriverId,  TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                           @Override
                           public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                               super.onSuccess(statusCode, headers, response);

                               try {
                                   // Mirror of the remove branch. A failed add is reported but
                                   // leaves favori_sofor set to true.
                                   if (!response.getString("code").equals("0")){
                                       ErrorHelper.getErrorString(getContext(), Integer.valueOf(response.getString("code")), null, true);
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
                   }
               }
           });

           //loading kapat
           LoadingGifHelper.LoadingKapa(gif);

        }
        catch (Exception e){
            // Setup failed partway, so the loading overlay is still hidden here.
            LoadingGifHelper.LoadingKapa(gif);
        }
        // Returned right after setup; the reply fills tabs, map and favourite state into this same
        // view later.
        return view;
    }

}
