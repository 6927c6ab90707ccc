/*
 * Drives MainActivity end to end under Robolectric against a running test server. Each test signs
 * a rider in and shapes server state through api and control, using failNext to spoil the next
 * call to an endpoint in a named way. It then builds the activity and polls with waitUntil until
 * the screen or the server shows the expected result. The static helpers cover the common moves:
 * reading the fragment in R.id.fragmentMain, answering place pickers and alerts, switching
 * location providers, and listing offer rows. The only state shared across tests is the token
 * field, read by @After, and the static MainActivity.tripFragment, cleared by @Before.
 */
package com.torleren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.directions.route.Route;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torleren.android.fragments.FragmentTrip;
import com.torleren.android.fragments.MainFragment;
import com.torleren.android.fragments.OdemeFragment;
import com.torleren.android.fragments.OfferDetailFragment;
import com.torleren.android.fragments.OffersFragment;
import com.torleren.android.fragments.RateTripFragment;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Start-up routing, side menu, asking for a ride, offers, offer detail, payment, Back. */
public class RideRequestTest extends RiderTestBase {
    /**
     * ORIGIN has both a higher latitude and a higher longitude than TARGET, so it lies north-east
     * of it; the route-picture check in askForARideFromOwnLocationToPickedPlaces depends on that.
     */
    static final LatLng ORIGIN = new LatLng(52.3702, 4.8952), TARGET = new LatLng(52.3600, 4.8852);
    /**
     * A single key-down Back event, reused by every test that presses Back through onKeyDown.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    String token; // the test's rider: @After ends its request or trip, so the drivers are free again

    /**
     * tripFragment is static, so it outlives an activity and stays set between tests in the same
     * JVM unless it is cleared here.
     */
    @Before
    public void freshStatics() {
        MainActivity.tripFragment = null; // a new app process starts without the last test's screens
    }

    /**
     * Cancelling and then setting status 6 covers both a request still waiting for offers and one
     * that has already become a trip; status 6 is the one that sends the app to the rating screen.
     */
    @After
    public void endRequest() {
        // startRoutesToLoginUntilSignedInAndActivated never assigns token, so there is nothing to
        // end for it.
        if (token == null) return;
        api("request/cancel", "token", token);
        control("POST", "status", "token", token, "status", "6");
    }

