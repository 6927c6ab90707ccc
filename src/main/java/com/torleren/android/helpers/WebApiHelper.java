/*
 * Wraps each rider API endpoint as a static method that turns its arguments into alternating
 * key/value pairs and passes them to call. call builds the form parameters and sends a GET or POST
 * through one shared asynchronous client. Answers reach the caller's JsonHttpResponseHandler.
 * getUserProfile is the only method that supplies its own handler: it reads the profile fields
 * from the answer and passes them to a UserProfileCallback. Apart from the shared client, the
 * class keeps no state between calls.
 */
package com.torleren.android.helpers;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Every call the app makes to the rider API server. Each answer is a JSON object whose "code" is
 * a string: "0" on success, otherwise an error code for ErrorHelper. The user's token goes as the
 * "token" parameter.
 */
public class WebApiHelper {

    /**
     * Each endpoint path is appended to this base, so login goes to BASE_URL followed by
     * user/login. The trailing slash is what separates the base from the path.
     */
    public static final String BASE_URL = "https://api.rideapp.example:8080/api/";

    /**
     * A single static client sends every request from this class and lives for the whole process.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * getUserProfile fills this from the answer. optString and optInt return "" and 0 for missing
     * keys, so after a 902 answer the texts may be empty, the counts zero and phoneCode "+0".
     */
    public interface UserProfileCallback {
        void onUserProfile(String email, String firstName, String lastName, String phoneNumber, String phoneCode,
                           String profileImage, int totalTripCount, int totalTripDistance, boolean unauthorized);
    }

    /** Sends the key/value pairs as form parameters; pairs whose value is null are left out. */
    private static void call(boolean post, String path, JsonHttpResponseHandler handler, Object... keysAndValues) {
        // Built fresh for each request, so no parameter carries over from an earlier call.
        RequestParams params = new RequestParams();
        // Walks the varargs two at a time, key then value. The test i + 1 < length stops before an
        // odd last element, so a key with no value is skipped instead of read past the end.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Values become text through String.valueOf: a latitude of 52.3702 is sent as
            // "52.3702" and a Boolean as "true" or "false". A null value drops the whole pair, so
            // odeme called with cardId null sends no cardId key at all.
            if (keysAndValues[i + 1] != null)
                params.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        // For GET the library puts the parameters in the query string, for POST in a form-encoded
        // body; the same handler gets the answer either way.
        if (post)
            client.post(BASE_URL + path, params, handler);
        else
            client.get(BASE_URL + path, params, handler);
    }

    // Account

    public static void register(String locale, String countryCode, String facebookId, String facebookAccessToken, String firstName, String lastName,
                                String email, String phoneCode, String phoneNumber, String password, JsonHttpResponseHandler h) {
        // Any of these may be null and is then left out, so passing null for facebookId and
        // facebookAccessToken sends neither key.
        call(true, "user/register", h, "locale", locale, "countryCode", countryCode, "facebookId", facebookId, "facebookAccessToken", facebookAccessToken,
                "firstName", firstName, "lastName", lastName, "email", email, "phoneCode", phoneCode, "phoneNumber", phoneNumber, "password", password);
    }

    public static void activate(String token, String code, JsonHttpResponseHandler h) {
        call(true, "user/activate", h, "token", token, "code", code);
    }

    public static void activationSms(String token, JsonHttpResponseHandler h) {
        call(true, "user/activation-sms", h, "token", token);
    }

    public static void login(String email, String password, JsonHttpResponseHandler h) {
        // Sent as POST, so the email and password travel in the body rather than in the URL.
        call(true, "user/login", h, "email", email, "password", password);
    }

    public static void Loginfacebook(String facebookId, String facebookAccessToken, JsonHttpResponseHandler h) {
        call(true, "user/login-facebook", h, "facebookId", facebookId, "facebookAccessToken", facebookAccessToken);
    }

    public static void forgetPassword(String email, JsonHttpResponseHandler h) {
        call(true, "user/forgot-password", h, "email", email);
    }

    /** resetToken is the token of the tutus://reset link, not the user's token. */
    public static void resetPassword(String resetToken, String password, JsonHttpResponseHandler h) {
        call(true, "user/reset-password", h, "resetToken", resetToken, "password", password);
    }

