/*
 * Robolectric tests that drive LoginActivity's flipper children and ResetPassword by clicks and
 * typed text, then check the outcome in stored preferences, alerts, toasts and the server's
 * records read back through api and control. rider prepares accounts on the server alone, so each
 * test starts from a device with no token unless it stores one itself. started drains the
 * application's queue of started intents, so an intent it passes over is gone for later calls.
 * facebook sets the static GraphServer.me before tapping the Facebook button, because every Graph
 * request is answered from that shared field when the main looper next runs.
 */
package com.torleren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.torleren.android.helpers.TokenHelper;
import com.torleren.android.helpers.UserHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;

/** The login screen's children (splash, register, log in, activation, forgot password). */
@Config(shadows = LoginFlowTest.GraphServer.class)
public class LoginFlowTest extends RiderTestBase {

    LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** A rider on the server only (this device is not signed in); returns the rider's token. */
    static String rider(String email, String phone, boolean activate) throws Exception {
        // The register call returns the new rider's token, which is what makes the account usable
        // from the device later.
        String token = api("user/register", "firstName", "Ada", "lastName", "Rider", "email", email, "phoneCode", "+31",
                "phoneNumber", phone, "password", "secret12", "locale", "en").getString("token");
        // The activation code is read from the SMS record the server keeps for that e-mail, so
        // activation needs no phone.
        if (activate) api("user/activate", "token", token, "code", control("GET", "sms", "email", email).getString("activationCode"));
        return token;
    }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    static CharSequence error(Activity a, int id) { return ((EditText) a.findViewById(id)).getError(); }

    /** Whether the app has started the activity (looks through, and uses up, the started intents). */
    static boolean started(Class<?> c) {
        // Each call removes the intents it reads, so a second call only sees activities started
        // after the first one.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return true;
        return false;
    }

    @Test
    public void splashOpensRegisterAndLogin() {
        LoginActivity a = open();
        // The flipper children used here are 0 splash, 1 register, 2 log in, 3 activation and 4
        // forgot password.
        assertEquals(0, a.vfLogin.getDisplayedChild());
        a.findViewById(R.id.btnSplashRegister).performClick();
        assertEquals(1, a.vfLogin.getDisplayedChild());
        a.onBackPressed();
        a.findViewById(R.id.btnSplashLogin).performClick();
        assertEquals(2, a.vfLogin.getDisplayedChild());
    }

