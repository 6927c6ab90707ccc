/*
 * Runs the rider's trip flow end to end through Robolectric. Each test builds its trips on the
 * server through the app and control APIs, opens MainActivity, and then polls the main looper
 * until the screens show what the server holds. A Trip is moved along by pushing status steps, and
 * the tests read MainActivity's static fragment fields, which open() clears before each new
 * activity. failNext injects broken answers so the tests can check that loaders hide and the error
 * alerts appear. After each test, cleanUp tears down the screens it opened and then pushes the
 * closing steps to every trip it started.
 */
package com.torleren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.directions.route.Route;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.torleren.android.fragments.FragmentTrip;
import com.torleren.android.fragments.IptalEtDialog;
import com.torleren.android.fragments.MyHistoryDetailFragment;
import com.torleren.android.fragments.RateTripFragment;
import com.torleren.android.helpers.DateConvertHelper;
import com.torleren.android.helpers.UserHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J15-J19: the trip screen, cancelling it, rating and reviewing it, and the trip history. */
public class TripTest extends RiderTestBase {
    /**
     * The pick-up point and destination of every trip created here; the tests compare the map
     * markers and route ends against these exact values.
     */
    static final LatLng FROM = new LatLng(52.3702, 4.8952), TO = new LatLng(52.36, 4.91);

    /** A rider's request that got an offer from the nearest free driver, paid in cash. */
    static class Trip {
        /**
         * token is the rider's session; requestToken identifies the request on both APIs and is
         * what the status and cancel calls take.
         */
        String token, requestToken;
        /**
         * id is the request's Id, used for history lookups and as the support screen's gy_id;
         * responseId and driverId come from the driver's offer.
         */
        int id, responseId, driverId;
        /**
         * Reads the request as the control API holds it, so assertions on Status and IsRated see
         * the server's state, not the app's.
         */
        JSONObject request() { return control("GET", "request", "requestToken", requestToken).optJSONObject("request"); }
        /**
         * The same trip as the rider's trips/detail route returns it, with the fields that rating
         * and favouriting change.
         */
        JSONObject history() { return api("trips/detail", "token", token, "tripId", "" + id).optJSONObject("trip"); }
        /**
         * Sends each step in the order given, one control call per step, so a call with "5", "2",
         * "6" moves the trip through arrival and the ride and then ends it.
         */
        void status(String... steps) { for (String s : steps) control("POST", "status", "requestToken", requestToken, "status", s); }
    }

    /** Trips this test started; whatever is still under way afterwards is finished, freeing the driver. */
    final List<Trip> started = new ArrayList<>();
    /** Screens this test opened; destroyed afterwards, so their sockets close and leave later tests alone. */
    final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    /**
     * Runs after every test, including failed ones, so the next test starts with its screens
     * closed and the drivers of its trips freed.
     */
    @After
    public void cleanUp() {
        // Screens go first, so their sockets are closed before the status pushes below are sent.
        for (ActivityController<MainActivity> c : opened) c.pause().stop().destroy();
        // Every started trip gets the three steps whatever its state, including trips that were
        // already finished or cancelled during the test.
        for (Trip t : started) t.status("5", "2", "6");
    }

    /**
     * Each call signs in a fresh rider, so a trip never shares history or ratings with another
     * test.
     */
    Trip trip() { return trip(signIn(newEmail())); }

    /**
     * Builds a trip in four server calls: the rider's request, a driver's offer for it at a price
     * of 12.5, payment of that offer, and a check that payment returned code "0".
     */
    Trip trip(String token) {
        Trip t = new Trip();
        t.token = token;
        // The trip is recorded before any server call, so cleanUp still reaches it if a later step
        // throws.
        started.add(t);
        // Coordinates go as decimal strings from FROM and TO; EstimatedDistance 2350 is what the
        // history detail later shows as 2.35 km.
        JSONObject r = api("request/create", "token", t.token, "FromLat", "" + FROM.latitude, "FromLng", "" + FROM.longitude,
                "ToLat", "" + TO.latitude, "ToLng", "" + TO.longitude, "FromAddress", "Dam 1", "ToAddress", "Weesperplein 2",
                "CountryCode", "NL", "EstimatedDistance", "2350", "EstimatedTime", "610");
        t.requestToken = r.optString("RequestToken");
        t.id = r.optInt("Id");
        // The control API picks the driver and answers with the responseId the payment needs and
        // the driverId the move calls need.
        JSONObject o = control("POST", "offer", "requestToken", t.requestToken, "price", "12.5");
        t.responseId = o.optInt("responseId");
        t.driverId = o.optInt("driverId");
        JSONObject paid = api("payment/pay", "token", token, "responseId", "" + t.responseId, "paymentId", "3");
        // The whole response is the assertion message, so a failing payment shows what the server
        // said.
        assertEquals(paid.toString(), "0", paid.optString("code"));
        return t;
    }

