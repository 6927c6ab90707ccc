/*
 * Runs the main map screen for requesting a ride. It centres on the device's first location fix as
 * the origin, lets the user pick an origin and a target through the host activity, draws the route
 * between them, fetches an estimated price, and sends the ride request before swapping in
 * OffersFragment. Nearby drivers are loaded from a web API, and their markers then move with
 * socket.io "location_update" events for rooms joined per driver token. Click handlers, HTTP
 * callbacks and listeners all share originLatLng, targetLatLng, route, routeCalculated and
 * VehicleMarkerModels. onAttach must set activity before onCreateView uses it, and googleMap stays
 * null until the async map callback fires.
 */
package com.torleren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.directions.route.Route;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.MainActivity;
import com.torleren.android.R;
import com.torleren.android.entities.VehicleMarkerModel;
import com.torleren.android.helpers.AnimateHelper;
import com.torleren.android.helpers.DimensionHelper;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;
import com.torleren.android.helpers.MapHelper;
import com.torleren.android.helpers.MarkerAnimation;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.WebApiHelper;

import cz.msebera.android.httpclient.Header;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    /**
     * Set in onAttach; onCreateView and every handler call through it, so the fragment must be
     * attached to a MainActivity first.
     */
    MainActivity activity;
    AppCompatButton btnViewOffers;
    RelativeLayout gif;
    TextView txtCost, txtMainOrigin, txtMainTarget, txtNearestTaxiEta, txtDistance, txtETA;
    LinearLayout llCalculations;
    /**
     * Both markers go into each MapHelper.addMarker call, and its return value replaces whichever
     * marker is being set; toMarker is hidden after a successful request and shown again when a
     * new target is picked.
     */
    Marker fromMarker, toMarker;
    /**
     * These values travel with the ride request: distance and duration in metres and seconds from
     * the route, price from the estimatedPrice response.
     */
    double priceValue;
    int distanceValue, durationValue;
    ImageButton btnEditOrigin, btnEditTarget;
    /**
     * The latest route passed to updateCalculations; its points are encoded with PolyUtil for the
     * request, and price answers for any other route are dropped.
     */
    Route route;
    RelativeLayout rlOrigin, rlTarget;
    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    /**
     * Null until a location fix has been handled without an exception; once set, later fixes no
     * longer move the camera or the origin.
     */
    private Location initialLocation;
    private LatLng originLatLng;
    private LatLng targetLatLng;

    /**
     * Cleared on every driver refresh; nothing shown here adds to it.
     */
    ArrayList<LatLng> taxiLocations = new ArrayList<>();
    /**
     * One entry per driver marker; entry i mirrors the i-th driver of the latest getActiveDrivers
     * response, and the socket listener looks entries up by token.
     */
    ArrayList<VehicleMarkerModel> VehicleMarkerModels = new ArrayList<>();

    Socket socket;
    String countryCode = "";
    /**
     * Derived from the origin's coordinates rather than the network, and sent with both the price
     * estimate and the ride request.
     */
    String countryCodeFromOriginAddress = "";

    /**
     * Reset to false whenever an endpoint is picked and set to true only when a price arrives for
     * the current route; while false, btnViewOffers sends nothing.
     */
    boolean routeCalculated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        txtMainOrigin = v.findViewById(R.id.txtMainOrigin);
        txtMainTarget = v.findViewById(R.id.txtMainTarget);
        btnViewOffers = v.findViewById(R.id.btnViewOffers);
        rlOrigin = v.findViewById(R.id.rlOrigin);
        rlTarget = v.findViewById(R.id.rlTarget);
        llCalculations = v.findViewById(R.id.llCalculations);
        txtETA = v.findViewById(R.id.txtETA);
        txtNearestTaxiEta = v.findViewById(R.id.txtNearestTaxiEta);
        txtDistance = v.findViewById(R.id.txtDistance);
        txtCost = v.findViewById(R.id.txtCost);
        gif = v.findViewById(R.id.gif);

        btnEditOrigin = v.findViewById(R.id.btnEditOrigin);
        btnEditTarget = v.findViewById(R.id.btnEditTarget);

        // The socket must exist before any driver refresh, because the refresh handler emits join
        // and leave on it.
        StartSocket();

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getNetworkCountryIso().toUpperCase();

        txtMainOrigin.setSelected(true);
        txtMainTarget.setSelected(true);

        // The map is added as a child fragment into the mainMapFragment container; getMapAsync
        // delivers the GoogleMap later, so code that runs earlier sees a null googleMap.
        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mainMapFragment, mapFragment)
                .commit();

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // The dialog appears if either the network or the GPS provider is off, so both
                // must be enabled to skip it; the negative button only closes it, leaving the user
                // to pick the origin by hand.
                if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar);

                    builder.setTitle(R.string.gps_not_found_title);
                    builder.setMessage(R.string.gps_not_found_message);

                    builder.setPositiveButton(R.string.open_gps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    builder.setNegativeButton(R.string.add_location_manuel, null);
                    builder.create().show();
                } else
                    LoadingGifHelper.LoadingAc(gif);

                // The callback parameter shadows the field, hence the qualified assignment.
                MainFragment.this.googleMap = googleMap;

                // Padding given in dp is converted to pixels (left 10, top 116, bottom 64, right
                // 0), which shifts the map's controls and camera centring away from those edges.
                MainFragment.this.googleMap.setPadding((int) DimensionHelper.pixelFromDp(getContext(), 10), (int) DimensionHelper.pixelFromDp(getContext(), 116), 0, (int) DimensionHelper.pixelFromDp(getContext(), 64));
            }
        });

        // Updates keep arriving until onDestroy stops them.
        SmartLocation.with(getContext()).location().start(new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                // On the first usable fix the camera zooms to level 16 on it, the fix becomes the
                // origin with its country code, marker and address text, and drivers are loaded
                // around it.
                if (initialLocation == null) {
                    try {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), 16));
                        originLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        countryCodeFromOriginAddress = MapHelper.getCountryCode(getContext(), originLatLng);

                        fromMarker = MapHelper.addMarker(googleMap, 1, originLatLng, fromMarker, toMarker);
                        MapHelper.setAddressText(activity, originLatLng, txtMainOrigin, gif);

                        // Assigned only after every earlier step succeeded; if one throws, for
                        // example because googleMap is still null before the map is ready, the
                        // empty catch leaves this null and the next fix tries again.
                        initialLocation = location;

                        UpdateDriverLocaitons(new LatLng(location.getLatitude(), location.getLongitude()));
                    } catch (Exception e) {
                    }
                } else {
                    if (gif != null)
                        LoadingGifHelper.LoadingKapa(gif);
                }
            }
        });

        // To pick a location
        btnEditOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the edit button and the origin text start the same pick; its result returns
                // through onActivityResult, which calls LoadingKapa on the same gif.
                LoadingGifHelper.LoadingAc(gif);
                activity.pickOrigin();
            }
        });

        txtMainOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingGifHelper.LoadingAc(gif);
                activity.pickOrigin();
            }
        });

        btnEditTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingGifHelper.LoadingAc(gif);
                activity.pickTarget();
            }
        });


        txtMainTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingGifHelper.LoadingAc(gif);
                activity.pickTarget();
            }
        });

        // To go to offers fragment
        btnViewOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateHelper.buttonEffect2(btnViewOffers);

                // Three cases: both points set with a priced route sends the request; both set
                // without a price yet does nothing; otherwise the missing point is asked for,
                // origin first.
                if (targetLatLng != null && originLatLng != null) {
                    if (route != null && routeCalculated) {
                        LoadingGifHelper.LoadingAc(gif);
                        // The request carries the trimmed address texts as shown, the origin's
                        // country code, the route metrics, the estimated price and the route
                        // polyline.
                        WebApiHelper.request(TokenHelper.getToken(getContext()), originLatLng, targetLatLng,
                                txtMainOrigin.getText().toString().trim(), txtMainTarget.getText().toString().trim(), countryCodeFromOriginAddress,
                                distanceValue, priceValue, durationValue, PolyUtil.encode(route.getPoints()), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                        // On success the target side is reset (route, target
                                        // point, marker, text, calculation panel) while the origin
                                        // is kept, the camera returns to the origin, and
                                        // OffersFragment replaces fragmentMain under the back
                                        // stack name "requests", so Back returns to this screen.
                                        MapHelper.ClearRoute();

                                        targetLatLng = null;
                                        toMarker.setVisible(false);

                                        txtMainTarget.setText(R.string.gideceginiz_yeri_girin);
                                        llCalculations.setVisibility(View.GONE);
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(originLatLng));

                                        OffersFragment offersFragment = new OffersFragment();
                                        LoadingGifHelper.LoadingKapa(gif);
                                        getFragmentManager().beginTransaction().replace(R.id.fragmentMain, offersFragment).addToBackStack("requests").commit();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                                        Toast.makeText(activity, R.string.bir_hata_olustu, Toast.LENGTH_SHORT).show();
                                        LoadingGifHelper.LoadingKapa(gif);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        Toast.makeText(activity, R.string.bir_hata_olustu, Toast.LENGTH_SHORT).show();
                                        LoadingGifHelper.LoadingKapa(gif);
                                    }
                                });
                    }
                } else {
                    if (originLatLng == null)
                        activity.pickOrigin();
                    else
                        activity.pickTarget();
                }
            }
        });

        return v;
    }

    /**
     * Runs only while attached and while a token is stored, and fetches active drivers around
     * latLng; markers are reused, created or removed to match the response, and the nearest
     * driver's ETA to the origin is computed.
     */
    public void UpdateDriverLocaitons(LatLng latLng) {
        if (getContext() != null && TokenHelper.getToken(getContext()) != null)
            WebApiHelper.getActiveDrivers(latLng.latitude, latLng.longitude, TokenHelper.getToken(getContext()), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Code "0" is success, "3501" is ignored silently, and any other code goes
                        // to ErrorHelper, which parses it as an integer.
                        if (response.getString("code").equals("0")) {
                            // Every room from the previous list is left before the new list's
                            // rooms are joined, so the socket follows only the drivers now listed;
                            // a driver in both lists is left and then joined again.
                            for (VehicleMarkerModel item : VehicleMarkerModels) {
                                socket.emit("leave", "vehicle_location_" + item.token);
                            }

                            JSONArray taxiArray = response.getJSONArray("drivers");
                            if (taxiArray.length() == 0) {
                                txtNearestTaxiEta.setText("-");
                            }
                            taxiLocations.clear();
                            VehicleMarkerModel nearestVehicleMarkerModel = null;
                            for (int i = 0; i < taxiArray.length(); i++) {
                                JSONObject mTaxi = taxiArray.getJSONObject(i);

                                // Markers are reused by position: with 3 markers and 5 drivers,
                                // indices 0 to 2 are moved and rotated in place, and two new taxi
                                // markers are appended for indices 3 and 4.
                                if (i < VehicleMarkerModels.size()) {
                                    VehicleMarkerModel item = VehicleMarkerModels.get(i);

                                    item.id = mTaxi.getInt("Id");
                                    item.token = mTaxi.getString("Token");
                                    item.distance = mTaxi.getDouble("Distance");
                                    item.marker.setPosition(new LatLng(mTaxi.getDouble("LastLatitude"), mTaxi.getDouble("LastLongitude")));

                                    MarkerAnimation.rotateMarker(item.marker, (float) mTaxi.getDouble("Bearing"), googleMap);
                                } else {
                                    VehicleMarkerModel mVehicleMarkerModel = new VehicleMarkerModel();

                                    mVehicleMarkerModel.id = mTaxi.getInt("Id");
                                    mVehicleMarkerModel.token = mTaxi.getString("Token");
                                    mVehicleMarkerModel.distance = mTaxi.getDouble("Distance");

                                    mVehicleMarkerModel.marker = MapHelper.addMarkerWithoutAnimateCamera(googleMap,
                                            new LatLng(mTaxi.getDouble("LastLatitude"), mTaxi.getDouble("LastLongitude")), R.drawable.marker_taxi_map);
                                    MarkerAnimation.rotateMarker(mVehicleMarkerModel.marker, (float) mTaxi.getDouble("Bearing"), googleMap);
                                    VehicleMarkerModels.add(mVehicleMarkerModel);
                                }

                                // Whichever branch ran, index i now exists in the list.
                                VehicleMarkerModel meVehicleMarkerModel = VehicleMarkerModels.get(i);

                                // The >= lets a later driver win ties: server distances 1.2, 0.8,
                                // 0.8 select the third driver.
                                if (nearestVehicleMarkerModel == null)
                                    nearestVehicleMarkerModel = meVehicleMarkerModel;
                                else if (nearestVehicleMarkerModel.distance >= meVehicleMarkerModel.distance)
                                    nearestVehicleMarkerModel = meVehicleMarkerModel;

                                if (!mTaxi.getString("Token").equals(null)) {
                                    socket.emit("join", "vehicle_location_" + mTaxi.getString("Token"));

                                }
                            }

                            if (nearestVehicleMarkerModel != null) {
                                // Only the duration of the route from the nearest driver's marker
                                // to the origin is used.
                                MapHelper.calculateRoute(nearestVehicleMarkerModel.marker.getPosition(), originLatLng, new MapHelper.RouteCallBack() {
                                    @Override
                                    public void onRoutingSuccess(Route route) {
                                        updateCalculationJustNearestTaxiEta(route);
                                    }
                                });
                            } else {
                                txtNearestTaxiEta.setText("-");
                            }

                            // Drop markers of vehicles no longer in the list, from the end so no index is skipped
                            if (taxiArray.length() < VehicleMarkerModels.size()) {
                                // With 2 drivers and 5 markers, this removes indices 4, 3 and 2 in
                                // that order.
                                for (int i = VehicleMarkerModels.size() - 1; i >= taxiArray.length(); i--) {
                                    VehicleMarkerModel meVehicleMarkerModel = VehicleMarkerModels.get(i);

                                    meVehicleMarkerModel.marker.remove();
                                    VehicleMarkerModels.remove(i);
                                }
                            }
                        } else if (!response.getString("code").equals("3501")) {
                            ErrorHelper.getErrorString(activity, Integer.valueOf(response.getString("code")), null, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // All three failure handlers only defer to the superclass, so on a failed call the
                // markers and ETA stay as they were.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        txtMainOrigin.setText(R.string.konum_girin);
        txtMainTarget.setText(R.string.gideceginiz_yeri_girin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picks are handled; the LoadingKapa call at the end runs for every
        // result, cancelled or not.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 2 delivers a new origin and 3 a new target; each redraws the route and
            // refreshes drivers around the picked point.
            if (requestCode == 2) {
                Place place = PlacePicker.getPlace(getContext(), data);

                originLatLng = place.getLatLng();
                countryCodeFromOriginAddress = MapHelper.getCountryCode(getContext(), originLatLng);

                fromMarker = MapHelper.addMarker(googleMap, 1, originLatLng, fromMarker, toMarker);
                MapHelper.setAddressText(getContext(), originLatLng, txtMainOrigin, gif);

                // Cleared before redrawing so the offers button waits for a price on the new
                // route.
                routeCalculated = false;


                MapHelper.drawRoute(1, getContext(), googleMap, originLatLng, targetLatLng, new MapHelper.RouteCallBack() {
                    @Override
                    public void onRoutingSuccess(Route route) {
                        updateCalculations(route);

                    }
                });
                UpdateDriverLocaitons(originLatLng);
            } else if (requestCode == 3) {
                Place place = PlacePicker.getPlace(getContext(), data);

                targetLatLng = place.getLatLng();
                toMarker = MapHelper.addMarker(googleMap, 2, targetLatLng, fromMarker, toMarker);
                toMarker.setVisible(true);

                MapHelper.setAddressText(getContext(), targetLatLng, txtMainTarget, gif);

                routeCalculated = false;

                MapHelper.drawRoute(1, getContext(), googleMap, originLatLng, targetLatLng, new MapHelper.RouteCallBack() {
                    @Override
                    public void onRoutingSuccess(Route route) {
                        updateCalculations(route);
                    }
                });
                UpdateDriverLocaitons(targetLatLng);
            }
        }

        LoadingGifHelper.LoadingKapa(gif);
    }

    /**
     * Stores the route, shows distance and ETA at once with cost "-", then asks the server for a
     * price; e.g. 125 s gives ceil(2.08) = 3 minutes, and 4250 m is shown as 4.25.
     */
    void updateCalculations(final Route route) {
        this.route = route;

        distanceValue = route.getDistanceValue();
        durationValue = route.getDurationValue();

        double distance = distanceValue;
        int eta = (int) Math.ceil(durationValue / 60d);
        String token = TokenHelper.getToken(getContext());

        llCalculations.setVisibility(View.VISIBLE);
        txtETA.setText(getString(R.string.txt_eta, eta));
        txtDistance.setText(getString(R.string.txt_distance, distance / 1000d));
        txtCost.setText("-");

        WebApiHelper.estimatedPrice(token, distanceValue, durationValue, countryCodeFromOriginAddress, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // An answer for a route that a newer one has replaced is dropped.
                    if (response.getInt("code") == 0 && route == MainFragment.this.route) {

                        priceValue = response.getDouble("estimatedPrice");
                        txtCost.setText(getString(R.string.txt_cost, response.getString("currency"), priceValue));
                        routeCalculated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    /**
     * Shows the rounded-up minutes as a bare number; 61 s gives 2.
     */
    void updateCalculationJustNearestTaxiEta(Route route) {
        int eta = (int) Math.ceil(route.getDurationValue() / 60d);


        txtNearestTaxiEta.setText(String.valueOf(eta));
    }

    /**
     * Creates and connects the socket: on connect it joins a room named by the user's token, and
     * "location_update" events move the matching driver marker. If the URI fails to parse, the
     * exception is printed and socket stays null.
     */
    public void StartSocket() {
        try {
            socket = IO.socket("https://socket.ridehail.example:8090");
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    socket.emit("join", TokenHelper.getToken(getContext()));
                }
            });

            socket.on("location_update", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // Socket events arrive off the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The payload goes through String.valueOf before parsing, so it is
                                // expected to render as JSON with latitude, longitude, bearing and
                                // token; only the first marker with that token is moved, and
                                // unknown tokens change nothing.
                                JSONObject data = new JSONObject(String.valueOf(args[0]));
                                double lat = data.getDouble("latitude");
                                double lng = data.getDouble("longitude");
                                double bearing = data.getDouble("bearing");
                                String token = data.getString("token");

                                for (int i = 0; i < VehicleMarkerModels.size(); i++) {
                                    if (VehicleMarkerModels.get(i).token.equals(token)) {
                                        VehicleMarkerModels.get(i).marker.setPosition(new LatLng(lat, lng));
                                        MarkerAnimation.rotateMarker(VehicleMarkerModels.get(i).marker, (float) bearing, googleMap);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }
            });
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The socket and location updates live for the whole fragment, so they are shut down here
        // in onDestroy, not when the view is destroyed; off() drops all listeners after the
        // disconnect.
        socket.disconnect();
        socket.off();
        SmartLocation.with(getContext()).location().stop();
    }


}