    /** On a device in Turkey the form opens on Turkey's dial code. */
    @Test
    @Config(qualifiers = "tr-rTR")
    public void registerFlagsEmptyFieldsThenSendsSms() {
        final LoginActivity a = open();
        a.findViewById(R.id.btnSplashRegister).performClick();
        // A click on the empty form flags the e-mail field and stores no token, so nothing reached
        // the server.
        a.findViewById(R.id.btnRegisterRegister).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.txtRegisterEmail)).getError());
        assertNull(TokenHelper.getToken(a));

        String email = newEmail();
        ((EditText) a.findViewById(R.id.txtRegisterFirstName)).setText("Ada");
        ((EditText) a.findViewById(R.id.txtRegisterLastName)).setText("Rider");
        ((EditText) a.findViewById(R.id.txtRegisterEmail)).setText(email);
        ((EditText) a.findViewById(R.id.txtRegisterPhoneInputLayout)).setText("611122233");
        ((EditText) a.findViewById(R.id.txtRegisterPassword)).setText("secret12");
        failNext("user/register", "json"); // a server error: shown, and the loader goes
        a.findViewById(R.id.btnRegisterRegister).performClick();
        // The alert is polled for because the request answers on another thread.
        waitUntil("error", () -> a.getString(R.string.error_general).equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // The loader must be hidden again after the failure, or the form would stay blocked.
        assertEquals(View.GONE, a.findViewById(R.id.gif).getVisibility());
        // The retry sends the same form unchanged and this time reaches the activation child.
        a.findViewById(R.id.btnRegisterRegister).performClick();
        waitUntil("activation screen", () -> a.vfLogin.getDisplayedChild() == 3);
        assertNotNull(TokenHelper.getToken(a));
        // Under the tr-rTR qualifier the dial code is +90, so the typed 611122233 becomes
        // +90611122233 on the server.
        assertEquals("+90611122233", control("GET", "sms", "email", email).optString("to"));
    }

    /** The activation screen, entered as MainActivity sends a registered but not activated rider (go=activation). */
    @Test
    public void activationResendsAfterTimerRefusesWrongCodeEditsPhoneThenActivates() throws Exception {
        final String email = newEmail();
        // The token and phone are stored directly, so the intent's go=activation extra opens child
        // 3 without any register step.
        TokenHelper.setToken(app(), rider(email, "612345001", false));
        UserHelper.setPhone(app(), "+31612345001");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("go", "activation")).setup().get();
        assertEquals(3, a.vfLogin.getDisplayedChild());
        assertTrue(((TextView) a.findViewById(R.id.txtActivationCodePhoneNumber)).getText().toString().contains("+31612345001"));

        ViewFlipper action = (ViewFlipper) a.findViewById(R.id.vfActivationAction);
        // Child 1 of the action flipper is the countdown and child 0 the resend button, as the
        // checks below show.
        assertEquals(1, action.getDisplayedChild()); // the timer, no resend button yet
        settle(500);
        // The time of the first SMS is read after settling, so the resend can be told apart by a
        // later time.
        final long sent = control("GET", "sms", "email", email).getLong("time");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121)); // one jump: idleFor would also play 121 s of animation frames
        // Idling runs the timer callbacks that became due in the jump, which swaps in the resend
        // button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, action.getDisplayedChild());
        a.findViewById(R.id.btnActivationAction).performClick();
        assertEquals(1, action.getDisplayedChild());
        waitUntil("SMS sent again", () -> control("GET", "sms", "email", email).getLong("time") > sent);

        String code = control("GET", "sms", "email", email).getString("activationCode");
        // Only the first digit is changed, so the code always differs from the real one: 4821
        // becomes 1821 and 1234 becomes 2234.
        type(a, R.id.txtActivationCode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        // Typing alone submits the code; no button is pressed.
        waitUntil("wrong code toast", () -> a.getString(R.string.error_301).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserHelper.getActivated(a));

        // Editing the phone returns to the register child, where the whole form is filled again
        // with the new number.
        a.findViewById(R.id.txtEditPhoneNumber).performClick();
        assertEquals(1, a.vfLogin.getDisplayedChild());
        type(a, R.id.txtRegisterFirstName, "Ada");
        type(a, R.id.txtRegisterLastName, "Rider");
        type(a, R.id.txtRegisterEmail, email);
        type(a, R.id.txtRegisterPhoneInputLayout, "699887766");
        type(a, R.id.txtRegisterPassword, "secret12");
        a.findViewById(R.id.btnRegisterRegister).performClick();
        waitUntil("activation screen with the new phone", () -> a.vfLogin.getDisplayedChild() == 3
                && ((TextView) a.findViewById(R.id.txtActivationCodePhoneNumber)).getText().toString().contains("699887766"));
        JSONObject sms = control("GET", "sms", "email", email);
        // The server's latest SMS went to the new number, so re-registering replaced the phone.
        assertTrue(sms.getString("to").endsWith("699887766"));

        type(a, R.id.txtActivationCode, sms.getString("activationCode"));
        waitUntil("MainActivity", () -> started(MainActivity.class));
        assertTrue(UserHelper.getActivated(a));
        // The server's profile must agree with the local activated flag.
        assertTrue(api("user/profile", "token", TokenHelper.getToken(a)).getBoolean("isActivated"));
    }

    /** The login form. */
    @Test
    public void loginFlagsEmptyFieldsShowsWrongPasswordThenOpensMain() throws Exception {
        String email = newEmail();
        String token = rider(email, "612345002", true);
        final LoginActivity a = open();
        a.findViewById(R.id.btnSplashLogin).performClick();
        // Submitting both fields empty flags each of them.
        a.findViewById(R.id.btnLoginLogin).performClick();
        assertNotNull(error(a, R.id.txtLoginEmail));
        assertNotNull(error(a, R.id.txtLoginPassword));

        type(a, R.id.txtLoginEmail, email);
        type(a, R.id.txtLoginPassword, "wrong123");
        a.findViewById(R.id.btnLoginLogin).performClick();
        waitUntil("wrong password alert", () -> a.getString(R.string.error_103).equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // A refused password leaves no token stored.
        assertNull(TokenHelper.getToken(a));

        type(a, R.id.txtLoginPassword, "secret12");
        a.findViewById(R.id.btnLoginLogin).performClick();
        waitUntil("MainActivity", () -> started(MainActivity.class));
        // The stored token is the one the server issued at registration, and the full name joins
        // the names rider sent.
        assertEquals(token, TokenHelper.getToken(a));
        assertTrue(UserHelper.getActivated(a));
        assertEquals("Ada Rider", UserHelper.getFullName(a));
    }

    /** The login form's forgot-password link, then the reset request. */
    @Test
    public void forgotPasswordFlagsEmptyRefusesUnknownThenMailsLink() throws Exception {
        String email = newEmail();
        rider(email, "612345003", true);
        final LoginActivity a = open();
        a.findViewById(R.id.btnSplashLogin).performClick();
        a.findViewById(R.id.txtLoginForgotPassword).performClick();
        assertEquals(4, a.vfLogin.getDisplayedChild());

        a.findViewById(R.id.btnResetPassword).performClick();
        assertNotNull(error(a, R.id.txtForgetPasswordEmail));
        // A fresh e-mail has no account, which gives the error_104 alert.
        type(a, R.id.txtForgetPasswordEmail, newEmail());
        a.findViewById(R.id.btnResetPassword).performClick();
        waitUntil("unknown e-mail alert", () -> a.getString(R.string.error_104).equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        type(a, R.id.txtForgetPasswordEmail, email);
        a.findViewById(R.id.btnResetPassword).performClick();
        waitUntil("link sent alert", () -> a.getString(R.string.send_reset_password_link).equals(alertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.vfLogin.getDisplayedChild());
    }

    /** The link of the reset mail opens ResetPassword. */
    @Test
    public void resetPasswordFromMailedLinkStoresNewTokenAndOpensMain() throws Exception {
        String email = newEmail();
        String oldToken = rider(email, "612345004", true);
        api("user/forgot-password", "email", email);
        // The link from the server's mail record is delivered as the data of a VIEW intent, as a
        // mail app would open it.
        Uri link = Uri.parse(control("GET", "mail", "email", email).getString("link"));
        final ResetPassword r = Robolectric.buildActivity(ResetPassword.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();

        r.findViewById(R.id.btnChangePassword).performClick();
        assertNotNull(error(r, R.id.txtPasswordNew));
        // An empty password is caught on the device: the field is flagged and the loader never
        // shows.
        assertEquals(View.GONE, r.findViewById(R.id.gif).getVisibility());
        // Three letters pass the device's check but are refused by the server with error_502.
        type(r, R.id.txtPasswordNew, "abc");
        r.findViewById(R.id.btnChangePassword).performClick();
        waitUntil("invalid password alert", () -> r.getString(R.string.error_502).equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        type(r, R.id.txtPasswordNew, "newpass12");
        r.findViewById(R.id.btnChangePassword).performClick();
        waitUntil("MainActivity", () -> started(MainActivity.class));
        String token = TokenHelper.getToken(r);
        // A successful reset stores a token different from the one issued at registration.
        assertNotEquals(oldToken, token);
        assertTrue(UserHelper.getActivated(r));
        // Logging in with the new password returns the same token the app stored.
        assertEquals(token, api("user/login", "email", email, "password", "newpass12").getString("token"));
    }

    /**
     * Stands in for Facebook's Graph server: every Graph request of the app is answered, on the main
     * thread, with the user {@link #me}.
     */
    @Implements(GraphRequest.class)
    public static class GraphServer {
        static JSONObject me;
        /**
         * Robolectric injects the GraphRequest being shadowed, whose callback receives the answer.
         */
        @RealObject GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // Posting rather than calling at once runs the callback only when the main looper is
            // next idled, after executeAsync has returned, as a real asynchronous answer would.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // GraphResponse has no public constructor for these four parameters, so it is
                    // reached by reflection with a null connection.
                    Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                            HttpURLConnection.class, String.class, JSONObject.class);
                    c.setAccessible(true);
                    // me must be set before the looper runs this, or toString throws
                    // NullPointerException; it is passed both as raw body text and as parsed JSON.
                    request.getCallback().onCompleted(c.newInstance(request, null, me.toString(), me));
                } catch (ReflectiveOperationException e) {
                    // A reflection failure becomes an AssertionError so the test fails instead of
                    // the callback silently never running.
                    throw new AssertionError(e);
                }
            });
            return null;
        }
    }

    /**
     * Taps the Facebook button of the register screen and answers the sign-in page the SDK opens as
     * Facebook would for the user (id, names, e-mail): a token result for the SDK's own request.
     */
    LoginActivity facebook(String id, String first, String last, String email) throws Exception {
        // Logging out clears the access token of any earlier call, so a second call goes through
        // sign-in again.
        LoginManager.getInstance().logOut();
        // Set before the tap because the Graph request the sign-in triggers is answered from this
        // field.
        GraphServer.me = new JSONObject().put("id", id).put("first_name", first).put("last_name", last).put("email", email);
        LoginActivity a = open();
        a.findViewById(R.id.btnSplashRegister).performClick();
        a.findViewById(R.id.btn_facebook_register).performClick();
        // The SDK starts its sign-in page for a result; its intent carries the SDK's own login
        // request.
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        Object request = page.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public, so reflection is needed to build the result the page
        // would return.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The token's user id is the Facebook id, so the same id signs in as the same user on a
        // later call.
        AccessToken token = new AccessToken("fb-token-" + id, FacebookSdk.getApplicationId(), id,
                Arrays.asList("email", "public_profile"), null, null, null, null, null);
        // Delivering RESULT_OK with the token result to the activity completes the SDK's login,
        // which then sends the Graph request GraphServer answers.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        return a;
    }

    /** Facebook: no account (205) fills the register form, whose account then carries the Facebook id (0). */
    @Test
    public void facebookSignInPrefillsFormForNewRiderAndOpensMainForKnownOne() throws Exception {
        // The sum is a 15-digit id from 100000000000000 up to below 200000000000000, so each run
        // uses a new Facebook user.
        final String id = String.valueOf(100000000000000L + (long) (Math.random() * 1e14)), email = newEmail();
        final LoginActivity a = facebook(id, "Fay", "Book", email);
        // Waited for because the form is filled only after the posted Graph answer runs.
        waitUntil("form prefilled", () -> email.equals(a.registerFragment.txtRegisterEmail.getText().toString()));
        assertEquals(1, a.vfLogin.getDisplayedChild());
        assertEquals("Fay", a.registerFragment.txtRegisterFirstName.getText().toString());
        assertEquals("Book", a.registerFragment.txtRegisterLastName.getText().toString());
        // Only phone and password are typed; names and e-mail came from the Graph answer.
        type(a, R.id.txtRegisterPhoneInputLayout, "677665544");
        type(a, R.id.txtRegisterPassword, "secret12");
        a.findViewById(R.id.btnRegisterRegister).performClick();
        waitUntil("activation screen", () -> a.vfLogin.getDisplayedChild() == 3);
        String token = TokenHelper.getToken(a);

        // Signing in again with the same id finds the account just registered, so MainActivity
        // opens instead of the form.
        final LoginActivity b = facebook(id, "Fay", "Book", email);
        waitUntil("MainActivity", () -> started(MainActivity.class));
        // The token matches the one stored at registration.
        assertEquals(token, TokenHelper.getToken(b));
        assertEquals("Fay Book", UserHelper.getFullName(b));
        assertEquals(1, b.vfLogin.getDisplayedChild()); // the form stays as it was
        // b is a fresh activity, and the known rider's data is not copied into its form.
        assertEquals("", b.registerFragment.txtRegisterEmail.getText().toString());
    }

    /** The system's answer to the location request. */
    @Test
    public void deniedLocationPermissionWarnsAndAsksAgain() {
        LoginActivity a = open();
        // Opening the screen asks for fine location alone, with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // The count is taken here so only toasts from the answers below are compared.
        int toasts = ShadowToast.shownToastCount();

        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // When the permission is granted, no new request is made and no toast is shown.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // With a rationale allowed, a denial shows the warning and asks again with the same
        // request code.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission_warning), ShadowToast.getTextOfLatestToast());
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);

        // denied for good: the warning, and no request the system would refuse at once
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        ShadowActivity.PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Two toasts in all: one for the earlier denial and one for this one.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // The last request is unchanged, so nothing was asked this time.
        assertSame(last, shadowOf(a).getLastRequestedPermission());
    }
}