    /**
     * The three steps leave the trip ended and waiting for its rating, so opening the app lands on
     * the rating screen.
     */
    Trip finishedTrip() {
        Trip t = trip();
        t.status("5", "2", "6");
        return t;
    }

    /**
     * The static fragment fields outlive an activity; clearing them makes the waits below see only
     * fragments of this new activity, not stale ones of an earlier test.
     */
    MainActivity open() {
        MainActivity.tripFragment = null;
        MainActivity.rateTripFragment = null;
        MainActivity.reviewTripFragment = null;
        // setup() runs the activity through create, start and resume; the controller is kept for
        // cleanUp.
        opened.add(Robolectric.buildActivity(MainActivity.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Like waitUntil, but the main looper's clock also runs on, so marker animations end. */
    static void waitFor(String what, Callable<Boolean> condition) {
        // Each poll moves the looper's clock 300 ms on top of waitUntil's real 25 ms sleep, so
        // delayed posts such as animation frames run.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.call();
        });
    }

    /**
     * Throws ClassCastException when the id is not a TextView, and NullPointerException when the
     * root has no such view.
     */
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Formats the app's string resource with the given arguments, so expected texts follow the
     * test's locale.
     */
    static String s(int id, Object... args) { return app().getString(id, args); }

    /**
     * Presses a button of the latest dialog, which must be a support AlertDialog, then runs the
     * looper so the work the click posts happens before the next assertion.
     */
    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Matches on the icon's resource id; the first match is returned, and null when no marker
     * carries that icon.
     */
    static Marker marker(GoogleMap map, int icon) {
        for (Marker m : map.getMarkers()) if (m.getIcon().getResourceId() == icon) return m;
        return null;
    }

    static int depth(MainActivity a) { return a.getSupportFragmentManager().getBackStackEntryCount(); }

    /**
     * The name of the topmost back stack entry, or null when the back stack is empty.
     */
    static String top(MainActivity a) { return depth(a) == 0 ? null : a.getSupportFragmentManager().getBackStackEntryAt(depth(a) - 1).getName(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    MainActivity openTrip(Trip t) {
        MainActivity a = open();
        // The driver's name is read from the server first; seeing it on screen proves the trip
        // screen has loaded this trip's active request.
        String name = api("request/active", "token", t.token).optJSONObject("activeResponse").optString("NameSurname");
        waitUntil("trip screen", () -> MainActivity.tripFragment != null && MainActivity.tripFragment.getView() != null
                && name.equals(text(MainActivity.tripFragment.getView(), R.id.txt_trip_isim)));
        return a;
    }

    @Test
    public void tripScreenFollowsTheDriverUntilRating() {
        String token = signIn(newEmail());
        // gif7 is the main screen's loader; once it is gone, the failure injected next is sure to
        // hit the added trip screen and not the start-up calls.
        MainActivity first = open(); // a trip screen whose call gets no answer: its loader goes all the same
        waitUntil("map", () -> first.findViewById(R.id.gif7).getVisibility() == View.GONE);
        failNext("request/active", "drop");
        FragmentTrip lost = new FragmentTrip();
        // commitNow makes lost's view exist at once, so the wait below can read its loader.
        first.getSupportFragmentManager().beginTransaction().add(R.id.fragmentMain, lost).commitNow();
        waitUntil("loader hidden", () -> lost.getView().findViewById(R.id.gif).getVisibility() == View.GONE);

        // The trip is created on the same rider only after the lost screen, so that screen's
        // dropped call concerns a rider with no trip yet.
        Trip t = trip(token);
        JSONObject active = api("request/active", "token", t.token), offer = active.optJSONObject("activeResponse");
        JSONObject req = active.optJSONObject("request"), taxi = active.optJSONObject("vehicleInfo");
        // The taxi's starting position, used as the route's first point and to put the driver back
        // at the end.
        LatLng taxiAt = new LatLng(taxi.optDouble("Lat"), taxi.optDouble("Lng"));
        MainActivity a = openTrip(t);
        View v = MainActivity.tripFragment.getView();
        assertEquals("trip", top(a));
        assertEquals(offer.optString("PlateNumber"), text(v, R.id.txt_trip_plaka));
        assertEquals(offer.optString("Alias"), text(v, R.id.txt_trip_marka));
        assertEquals("(" + offer.optInt("RatingCount") + " " + s(R.string.oylama) + ")", text(v, R.id.txt_trip_oylama_sayisi));
        assertEquals(s(R.string.txt_cost, req.optString("Currency"), req.optDouble("TotalPrice")), text(v, R.id.txt_trip_fiyat));
        assertEquals("2" + s(R.string.km), text(v, R.id.txt_trip_kalan_km));
        // The ETA is in whole minutes rounded up, the same rule traced at the later ETA check.
        assertEquals("11", text(v, R.id.txt_trip_kalan_sure));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_cagri_iptal).getVisibility());

        // the map: taxi, pick-up point and the route between them
        GoogleMap[] maps = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.tripMapFragment)).getMapAsync(m -> maps[0] = m);
        idle();
        GoogleMap map = maps[0];
        Marker taxiMarker = marker(map, R.drawable.marker_taxi_map), pickup = marker(map, R.drawable.marker_origin);
        assertEquals(taxiAt, taxiMarker.getPosition());
        assertEquals(FROM, pickup.getPosition());
        // The first polyline must run from the taxi to the pick-up point, in that order.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(taxiAt, route.get(0));
        assertEquals(FROM, route.get(route.size() - 1));