    /**
     * Only the first intent is used; with none, null is passed and Robolectric supplies its own
     * launch intent. setup() takes the activity through create, start and resume.
     */
    static MainActivity main(Intent... intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.length > 0 ? intent[0] : null).setup().get();
    }

    /**
     * Can be null before the activity has added its first screen.
     */
    static Fragment shown(MainActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.fragmentMain); }

    /**
     * Matches with isInstance, so subclasses of the screen also pass; the simple class name labels
     * the wait.
     */
    static void waitShown(MainActivity a, Class<?> screen) { waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown(a))); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /**
     * Runs the tasks already posted to the main looper, such as click results and dialog actions,
     * before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A request from ORIGIN to TARGET made through the API; its RequestToken. */
    static String request(String token) {
        // The coordinates travel as strings; optString yields an empty string instead of throwing
        // when the reply has no RequestToken.
        return api("request/create", "token", token, "FromLat", "" + ORIGIN.latitude, "FromLng", "" + ORIGIN.longitude,
                "ToLat", "" + TARGET.latitude, "ToLng", "" + TARGET.longitude).optString("RequestToken");
    }

    /**
     * driverId answers the request of the rider with that email at the given price; the result is
     * the offer's responseId, or 0 through optInt if the reply lacks it.
     */
    static int offer(String email, int driverId, String price) {
        return control("POST", "offer", "email", email, "driverId", "" + driverId, "price", price).optInt("responseId");
    }

    /**
     * The tests read Status from this row: 0 while the request is open, 4 after the rider cancels
     * it, 1 once a cash payment is accepted.
     */
    static JSONObject requestOf(String key, String value) throws Exception {
        return control("GET", "request", key, value).getJSONObject("request");
    }

    /** Like waitUntil, repeating the action each second (a socket may join its room after the first event). */
    static void waitRetrying(String what, Callable<Boolean> condition, Runnable action) {
        // A one-element array lets the lambda update the deadline. Starting at 0 makes the first
        // failed check run the action at once. For example, the action runs at t=0 and next is set
        // to 1000 ms later; polls before then only check, and the first poll after it repeats the
        // action.
        long[] next = {0};
        waitUntil(what, () -> {
            if (condition.call()) return true;
            if (System.currentTimeMillis() > next[0]) { action.run(); next[0] = System.currentTimeMillis() + 1000; }
            return false;
        });
    }

    /** The driver names of the offer rows, top to bottom. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter is re-read on each pass because the list has none until the first answer
        // arrives. Calling getView with a null convertView inflates a fresh row for each index.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.txt_teklif_isim));
        return names;
    }

    /** Waits until the activity starts LoginActivity (other started intents, like permission requests, are skipped). */
    static void waitForLogin(Activity a) {
        // Each poll drains the queue of started intents, so a later check cannot see them again.
        // Implicit intents have no component and are passed over.
        waitUntil("login screen", () -> {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName())) return true;
            return false;
        });
    }

    /** Taps the given button of the alert on screen and lets its action run. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's listener may post the dismissal or the follow-up work, so idle runs it
        // before the caller asserts.
        idle();
    }

    static GoogleMap map(Fragment f) {
        // The map arrives through a callback, so the array carries it out and the wait blocks
        // until the callback has run.
        GoogleMap[] m = {null};
        ((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap map) { m[0] = map; }
        });
        waitUntil("map", () -> m[0] != null);
        return m[0];
    }

    /** Answers the place picker the activity started, through the picker stand-in's own screen. */
    static void pick(MainActivity a, int requestCode, LatLng p) {
        // The tests pass request code 2 when the origin field is tapped and 3 when "view offers"
        // asks for a missing destination.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        // The picker is built from the very intent the activity sent, so it sees the same extras.
        Activity picker = Robolectric.buildActivity(PlacePickerActivity.class, r.intent).setup().get();
        ((EditText) picker.findViewById(PlacePickerActivity.ID_LATITUDE)).setText("" + p.latitude);
        ((EditText) picker.findViewById(PlacePickerActivity.ID_LONGITUDE)).setText("" + p.longitude);
        picker.findViewById(PlacePickerActivity.ID_OK).performClick();
        // Hands the picker's result code and data back to the main activity as the answer to its
        // original request.
        shadowOf(a).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static LocationManager location(boolean on) {
        // Permissions are granted before the providers are toggled so the activity may register
        // for updates; the manager is returned for simulateLocation and for the listener check.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are set together, so "off" leaves no provider the app could fall back to.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    /**
     * Three start-up paths: no stored token, a token of a new account that is not yet activated,
     * and a token the server rejects even though the account is marked activated.
     */
    @Test
    public void startRoutesToLoginUntilSignedInAndActivated() {
        // A fresh app has no token, so the very first started activity is the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main()).getNextStartedActivity().getComponent().getClassName());

        TokenHelper.setToken(app(), api("user/register", "firstName", "Ada", "lastName", "Rider", "email", newEmail(),
                "phoneCode", "+31", "phoneNumber", "612345678", "password", "secret12").optString("token"));
        // A freshly registered account is not activated, so login is started with go=activation
        // and its ViewFlipper shows child index 3.
        Intent next = shadowOf(main()).getNextStartedActivity();
        assertEquals("activation", next.getStringExtra("go"));
        assertEquals(3, Robolectric.buildActivity(LoginActivity.class, next).setup().get().vfLogin.getDisplayedChild());

        // a stored token the server rejects (902) also goes to login
        TokenHelper.setToken(app(), "unknown-token");
        UserHelper.setActivated(app(), true);
        waitForLogin(main());
    }

    /**
     * Each main() call is a new activity that asks request/active and opens the screen for the
     * state the server reports: the map, offers, the trip, or rating.
     */
    @Test
    public void startOpensTheScreenOfTheActiveRequest() {
        String email = newEmail();
        token = signIn(email);
        failNext("request/active", "drop"); // no answer: the loader goes
        MainActivity lost = main();
        // gif7 is the start-up loader; waiting for it to leave shows that a dropped answer does
        // not leave it on screen.
        waitUntil("loader hidden", () -> lost.findViewById(R.id.gif7).getVisibility() != View.VISIBLE);

        String requestToken = request(token);
        // the answer comes once the screen has stopped; the screen keeps its wake lock only while shown
        failNext("request/active", "slow");
        // The activity is paused and stopped before the slow answer arrives; the wake lock is
        // already released at that point.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The offers screen is still committed while the activity is stopped, which shows up as
        // one back-stack entry.
        waitUntil("offers added", () -> c.get().getSupportFragmentManager().getBackStackEntryCount() == 1);
        // Starting and resuming again takes the wake lock back and shows the offers already added.
        MainActivity offers = c.start().resume().get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitShown(offers, OffersFragment.class);

        // Paying driver 4's offer through the API with paymentId 3 turns the request into a trip
        // before the next start.
        api("payment/pay", "token", token, "responseId", "" + offer(email, 4, "12.5"), "paymentId", "3");
        MainActivity trip = main();
        waitShown(trip, FragmentTrip.class);
        // the payment-accepted link opens the trip screen by itself; the active trip's answer adds it again
        MainActivity link = main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rideapp.example/payment/mollie/payment-accepted?id=7")));
        // Two entries: one added for the link and one added by the active trip's answer.
        waitUntil("two trip screens", () -> link.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertTrue(shown(link) instanceof FragmentTrip);

        // Status 6 ends the trip; the next start shows rating and passes the request's token as an
        // argument.
        control("POST", "status", "requestToken", requestToken, "status", "6");
        MainActivity rating = main();
        waitShown(rating, RateTripFragment.class);
        assertEquals(requestToken, shown(rating).getArguments().getString("RequestToken"));

        // Once rated, the rider has nothing active, so start-up hides the loader and stays on the
        // map.
        api("trip/rate", "token", token, "requestToken", requestToken, "rating", "-1");
        MainActivity map = main();
        waitUntil("loader hidden", () -> map.findViewById(R.id.gif7).getVisibility() != View.VISIBLE);
        // Compared by exact class, so a subclass of MainFragment would not pass here.
        assertEquals(MainFragment.class, shown(map).getClass());
    }

    @Test
    public void sideMenuShowsTheRiderAndLogsOut() {
        token = signIn(newEmail());
        // The photo URL is served by the test server. Once a drawable is set, checking that it was
        // not created from the placeholder resource shows that the download replaced it.
        UserHelper.setProfileImage(app(), SERVER + "storage/seed/avatar.png");
        MainActivity a = main();
        assertEquals("Ada Rider", text(a, R.id.masterFullName));
        ImageView photo = a.findViewById(R.id.masterProfileImage);
        waitUntil("photo", () -> photo.getDrawable() != null);
        assertFalse(shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.empty_personel2);

        click(a, R.id.actionbarMenu);
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // The drawer opens by scrolling. Fifty steps of 20 ms advance the main looper by one
        // second, and computeScroll after each step moves the drawer, so it ends fully open on the
        // END side.
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll(); }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // Logging out clears the stored token and name, finishes the activity, and starts login.
        click(a, R.id.llMenuLogout);
        assertNull(TokenHelper.getToken(a));
        assertEquals("", UserHelper.getFullName(a));
        assertTrue(a.isFinishing());
        waitForLogin(a);
    }

    @Test
    public void askForARideFromOwnLocationToPickedPlaces() throws Exception {
        String email = newEmail();
        token = signIn(email);
        LocationManager lm = location(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The map fragment belongs to the child fragment manager of the shown MainFragment, not to
        // the activity's.
        GoogleMap map = map(shown(a).getChildFragmentManager().findFragmentById(R.id.mainMapFragment));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.90);
        here.setTime(System.currentTimeMillis());
        // The simulated fix reaches the registered listeners, and the origin field shows it with
        // five decimals.
        shadowOf(lm).simulateLocation(here);
        waitUntil("own location", () -> text(a, R.id.txtMainOrigin).equals("52.37000, 4.90000"));

        // nearby taxis on the map, the nearest one's ETA
        JSONArray near = api("drivers/nearby", "token", token, "lat", "52.37", "lng", "4.90").getJSONArray("drivers");
        JSONObject first = near.getJSONObject(0);
        LatLng firstAt = new LatLng(first.getDouble("LastLatitude"), first.getDouble("LastLongitude"));
        // The expected ETA repeats the app's sum: the route's duration value divided by 60 and
        // rounded up, so 61 gives 2 and 120 gives 2.
        String eta = "" + (int) Math.ceil(new Route(firstAt, new LatLng(52.37, 4.90)).getDurationValue() / 60d);
        waitUntil("nearest ETA", () -> text(a, R.id.txtNearestTaxiEta).equals(eta));
        List<Marker> taxis = new ArrayList<>();
        // Taxis are told apart from other markers by their marker_taxi_map icon; there should be
        // one for each nearby driver.
        for (Marker m : map.getMarkers()) if (m.getIcon().getResourceId() == R.drawable.marker_taxi_map) taxis.add(m);
        assertEquals(near.length(), taxis.size());

        // a taxi moves: its marker follows (socket location_update); then it goes back
        String id = first.optString("Id");
        // The == comparison works because both sides compute firstAt.latitude + 0.001 the same
        // way. The finally block returns the driver to its seeded spot and bearing even if the
        // wait fails, so later tests find it where they expect.
        try {
            waitRetrying("taxi moved", () -> taxis.get(0).getPosition().latitude == firstAt.latitude + 0.001,
                    () -> control("POST", "move", "driverId", id, "lat", "" + (firstAt.latitude + 0.001), "lng", "" + firstAt.longitude));
        } finally {
            control("POST", "move", "driverId", id, "lat", "" + firstAt.latitude, "lng", "" + firstAt.longitude, "bearing", first.optString("Bearing"));
        }

        // origin through its field; the destination through "view offers" while it is missing
        click(a, R.id.txtMainOrigin);
        // Request code 2 belongs to the origin field.
        pick(a, 2, ORIGIN);
        assertEquals("52.37020, 4.89520", text(a, R.id.txtMainOrigin));
        click(a, R.id.btnViewOffers);
        // The destination is still missing, so "view offers" opens the picker with code 3 instead
        // of sending a request.
        pick(a, 3, TARGET);
        Route route = new Route(ORIGIN, TARGET);
        // The expected price comes from the same estimate endpoint fed with the route's own
        // values, so no tariff is written into the test.
        JSONObject price = api("price/estimate", "token", token, "distance", "" + route.getDistanceValue(), "duration", "" + route.getDurationValue());
        String cost = a.getString(R.string.txt_cost, price.getString("currency"), price.getDouble("estimatedPrice"));
        waitUntil("estimated price", () -> text(a, R.id.txtCost).equals(cost));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCalculations).getVisibility());
        // The ETA is in minutes rounded up, and the distance is the route's distance value divided
        // by 1000.
        assertEquals(a.getString(R.string.txt_eta, (int) Math.ceil(route.getDurationValue() / 60d)), text(a, R.id.txtETA));
        assertEquals(a.getString(R.string.txt_distance, route.getDistanceValue() / 1000d), text(a, R.id.txtDistance));
        // The polyline drawn on the map carries exactly the route's points.
        assertEquals(route.getPoints(), map.getPolylines().get(0).getPoints());
        settle(500); // the taxis near the destination have answered too

        failNext("request/create", "drop"); // no answer: said, and the loader goes
        click(a, R.id.btnViewOffers);
        waitUntil("error toast", () -> a.getString(R.string.bir_hata_olustu).equals(ShadowToast.getTextOfLatestToast()));
        // gif is the fragment's own loader, separate from the activity's gif7.
        assertEquals(View.GONE, shown(a).getView().findViewById(R.id.gif).getVisibility());
        // Without a failure queued, the second tap creates the request and opens the offers
        // screen.
        click(a, R.id.btnViewOffers);
        waitShown(a, OffersFragment.class);
        JSONObject r = requestOf("email", email);
        // Both points are compared as one string, so a failure shows origin and destination
        // together.
        assertEquals(ORIGIN + " " + TARGET, new LatLng(r.getDouble("FromLat"), r.getDouble("FromLng")) + " " + new LatLng(r.getDouble("ToLat"), r.getDouble("ToLng")));
        assertEquals(route.getDistanceValue(), r.getInt("EstimatedDistance"));
        assertEquals(price.getDouble("estimatedPrice"), r.getDouble("EstimatedPrice"), 1e-9);
        // the route sent runs origin -> destination: its picture starts (green) north-east of its end (red)
        BufferedImage img = ImageIO.read(new URL(SERVER + "storage/routes/" + r.getString("RequestToken") + ".png"));
        int[] green = centre(img, 0x1ea046), red = centre(img, 0xd22828);
        // Image y grows downwards, so a start north-east of the end has a larger x and a smaller y
        // than the end.
        assertTrue(green[0] > red[0] && green[1] < red[1]);

        c.pause().stop().destroy(); // the map screen's location updates end with it
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    /** The mean x, y of the pixels of that colour. */
    static int[] centre(BufferedImage img, int rgb) {
        // The sums are long so that many matching pixels cannot overflow them.
        long x = 0, y = 0, n = 0;
        for (int i = 0; i < img.getWidth(); i++)
            for (int j = 0; j < img.getHeight(); j++)
                if ((img.getRGB(i, j) & 0xffffff) == rgb) { x += i; y += j; n++; }
        // At least one pixel must match; this also keeps the division below from dividing by zero.
        assertTrue(n > 0);
        // Integer division truncates the means; for example, x sums of 7 over 2 pixels give 3.
        return new int[]{(int) (x / n), (int) (y / n)};
    }

    @Test
    public void locationOffWarnsAndAPlaceWithoutTaxisStaysSilent() throws Exception {
        token = signIn(newEmail());
        location(false);
        MainActivity a = main();
        // With both providers off, the app alerts with gps_not_found_message, and its positive
        // button opens the system location settings.
        waitUntil("warning", () -> a.getString(R.string.gps_not_found_message).equals(alertMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Resetting here means the null check below only sees toasts raised after the pick.
        ShadowToast.reset();
        click(a, R.id.btnEditOrigin);
        pick(a, 2, new LatLng(41.0082, 28.9784)); // no taxi within reach (3501): no message
        // Gives the nearby-taxi answer time to arrive, so the absence of any message is a real
        // result.
        settle(1500);
        assertEquals("41.00820, 28.97840", text(a, R.id.txtMainOrigin));
        // With no taxi in reach, the ETA field shows "-".
        assertEquals("-", text(a, R.id.txtNearestTaxiEta));
        assertNull(ShadowToast.getLatestToast());
        assertNull(alertMessage());
    }

    @Test
    public void offersAreListedSortedAndCancelled() throws Exception {
        String email = newEmail();
        token = signIn(email);
        String requestToken = request(token);
        api("favorites/add", "token", token, "driverId", "4");
        MainActivity a = main();
        waitShown(a, OffersFragment.class);
        ListView list = a.findViewById(R.id.list_teklifler);
        String d2 = "Sanne Bakker", d3 = "Ahmet Demir", d4 = "Lotte Visser";
        // drivers answer while the screen is open: the socket's "refresh" brings them in, cheapest first
        offer(email, 3, "11");
        offer(email, 4, "16.5");
        waitRetrying("offers listed", () -> rows(list).size() == 3, () -> offer(email, 2, "14"));
        assertEquals(Arrays.asList(d3, d2, d4), rows(list));
        // Prices are shown with the euro sign and two decimals.
        assertEquals("€ 11.00", text(list.getAdapter().getView(0, null, list), R.id.txt_teklif_fiyat));

        failNext("request/active", "text"); // a failed call: the loader goes
        // This first tap meets the failed active-request call; the second tap below does the real
        // sort.
        click(a, R.id.btn_teklif_sirala_mesafe);
        View loader = shown(a).getView().findViewById(R.id.gif);
        waitUntil("loader hidden", () -> loader.getVisibility() == View.GONE);
        click(a, R.id.btn_teklif_sirala_mesafe);
        // Sorting by distance gives d2, d4, d3, and sorting by rating gives d2, d3, d4.
        waitUntil("by distance", () -> rows(list).equals(Arrays.asList(d2, d4, d3)));
        click(a, R.id.btn_teklif_sirala_oy);
        waitUntil("by rating", () -> rows(list).equals(Arrays.asList(d2, d3, d4)));
        click(a, R.id.btn_teklif_sirala_favori);
        // Driver 4 was added to favourites before the screen opened, so it comes first; d3 and d2
        // follow in price order.
        waitUntil("favourite first", () -> rows(list).equals(Arrays.asList(d4, d3, d2)));
        // Row 0 shows driver 4 with the favourite star. Passing it as convertView for row 1
        // (driver 3) checks that the adapter hides the star again on a reused view.
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list); // d4's row shows d3
        assertEquals(View.GONE, reused.findViewById(R.id.img_teklif_favori_sofor).getVisibility());

        // cancel asks first; "no" keeps the request
        click(a, R.id.actionbarBackConfirm);
        // Cancelling asks bu_sayfadan_cikmaniz first.
        assertEquals(a.getString(R.string.bu_sayfadan_cikmaniz), alertMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, requestOf("requestToken", requestToken).getInt("Status"));
        click(a, R.id.actionbarBackConfirm);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitShown(a, MainFragment.class);
        // After "yes", the app returns to the map and the server marks the request 4.
        assertEquals(4, requestOf("requestToken", requestToken).getInt("Status"));
    }

    /** A rider with a request that the driver (14.00) and driver 3 (no price yet) answered, on the offer screen. */
    MainActivity offersOf(String email, int driverId) {
        token = signIn(email);
        request(token);
        // A price of "0" is how driver 3's unpriced answer is made, and it becomes the dimmed row.
        offer(email, driverId, "14");
        offer(email, 3, "0");
        MainActivity a = main();
        // Both rows must be listed before the screen is handed back.
        waitUntil("offers", () -> shown(a) instanceof OffersFragment && rows(a.findViewById(R.id.list_teklifler)).size() == 2);
        return a;
    }

    /** Taps the priced offer (the second row: price 0 sorts first, and is bound after it) and waits for the detail. */
    static void openDetail(MainActivity a) {
        ListView list = a.findViewById(R.id.list_teklifler);
        View priced = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, null, list);
        priced.performClick();
        idle();
        // The plate field holds "-" until the driver detail has loaded, so a real value shows the
        // detail arrived.
        waitUntil("offer detail", () -> shown(a) instanceof OfferDetailFragment
                && !text(shown(a).getView(), R.id.VehicleInformations_PlateNumber).equals("-"));
    }

    @Test
    public void offerDetailShowsTheDriverAndSavesTheFavourite() throws Exception {
        String email = newEmail();
        MainActivity a = offersOf(email, 1);
        ListView list = a.findViewById(R.id.list_teklifler);
        View unpriced = list.getAdapter().getView(0, null, list);
        // An unpriced offer is dimmed to 0.3 alpha.
        assertEquals(0.3f, unpriced.getAlpha(), 1e-6);
        unpriced.performClick(); // no price yet: opens nothing
        idle();
        assertTrue(shown(a) instanceof OffersFragment);

        openDetail(a);
        View v = shown(a).getView();
        // The detail is fetched through the API with the first response's Id, so the gallery,
        // review and position checks compare against the same data the app was given.
        JSONObject detail = api("driver/detail", "token", token, "responseId",
                "" + control("GET", "request", "email", email).getJSONArray("responses").getJSONObject(0).getInt("Id"));
        assertEquals("Jan de Vries", text(v, R.id.txt_teklif_isim));
        assertEquals("€ 14.00", text(v, R.id.txt_teklif_fiyat));
        // Plate, model year, the WiFi mark and the leather-seat mark are joined in one string so a
        // mismatch shows them all.
        assertEquals("GZ-123-X 2017 \u2713 x", text(v, R.id.VehicleInformations_PlateNumber) + " " + text(v, R.id.VehicleInformations_ModelYear)
                + " " + text(v, R.id.VehicleInformations_WiFi) + " " + text(v, R.id.VehicleInformations_LeatherSeat));
        assertEquals(detail.getJSONArray("vehicleGallery").length(), ((GridView) v.findViewById(R.id.grid_vehicle_photos)).getAdapter().getCount());
        assertEquals(detail.getJSONArray("reviews").length(), ((ListView) v.findViewById(R.id.list_comments)).getAdapter().getCount());
        // The offer detail's map sits in the activity's fragment manager, and its first marker is
        // the taxi at the vehicle's position.
        Marker taxi = map(a.getSupportFragmentManager().findFragmentById(R.id.offerdetailMapFragment)).getMarkers().get(0);
        assertEquals(detail.getJSONObject("response").getDouble("VehicleLat"), taxi.getPosition().latitude, 1e-9);

        // Reads the favourite flag back from the server, so the waits below check that it was
        // saved, not only shown.
        Callable<Boolean> favourite = () -> api("request/active", "token", token).getJSONArray("responses").getJSONObject(0).getBoolean("IsFavorited");
        v.findViewById(R.id.img_offer_detail_favori_sofor).performClick();
        // The toast appears at once on tap, so it is asserted without waiting; the server change
        // is polled for afterwards.
        assertEquals(a.getString(R.string.favorilerime_eklendi), ShadowToast.getTextOfLatestToast());
        waitUntil("favourite saved", favourite);
        v.findViewById(R.id.img_offer_detail_favori_sofor).performClick();
        assertEquals(a.getString(R.string.favorilerden_cikarildi), ShadowToast.getTextOfLatestToast());
        waitUntil("favourite removed", () -> !favourite.call());
    }

    /** Opens the payment dialog from the offer detail; its view once the option shows. */
    static View paymentDialog(MainActivity a, int option) {
        // The dialog is found by its "OdemeSekliDialog" tag. The options load from
        // payment/methods, so the wait lasts until the requested option container is visible.
        shown(a).getView().findViewById(R.id.showDialog).performClick();
        idle();
        View d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OdemeSekliDialog")).getView();
        waitUntil("payment options", () -> d.findViewById(option).getVisibility() == View.VISIBLE);
        return d;
    }

    /** The refusal a payment call ends in; the alert is waited for and closed. */
    static void refused(MainActivity a, int message) {
        // The refusal is matched by its message and closed with the positive button, so the next
        // step starts with no alert open.
        waitUntil("refusal", () -> a.getString(message).equals(alertMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cardAndPayPalAreRefusedCashStartsTheTripAndBackThereAsksFirst() throws Exception {
        String email = newEmail();
        MainActivity a = offersOf(email, 1);
        // A card is saved through the API so the card list in the payment dialog has exactly one
        // row.
        api("cards/add", "token", token, "cardNumber", "4111111111111111", "expireMonth", "12", "expireYear", "2030", "cvc", "123");
        openDetail(a);
        // the payment methods do not come: the error shows and the loader goes
        failNext("payment/methods", "drop");
        shown(a).getView().findViewById(R.id.showDialog).performClick();
        idle();
        // The dialog is taken before the alert is closed so its loader can be checked; dismissing
        // it lets the next paymentDialog open a fresh one.
        DialogFragment failed = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OdemeSekliDialog");
        refused(a, R.string.error_general);
        assertEquals(View.GONE, failed.getView().findViewById(R.id.gif).getVisibility());
        failed.dismiss();
        // card and PayPal: no payment provider stands behind them, so the request stays open
        ListView cards = paymentDialog(a, R.id.paypal_container).findViewById(R.id.list_odeme2);
        waitUntil("saved card", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        // performItemClick on position 0 fires the list's item listener, as a tap on the saved
        // card would.
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        refused(a, R.string.error_602);
        paymentDialog(a, R.id.paypal_container).findViewById(R.id.paypal_container).performClick();
        refused(a, R.string.error_602);
        // After both refusals the request is still open, with status 0.
        assertEquals(0, requestOf("email", email).getInt("Status"));
        assertTrue(shown(a) instanceof OfferDetailFragment);

        failNext("payment/pay", "drop"); // no answer: the dialog closes
        paymentDialog(a, R.id.cash_container).findViewById(R.id.cash_container).performClick();
        // With the answer dropped, the dialog closes and the request stays open.
        waitUntil("dialog closed", () -> a.getSupportFragmentManager().findFragmentByTag("OdemeSekliDialog") == null);
        assertEquals(0, requestOf("email", email).getInt("Status"));
        // the rider closes the dialog before the answer comes: the trip opens all the same
        failNext("payment/pay", "slow");
        // The payment answer is slow, and the dialog is closed with Back before it arrives.
        paymentDialog(a, R.id.cash_container).findViewById(R.id.cash_container).performClick();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OdemeSekliDialog")).getDialog().onBackPressed();
        waitShown(a, FragmentTrip.class);
        JSONObject r = requestOf("email", email);
        assertEquals("1 3", r.getInt("Status") + " " + r.getInt("Source")); // accepted, paid in cash

        // Back on the trip asks before leaving; "no" stays
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(a.getString(R.string.emin_misiniz), alertMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertTrue(shown(a) instanceof FragmentTrip);
    }

    @Test
    public void iDealStaysUnpaidAndAddPaymentMethodOpensCards() throws Exception {
        String email = newEmail();
        MainActivity a = offersOf(email, 2);
        openDetail(a);
        View d = paymentDialog(a, R.id.ideal_container);
        // The iDEAL option shows its fee label next to it.
        assertEquals("(+0.29€)", text(d, R.id.txt_ideal_komisyon));
        failNext("payment/ideal", "text"); // a failed call: the loader goes, the dialog stays
        d.findViewById(R.id.ideal_container).performClick();
        // The first tap meets the failed call and only hides the loader. The second tap loads the
        // payment page into the dialog's WebView.
        waitUntil("loader hidden", () -> d.findViewById(R.id.gif).getVisibility() == View.GONE);
        d.findViewById(R.id.ideal_container).performClick();
        WebView web = d.findViewById(R.id.webView);
        waitUntil("payment page", () -> web.getVisibility() == View.VISIBLE);
        // Waiting a while shows that opening the page neither leaves the offer detail nor changes
        // the request's status.
        settle(500);
        assertTrue(shown(a) instanceof OfferDetailFragment);
        assertEquals(0, requestOf("email", email).getInt("Status"));

        // Adding a payment method closes the dialog and opens the cards screen, OdemeFragment.
        d.findViewById(R.id.btn_odeme_yontemi_ekle).performClick();
        idle();
        assertTrue(shown(a) instanceof OdemeFragment);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("OdemeSekliDialog"));
    }

    @Test
    public void backOnTheMapAsksBeforeLeavingElsewhereItPops() {
        token = signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuHistory);
        idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        // The pop raises no leaving question; alertMessage may be null or an older alert, and
        // either passes.
        assertFalse(a.getString(R.string.emin_misiniz).equals(alertMessage()));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(a.getString(R.string.emin_misiniz), alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