    /** Calls back on code "0" with the profile, and on "902" with unauthorized true; other answers are dropped. */
    public static void getUserProfile(String token, final UserProfileCallback callback) {
        // A GET, so the token goes in the query string.
        call(false, "user/profile", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString gives "" when "code" is missing, so a malformed answer matches neither
                // branch and no callback is made.
                String code = response.optString("code");
                // The unauthorized flag is computed from the same code, so a 902 answer still
                // delivers whatever profile fields the response holds.
                if (code.equals("0") || code.equals("902"))
                    callback.onUserProfile(response.optString("email"), response.optString("firstName"), response.optString("lastName"), response.optString("phoneNumber"),
                            response.optString("phoneCode", "+0"), response.optString("profileImage"), response.optInt("totalTripCount"), response.optInt("totalTripDistance"),
                            code.equals("902"));
            }
        }, "token", token);
    }

    public static void updateUser(String token, String firstName, String lastName, String email, String phoneCode, String phoneNumber, JsonHttpResponseHandler h) {
        call(true, "user/update", h, "token", token, "firstName", firstName, "lastName", lastName, "email", email, "phoneCode", phoneCode, "phoneNumber", phoneNumber);
    }

    public static void updateUserProfileImage(String token, String profileImage, JsonHttpResponseHandler h) {
        call(true, "user/profile-image", h, "token", token, "profileImage", profileImage);
    }

    public static void updateUserPassword(String oldPassword, String newPassword, String newPassword2, String token, JsonHttpResponseHandler h) {
        // token is the last argument but is sent first; both new-password fields are sent exactly
        // as given.
        call(true, "user/password", h, "token", token, "oldPassword", oldPassword, "newPassword", newPassword, "newPassword2", newPassword2);
    }

    // Ride request, offers, payment, trip

    public static void getActiveDrivers(double lat, double lng, String token, JsonHttpResponseHandler h) {
        // The doubles are sent at full precision through String.valueOf.
        call(false, "drivers/nearby", h, "token", token, "lat", lat, "lng", lng);
    }

    /** distance in metres, duration in seconds. */
    public static void estimatedPrice(String token, int distance, int duration, String countryCode, JsonHttpResponseHandler h) {
        call(false, "price/estimate", h, "token", token, "distance", distance, "duration", duration, "countryCode", countryCode);
    }

    public static void request(String token, LatLng origin, LatLng target, String fromAddress, String toAddress, String countryCode,
                               int distance, double price, int duration, String encodedRoute, JsonHttpResponseHandler h) {
        // origin and target are dereferenced here, so a null point throws before any request is
        // made. These keys begin with capitals, unlike the other endpoints, and are sent exactly
        // as written.
        call(true, "request/create", h, "token", token, "FromLat", origin.latitude, "FromLng", origin.longitude, "ToLat", target.latitude,
                "ToLng", target.longitude, "FromAddress", fromAddress, "ToAddress", toAddress, "CountryCode", countryCode,
                "EstimatedDistance", distance, "EstimatedPrice", price, "EstimatedTime", duration, "Route", encodedRoute);
    }

    public static void activeRequest(String token, JsonHttpResponseHandler h) {
        call(false, "request/active", h, "token", token);
    }

    public static void cancelActiveRequest(String token, JsonHttpResponseHandler h) {
        call(true, "request/cancel", h, "token", token);
    }

    /** One of the rider's requests (trip) by its RequestToken. */
    public static void Request(String token, String requestToken, JsonHttpResponseHandler h) {
        // requestToken picks the trip; the rider's token goes alongside it.
        call(false, "request/by-token", h, "token", token, "requestToken", requestToken);
    }

    public static void getCancelReasons(String token, JsonHttpResponseHandler h) {
        call(false, "request/cancel-reasons", h, "token", token);
    }

    public static void cancelTrip(String token, String requestToken, int reasonId, JsonHttpResponseHandler h) {
        // reasonId is a primitive int, so it is always sent, even as "0", unlike the Integer
        // parameters that drop out when null.
        call(true, "request/cancel-trip", h, "token", token, "requestToken", requestToken, "reasonId", reasonId);
    }

    /** responseId is the offer's Id. */
    public static void driverDetail(String token, Integer responseId, JsonHttpResponseHandler h) {
        // A null responseId is left out of the query, leaving only the token.
        call(false, "driver/detail", h, "token", token, "responseId", responseId);
    }

    public static void getPaymentMethods(String token, Integer responseId, JsonHttpResponseHandler h) {
        call(false, "payment/methods", h, "token", token, "responseId", responseId);
    }

    /** paymentId 1 PayPal, 2 card (cardId), 3 cash. */
    public static void odeme(String token, Integer responseId, Integer paymentId, Integer cardId, JsonHttpResponseHandler h) {
        // cardId null, for the non-card methods, means no cardId key is sent.
        call(true, "payment/pay", h, "token", token, "responseId", responseId, "paymentId", paymentId, "cardId", cardId);
    }

    public static void iDealOdeme(String token, Integer responseId, JsonHttpResponseHandler h) {
        call(true, "payment/ideal", h, "token", token, "responseId", responseId);
    }

    /** rating 1-5, or -1 to close the trip without rating. */
    public static void rateDriver(String token, String requestToken, Boolean anonymous, String comment, Integer rating, JsonHttpResponseHandler h) {
        // With anonymous and comment null and rating -1, only the token, requestToken and rating
        // are sent; the test's finishedTrip makes that same request straight to the API.
        call(true, "trip/rate", h, "token", token, "requestToken", requestToken, "anonymous", anonymous, "comment", comment, "rating", rating);
    }

    public static void AddDriverToFavorites(Integer driverId, String token, JsonHttpResponseHandler h) {
        // A null driverId would send the token alone.
        call(true, "favorites/add", h, "token", token, "driverId", driverId);
    }

    public static void RemoveDriverFromFavorites(Integer driverId, String token, JsonHttpResponseHandler h) {
        call(true, "favorites/remove", h, "token", token, "driverId", driverId);
    }

    // History, support, help

    public static void getMyHistory(String token, JsonHttpResponseHandler h) {
        call(false, "trips", h, "token", token);
    }

    public static void getTripHistoryById(Integer tripId, String token, JsonHttpResponseHandler h) {
        // tripId is an Integer, sent as its decimal text.
        call(false, "trips/detail", h, "token", token, "tripId", tripId);
    }

    public static void sendMailAgain(Integer tripId, String token, JsonHttpResponseHandler h) {
        call(true, "trips/resend-mail", h, "token", token, "tripId", tripId);
    }

    /** topic 1 lost item, 2 trip, 3 driver, 4 vehicle; tripId 0 when about no trip. */
    public static void SupportCreate(Integer tripId, String comment, Integer topic, String token, JsonHttpResponseHandler h) {
        // A tripId of 0 is still sent, because only null drops a pair.
        call(true, "support/ticket", h, "token", token, "tripId", tripId, "comment", comment, "topic", topic);
    }

    /** Answers a JSON array of help entries {Title, Detail (HTML), Subject}. */
    public static void DestekAnasayfa2(Integer topic, String locale, JsonHttpResponseHandler h) {
        // Sends no token: the entries are selected by the topic and locale parameters alone.
        call(false, "help", h, "topic", topic, "locale", locale);
    }

    // Payment cards

    public static void getCards(String token, JsonHttpResponseHandler h) {
        call(false, "cards", h, "token", token);
    }

    public static void addCard(String token, String cardNumber, String expireMonth, String expireYear, String cvc, JsonHttpResponseHandler h) {
        // The card fields go as the caller's strings, unchanged; the month and year stay text, for
        // example "12" and "2030".
        call(true, "cards/add", h, "token", token, "cardNumber", cardNumber, "expireMonth", expireMonth, "expireYear", expireYear, "cvc", cvc);
    }

    public static void removeCard(String token, Integer cardId, JsonHttpResponseHandler h) {
        // With cardId null only the token is sent.
        call(true, "cards/remove", h, "token", token, "cardId", cardId);
    }
}