        // tabs: photos, vehicle details, comments of the driver
        JSONObject detail = api("driver/detail", "token", t.token, "responseId", "" + t.responseId);
        // An adapter on the comments list signals that the driver/detail answer has been bound.
        waitUntil("driver detail", () -> ((ListView) v.findViewById(R.id.list_comments_trip)).getAdapter() != null);
        TabHost tabs = v.findViewById(R.id.tabHost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(1);
        assertEquals(offer.optString("PlateNumber"), text(v, R.id.VehicleInformations_PlateNumber));
        // WiFi is shown as a check mark when the server's vehicle has it and as "x" otherwise.
        assertEquals(detail.optJSONObject("vehicle").optBoolean("WiFi") ? "✓" : "x", text(v, R.id.VehicleInformations_WiFi));
        tabs.setCurrentTab(2);
        assertEquals(detail.optJSONArray("reviews").length(), ((ListView) v.findViewById(R.id.list_comments_trip)).getAdapter().getCount());
        assertEquals(detail.optJSONArray("vehicleGallery").length(), ((android.widget.GridView) v.findViewById(R.id.grid_vehicle_photos_trip)).getAdapter().getCount());

        // favourite and SMS to the driver
        v.findViewById(R.id.img_trip_favori).performClick();
        // The toast shows at once on click; the server side is checked separately below, since the
        // call is asynchronous.
        assertEquals(s(R.string.favorilerime_eklendi), ShadowToast.getTextOfLatestToast());
        // Polled on the server until IsFavorited turns true.
        waitUntil("favourite saved", () -> api("request/active", "token", t.token).optJSONObject("activeResponse").optBoolean("IsFavorited"));
        v.findViewById(R.id.btn_iletisime_gec).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + offer.optString("DriverPhoneNumber"), sms.getDataString());
        assertEquals(s(R.string.merhaba), sms.getStringExtra("sms_body"));

        // the driver moves (location_update): the taxi marker follows, the ETA to the pick-up is recomputed
        LatLng near = new LatLng(52.3712, 4.8945);
        // Holds the last move answer so the marker's rotation can be checked against the bearing
        // the server computed.
        JSONObject[] moved = new JSONObject[1];
        // The move is sent again on each poll and the clock moved 1100 ms more, so a push that
        // came before the screen listened, or an animation still running, cannot stall the test;
        // it ends when the marker stands exactly at near.
        waitFor("taxi marker moved", () -> {
            moved[0] = control("POST", "move", "driverId", "" + t.driverId, "lat", "" + near.latitude, "lng", "" + near.longitude);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return near.equals(taxiMarker.getPosition());
        });
        // Within half a degree of the server's bearing.
        assertEquals(moved[0].optDouble("bearing"), taxiMarker.getRotation(), 0.5);
        // The expected distance and ETA are computed from a Route between the taxi's new position
        // and the pick-up point.
        Route toPickup = new Route(near, FROM);
        assertEquals(toPickup.getDistanceValue() / 1000 + s(R.string.km), text(v, R.id.txt_trip_kalan_km));
        // Seconds are turned into minutes rounded up; a duration of 610 s gives 610 / 60.0 =
        // 10.17, shown as 11.
        assertEquals("" + (int) Math.ceil(toPickup.getDurationValue() / 60.0), text(v, R.id.txt_trip_kalan_sure));

        // status 5 (trip_update): the taxi has arrived at the pick-up point; no route, no ETA, no cancelling any more
        t.status("5");
        waitFor("status 5", () -> s(R.string.taksiniz_geldi).equals(text(v, R.id.txt_trip_kaldi)));
        assertEquals(View.GONE, v.findViewById(R.id.rlMainEta).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btn_cagri_iptal).getVisibility());
        assertTrue(map.getPolylines().isEmpty());
        // With the route gone, the camera centres on the taxi's last position.
        assertEquals(near, map.getCameraPosition().target);

        // status 2: under way to the destination, with the route and ETA to it
        t.status("2");
        // The same marker object that showed the pick-up point is moved to TO and given the target
        // icon, which is why pickup is checked here.
        waitFor("status 2", () -> s(R.string.kaldi).equals(text(v, R.id.txt_trip_kaldi)) && TO.equals(pickup.getPosition()));
        assertEquals(R.drawable.marker_target, pickup.getIcon().getResourceId());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rlMainEta).getVisibility());
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // The only route now ends at the destination.
        assertEquals(TO, lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1));
        assertEquals(new Route(near, TO).getDistanceValue() / 1000 + s(R.string.km), text(v, R.id.txt_trip_kalan_km));

        // status 6: the rating screen replaces the trip
        t.status("6");
        waitFor("rating screen", () -> MainActivity.rateTripFragment != null && MainActivity.rateTripFragment.isVisible());
        assertEquals("rateTripFragmentTag", top(a));
        // Depth 1 means the rating entry replaced the trip entry instead of being stacked on it.
        assertEquals(1, depth(a));
        // Puts the driver back where the test found it, so later trips start from the same taxi
        // position.
        control("POST", "move", "driverId", "" + t.driverId, "lat", "" + taxiAt.latitude, "lng", "" + taxiAt.longitude);
    }

    /**
     * Clicks the trip screen's cancel button and runs the looper so the dialog fragment is added,
     * then waits until all four reasons are loaded.
     */
    static ListView openCancelDialog(MainActivity a) {
        MainActivity.tripFragment.getView().findViewById(R.id.btn_cagri_iptal).performClick();
        idle();
        // The dialog is found by its tag; the same tag is checked to be gone after a successful
        // cancel.
        IptalEtDialog d = (IptalEtDialog) a.getSupportFragmentManager().findFragmentByTag("IptalEtDialog");
        ListView list = d.getView().findViewById(R.id.list_iptal_sebepleri);
        waitUntil("cancel reasons", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        return list;
    }

    @Test
    public void cancelTripWithReason() {
        Trip t = trip();
        MainActivity a = openTrip(t);
        ListView list = openCancelDialog(a);
        ListAdapter reasons = list.getAdapter();
        assertEquals(s(R.string.cancel_reason_driver_late), text(reasons.getView(0, null, list), R.id.txt_iptal_sebebi));
        // Picks the second reason; position and id are both 1.
        list.performItemClick(reasons.getView(1, null, list), 1, 1);
        waitUntil("trip cancelled", () -> depth(a) == 0);
        assertEquals(s(R.string.iptal_edildi), ShadowToast.getTextOfLatestToast());
        // Status 4 is what the server stores for this cancelled request.
        assertEquals(4, t.request().optInt("Status"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("IptalEtDialog"));
        assertTrue(MainActivity.mainFragment.isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionbarMenu).getVisibility());
    }

    @Test
    public void cancelOnceTheTaxiArrivedOrTheRideStartedIsRefused() {
        Trip t = trip();
        MainActivity a = openTrip(t);
        ListView list = openCancelDialog(a);
        // The dialog stays open through both rounds, so the same list is clicked again once the
        // trip is at each status.
        for (String status : new String[]{"5", "2"}) {
            t.status(status);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // Each refused cancel must raise the error_701 alert, which is closed before the
            // status is checked.
            waitUntil("error alert", () -> s(R.string.error_701).equals(alertMessage()));
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            // Compared as a string because the loop steps are strings.
            assertEquals(status, t.request().optString("Status"));
        }
        // After both refusals the trip screen is still on top.
        assertEquals("trip", top(a));
    }

    static View openRating(MainActivity a, Trip t) {
        // The name the rating screen must show is read from the server's copy of the finished
        // request.
        String name = api("request/by-token", "token", t.token, "requestToken", t.requestToken)
                .optJSONObject("request").optString("DriverNameSurname");
        waitUntil("rating screen", () -> MainActivity.rateTripFragment != null && MainActivity.rateTripFragment.getView() != null
                && name.equals(text(MainActivity.rateTripFragment.getView(), R.id.txt_rate_isim)));
        return MainActivity.rateTripFragment.getView();
    }

    @Test
    public void rateTrip() {
        Trip t = finishedTrip();
        MainActivity a = open();
        View v = openRating(a, t);
        JSONObject r = api("request/by-token", "token", t.token, "requestToken", t.requestToken).optJSONObject("request");
        assertEquals("rateTripFragmentTag", top(a));
        assertEquals(r.optString("PlateNumber"), text(v, R.id.txt_rate_plaka));
        assertEquals(s(R.string.txt_cost, r.optString("Currency"), r.optDouble("TotalPrice")), text(v, R.id.txt_rate_fiyat));
        ((SimpleRatingBar) v.findViewById(R.id.tripRateRatingDriver)).setRating(4);
        failNext("trip/rate", "text"); // a failed call: the loader goes, the screen stays
        v.findViewById(R.id.btn_tamam).performClick();
        View loader = v.findViewById(R.id.gif);
        waitUntil("loader hidden", () -> loader.getVisibility() == View.GONE);
        // failNext affects only one call, so this second press goes through.
        v.findViewById(R.id.btn_tamam).performClick();
        waitUntil("rating saved", () -> depth(a) == 0);
        assertEquals(s(R.string.gorusunuz_alinmistir), ShadowToast.getTextOfLatestToast());
        assertTrue(t.request().optBoolean("IsRated"));
        assertEquals(4, t.history().optInt("Point"));

        // the details of a trip the server does not know: the error shows and the loader goes
        failed(rating(a, "no-such-trip").findViewById(R.id.gif), R.string.error_404);
        failNext("request/by-token", "text"); // a failed call: the loader goes
        View failing = rating(a, t.requestToken).findViewById(R.id.gif);
        waitUntil("loader hidden", () -> failing.getVisibility() == View.GONE);
    }

    /** A rating screen for the trip, put on the activity; its view. */
    static View rating(MainActivity a, String requestToken) {
        RateTripFragment f = new RateTripFragment();
        Bundle args = new Bundle();
        args.putString("RequestToken", requestToken);
        f.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().add(R.id.fragmentMain, f).commitNow();
        return f.getView();
    }

    /** Waits for the alert of a failed call, closes it, and checks that the loader went. */
    static void failed(View loader, int message) {
        waitUntil("error shown", () -> s(message).equals(alertMessage()));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void skipRatingNeedsConfirmAndSupportIsAtHand() {
        Trip t = finishedTrip();
        MainActivity a = open();
        View v = openRating(a, t);
        // back with confirm, answered no: nothing sent
        a.findViewById(R.id.actionbarBackConfirm).performClick();
        assertEquals(s(R.string.oylama_yapmadan), alertMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(t.request().optBoolean("IsRated"));
        // support for this trip, and back
        v.findViewById(R.id.btn_yardim_rate).performClick();
        idle();
        assertEquals("supportFragmentTag", top(a));
        assertTrue(MainActivity.supportFragment.isVisible());
        // The support screen gets the trip's Id as gy_id and 2 as kaynak.
        assertEquals(t.id, MainActivity.supportFragment.getArguments().getInt("gy_id"));
        assertEquals(2, MainActivity.supportFragment.getArguments().getInt("kaynak"));
        a.findViewById(R.id.actionbarBack).performClick();
        // The rating view is read again after coming back, and openRating waits until it shows
        // this trip's driver.
        v = openRating(a, t);
        // no stars: OK asks, yes sends -1 without the thank-you toast
        ShadowToast.reset();
        v.findViewById(R.id.btn_tamam).performClick();
        assertEquals(s(R.string.oylama_yapmadan), alertMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("closed unrated", () -> depth(a) == 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(t.request().optBoolean("IsRated"));
        // The skipped rating marks the trip as rated while its history reports Point 0.
        assertEquals(0, t.history().optInt("Point"));
    }

    @Test
    public void reviewTripRefusesZeroStarsThenSaves() {
        Trip t = finishedTrip();
        MainActivity a = open();
        openRating(a, t).findViewById(R.id.btn_yorum_yap).performClick();
        idle();
        assertEquals("reviewTripFragmentTag", top(a));
        View v = MainActivity.reviewTripFragment.getView();
        SimpleRatingBar stars = v.findViewById(R.id.tripRateRatingDriver);
        assertEquals(0, stars.getRating(), 0);
        // With zero stars the action only raises the en_az_1_oy alert; nothing reaches the server.
        a.findViewById(R.id.actionbarAction).performClick();
        assertEquals(s(R.string.en_az_1_oy), alertMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(t.request().optBoolean("IsRated"));

        stars.setRating(4);
        ((EditText) v.findViewById(R.id.txt_yorum)).setText("Smooth ride, thanks");
        Switch showName = v.findViewById(R.id.switch_adim_gorunsun);
        boolean shown = showName.isChecked();
        // The switch starts from the rider's stored preference.
        assertEquals(UserHelper.getCommentShow(a), shown);
        // Flips the switch before sending; the review's expected name follows from the state
        // before the flip.
        showName.performClick();
        a.findViewById(R.id.actionbarAction).performClick();
        waitUntil("review saved", () -> depth(a) == 0);
        assertEquals(s(R.string.gorusunuz_alinmistir), ShadowToast.getTextOfLatestToast());
        assertEquals(4, t.history().optInt("Point"));
        // Reads the driver's first listed review, the only one this fresh trip can have left.
        JSONObject review = api("driver/detail", "token", t.token, "responseId", "" + t.responseId).optJSONArray("reviews").optJSONObject(0);
        assertEquals("Smooth ride, thanks", review.optString("Review"));
        // A switch that started on ends off after the click, giving "Anonymous"; one that started
        // off ends on, giving the full name "Ada Rider" shortened to "Ada R.".
        assertEquals(shown ? "Anonymous" : "Ada R.", review.optString("ClientNameSurname"));
        assertEquals(4, review.optInt("Point"));
    }

    @Test
    public void historyListAndDetail() throws Exception {
        String token = signIn(newEmail());
        MainActivity a = open();
        waitUntil("map", () -> a.findViewById(R.id.gif7).getVisibility() == View.GONE);
        // The history call is dropped, so the first visit must show error_general; the second
        // visit gets a real answer with no trips and shows the empty view.
        failNext("trips", "drop"); // calls that get no answer: each shows the error
        a.findViewById(R.id.llMenuHistory).performClick();
        idle();
        failed(MainActivity.myHistoryFragment.getView().findViewById(R.id.gif), R.string.error_general);
        a.findViewById(R.id.actionbarBack).performClick();
        a.findViewById(R.id.llMenuHistory).performClick();
        waitUntil("empty history", () -> a.findViewById(R.id.gy_bos_liste).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.actionbarBack).performClick();

        Trip done = trip(token);
        done.status("5", "2", "6");
        Trip cancelled = trip(token);
        // Cancelled through the API with reason 2, so the history holds one finished and one
        // cancelled trip.
        api("request/cancel-trip", "token", token, "requestToken", cancelled.requestToken, "reasonId", "2");
        a.findViewById(R.id.llMenuHistory).performClick();
        idle();
        assertEquals("myHistory", top(a));
        ListView list = MainActivity.myHistoryFragment.getView().findViewById(R.id.gy_list);
        // Exactly two rows, one for each trip this rider made.
        waitUntil("history rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        JSONObject h = done.history();
        View row = list.getAdapter().getView(1, null, list);
        // Row 0 carries the cancelled mark and row 1 does not, so row 1 is the finished trip whose
        // history h is read above.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.txt_gy_iptal).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_gy_iptal).getVisibility());
        // Price then currency, separated by a space; a TotalPrice of 12.5 starts the text with
        // "12.5 ".
        assertEquals(h.optDouble("TotalPrice") + " " + h.optString("Currency"), text(row, R.id.txt_gy_fiyat));
        assertEquals(h.optString("Alias"), text(row, R.id.txt_gy_taksi_marka));
        // The expected date comes from DateConvertHelper.main applied to the server's RequestTime.
        assertEquals(DateConvertHelper.main(null, h.optLong("RequestTime")), text(row, R.id.txt_gy_tarih));

        // detail of the finished trip
        failNext("trips/detail", "drop");
        row.performClick();
        idle();
        failed(a.findViewById(R.id.gif15), R.string.error_general);
        a.findViewById(R.id.actionbarBack).performClick();
        row.performClick();
        // Waits until a plate field exists and shows the trip's plate, which means the detail has
        // been bound.
        waitUntil("detail", () -> a.findViewById(R.id.txt_gyd_plaka) != null && h.optString("PlateNumber").equals(text(a.findViewById(android.R.id.content), R.id.txt_gyd_plaka)));
        View v = a.findViewById(android.R.id.content);
        assertEquals("myHistoryDetail", top(a));
        assertEquals(h.optString("DriverNameSurname"), text(v, R.id.txt_gyd_sofor_adi));
        assertEquals(h.optDouble("TotalPrice") + " " + h.optString("Currency"), text(v, R.id.txt_gyd_tutar));
        // Cash payment shows the nakit string where a card number would go.
        assertEquals(s(R.string.nakit), text(v, R.id.txt_gy_detay_kartNo));
        assertEquals(DateConvertHelper.main(null, h.optLong("RequestTime")), text(v, R.id.txt_gy_tarih_detay));
        assertEquals("Dam 1", text(v, R.id.txt_gy_baslangic));
        assertEquals("Weesperplein 2", text(v, R.id.txt_gy_bitis));
        // EstimatedDistance 2350 from trip() divided by 1000 gives 2.35.
        assertEquals("2.35 km", text(v, R.id.txt_mesafe));
        assertEquals(h.optInt("TotalTripTime") + " min", text(v, R.id.txt_sure));

        v.findViewById(R.id.btn_favori).performClick();
        // The button's text changes at once; the wait below checks that the server stored it.
        assertEquals(s(R.string.sofor_favori_cikar), text(v, R.id.btn_favori));
        waitUntil("favourite saved", () -> done.history().optBoolean("IsFavorited"));
        v.findViewById(R.id.btn_tekrar_mail).performClick();
        // A successful resend shows the sent alert, which is closed before the resend is tried
        // again with its call dropped.
        waitUntil("mail sent alert", () -> s(R.string.yolculuk_detayi_gonderildi).equals(alertMessage()));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        failNext("trips/resend-mail", "drop");
        v.findViewById(R.id.btn_tekrar_mail).performClick();
        failed(a.findViewById(R.id.gif15), R.string.error_general);

        // detail of the cancelled trip: marked, no mail to resend
        a.findViewById(R.id.actionbarBack).performClick();
        idle();
        // The list is looked up again, since coming back shows the history fragment's view anew.
        ListView list2 = MainActivity.myHistoryFragment.getView().findViewById(R.id.gy_list);
        waitUntil("history again", () -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        list2.getAdapter().getView(0, null, list2).performClick();
        waitUntil("cancelled detail", () -> a.findViewById(R.id.txt_gy_iptal_detay) != null
                && a.findViewById(R.id.txt_gy_iptal_detay).getVisibility() == View.VISIBLE);
        // A cancelled trip marks its detail and hides the resend mail button.
        assertEquals(View.GONE, a.findViewById(R.id.btn_tekrar_mail).getVisibility());

        // a trip the server does not know (an error code): the error shows and the loader goes
        MyHistoryDetailFragment unknown = new MyHistoryDetailFragment();
        Bundle args = new Bundle();
        // gy_id 0 is a trip the server does not know, so loading it must end in the error_404
        // alert with gif15 hidden.
        args.putInt("gy_id", 0);
        unknown.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMain, unknown).commitNow();
        failed(a.findViewById(R.id.gif15), R.string.error_404);
    }
}
