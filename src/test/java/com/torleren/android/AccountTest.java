/*
 * Drives the rider app's account screens end to end under Robolectric. Each test signs a rider in,
 * opens an activity and taps menu rows and buttons, then checks both what the screens show and
 * what the server stored, read back through api and control. The static helpers click, clickRow
 * and idle run the main looper after each action so that posted UI work is done before the
 * asserts, and waitUntil covers answers that arrive asynchronously. failNext is called before an
 * action so the test can see that action's error path first and then retry it. An After hook puts
 * the process-wide language back so that one test's choice does not carry into the next.
 */
package com.torleren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.torleren.android.fragments.DestekAnasayfa3Fragment;
import com.torleren.android.fragments.SupportDetailFragment;
import com.torleren.android.helpers.LocaleUtils;
import com.torleren.android.helpers.UserHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/** Support for a trip, help centre, payment methods, my info, password, settings, invite. */
public class AccountTest extends RiderTestBase {
    /**
     * Captured when the class loads, before any test changes the default, so restoreLocale can put
     * back the language the run started with.
     */
    static final Locale START_LOCALE = Locale.getDefault();

    /**
     * Runs after every test, failed ones included, because UserHelper.setLocale and the settings
     * screen change a static locale and Locale's default, both of which outlive any activity.
     */
    @After
    public void restoreLocale() {
        LocaleUtils.setLocale(START_LOCALE); // the language choice is process-wide
    }

    MainActivity main() {
        // setup() takes the activity through create, start and resume, so its views exist. gif7 is
        // then waited on until it is GONE, so that later taps do not race the start-up routing
        // named in the wait.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("start-up routing", () -> a.findViewById(R.id.gif7).getVisibility() == View.GONE);
        return a;
    }

    /** Taps the view (a side-menu row, a button) and lets what it opens come up. */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper, such as posted fragment
        // transactions and handler messages, without advancing the clock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> T view(Activity a, int id) {
        // The return type is inferred from the assignment, so a wrong view type shows up as a
        // ClassCastException at the caller.
        return a.findViewById(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the texts into the fields, in pairs of id and text. */
    static void type(Activity a, Object... idsAndTexts) {
        // Expects an even count of arguments: ids must be Integers and texts Strings, or the casts
        // throw.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    static void clickRow(ListView list, int position) {
        ListAdapter ad = list.getAdapter();
        // Builds the row view from the adapter and passes it to performItemClick, so the list's
        // item listener runs as it would for a tap, without any layout pass.
        list.performItemClick(ad.getView(position, null, list), position, ad.getItemId(position));
        idle();
    }

    static Fragment screen(MainActivity a) {
        // The fragment in the main container, that is, the screen currently shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed, so an
        // old alert is not mistaken for a new one.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static void waitForAlert(Activity a, int message) {
        // The text is resolved through the activity, so it is in the activity's current language
        // and still matches after a language change.
        String text = a.getString(message);
        waitUntil("alert: " + text, () -> text.equals(alertMessage()));
    }

    static TextView findText(View v, String text) {
        // Depth-first search of the view tree for a TextView whose text equals the string exactly.
        // contentEquals compares any CharSequence, so styled text matches too. The first match is
        // returned, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** A trip of this rider run through by the server's driver to status 6, closed without rating. */
    static int finishedTrip(String token, String email) {
        // Creates the request through the API instead of the UI. Its fixed addresses are the ones
        // the support screen is later expected to show.
        int id = api("request/create", "token", token, "FromLat", "52.3702", "FromLng", "4.8952", "ToLat", "52.3600",
                "ToLng", "4.8852", "FromAddress", "Dam 1", "ToAddress", "Museumplein 6").optInt("Id");
        // The result of this control call supplies the responseId and RequestToken that the steps
        // below need.
        JSONObject offer = control("POST", "offer", "email", email, "price", "14");
        // paymentId 3 is cash in odeme's list, so no card is needed; the test stops here unless
        // the payment answers code 0.
        assertEquals("0", api("payment/pay", "token", token, "responseId", offer.optString("responseId"), "paymentId", "3").optString("code"));
        String requestToken = offer.optString("RequestToken");
        // The statuses are sent in the order 5, 2, 6, ending on status 6, the one the method's
        // comment names.
        for (String s : new String[]{"5", "2", "6"}) control("POST", "status", "requestToken", requestToken, "status", s);
        api("trip/rate", "token", token, "requestToken", requestToken, "rating", "-1");
        // The Id from request/create is returned, and supportTicketForAFinishedTrip compares it
        // with the stored ticket's tripId.
        return id;
    }

    @Test
    public void supportTicketForAFinishedTrip() throws Exception {
        String email = newEmail(), token = signIn(email);
        int tripId = finishedTrip(token, email);
        MainActivity a = main();
        click(a, R.id.llMenuHistory);
        ListView trips = view(a, R.id.gy_list);
        // Exactly one row is expected, because this new rider's only trip is the one just created.
        waitUntil("history rows", () -> trips.getAdapter() != null && trips.getAdapter().getCount() == 1);
        // Clicks the row view itself rather than the list item, so the listener set on the row is
        // the one that runs.
        trips.getAdapter().getView(0, null, trips).performClick();
        idle();
        // Waits until the help button has a click listener, which the wait's label ties to the
        // trip detail having loaded.
        waitUntil("trip detail", () -> a.findViewById(R.id.btn_yardim).hasOnClickListeners());
        click(a, R.id.btn_yardim);
        // supportFragment is a static field of MainActivity; assertSame checks that this shared
        // instance is the one on screen.
        assertSame(MainActivity.supportFragment, screen(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSupportTrip).getVisibility());
        assertEquals("Dam 1", text(a, R.id.txtSupportFrom));
        assertEquals("Museumplein 6", text(a, R.id.txtSupportTo));

        // Topic 2 is the trip topic in SupportCreate's list, and the stored ticket is later
        // expected to carry topic 2.
        click(a, R.id.txtSupportTopic2);
        assertTrue(screen(a) instanceof SupportDetailFragment);
        assertEquals(a.getString(R.string.sp_yolculuk_baslik1), text(a, R.id.txt_spDetail_baslik1));

        a.findViewById(R.id.btn_sp_gonder).performClick(); // empty: the field shakes, nothing is sent
        assertNotNull(a.findViewById(R.id.txt_sp_yorum).getAnimation());
        // The pause gives any request sent by mistake time to reach the server before the ticket
        // count is checked.
        settle(300);
        assertEquals(0, control("GET", "tickets", "email", email).getJSONArray("tickets").length());

        type(a, R.id.txt_sp_yorum, "The driver took a long way round.");
        failNext("support/ticket", "text"); // a server error: shown, and the loader goes
        click(a, R.id.btn_sp_gonder);
        waitUntil("server's error", () -> "server error".equals(alertMessage()));
        alert().dismiss();
        // The loader is looked up in the current screen's view; it must be GONE after the error so
        // that the rider can send again.
        assertEquals(View.GONE, screen(a).getView().findViewById(R.id.gif).getVisibility());
        // The retry sends the same text, which the failed attempt left in the field.
        click(a, R.id.btn_sp_gonder);
        waitForAlert(a, R.string.bu_konu_hakkinda_dusuncelerinizi);
        JSONArray tickets = control("GET", "tickets", "email", email).getJSONArray("tickets");
        assertEquals(1, tickets.length());
        JSONObject t = tickets.getJSONObject(0);
        // The three fields are joined into one string, so a mismatch shows them together, for
        // example the trip id, then 2, then the comment.
        assertEquals(tripId + " 2 The driver took a long way round.", t.get("tripId") + " " + t.get("topic") + " " + t.get("comment"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the alert returns to the same support screen instance.
        assertSame(MainActivity.supportFragment, screen(a));
    }

    @Test
    public void helpCentreShowsTheEntriesOfTheChosenLanguage() {
        signIn(newEmail());
        // Set before main(), so LocaleUtils applies Dutch when the activity is constructed and its
        // resources are first read.
        UserHelper.setLocale(app(), "nl");
        MainActivity a = main();
        click(a, R.id.llMenuSupport);
        ListView topics = view(a, R.id.list_destek1);
        // The topics list is filled without waiting, and three topics are expected.
        assertEquals(3, topics.getAdapter().getCount());
        failNext("help", "drop"); // no answer: the loader goes
        clickRow(topics, 0);
        // The loader belongs to the topic screen opened by the failed request.
        View loader = screen(a).getView().findViewById(R.id.gif);
        waitUntil("loader hidden", () -> loader.getVisibility() == View.GONE);
        // Goes back to the topics and opens the same topic again, this time with a normal answer.
        a.getSupportFragmentManager().popBackStackImmediate();
        // The list is looked up again, because going back rebuilds the topics screen's views.
        clickRow(view(a, R.id.list_destek1), 0);
        assertEquals("Over RideApp", text(a, R.id.actionbarTitle));
        ListView entries = view(a, R.id.list_destek2);
        // The wait ends only when the adapter exists and holds two entries.
        waitUntil("help entries", () -> entries.getAdapter() != null && entries.getAdapter().getCount() == 2);
        clickRow(entries, 0);
        assertTrue(screen(a) instanceof DestekAnasayfa3Fragment);
        assertEquals("Wat is RideApp?", text(a, R.id.txt_destek_anasayfa3_baslik));
        String detail = text(a, R.id.txt_destek_anasayfa3);
        // The detail arrives as HTML, as DestekAnasayfa2's comment says. A text with no "<p>" left
        // shows it was rendered rather than shown raw.
        assertTrue(detail, detail.startsWith("RideApp brengt je in contact") && !detail.contains("<p>"));
    }

    @Test
    public void paymentMethodsAddListAndDeleteACard() throws Exception {
        String token = signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuPayment);
        ListView cards = view(a, R.id.list_kartlar);
        // An adapter being set means the first card list has been answered. The empty-list label
        // is then expected to be visible.
        waitUntil("card list", () -> cards.getAdapter() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtKartlarBos).getVisibility());

        // The number is typed with spaces, as a rider might enter it.
        type(a, R.id.txtCardNumber, "4111 1111 1111 1111", R.id.txtCardMonth, "12", R.id.txtCardYear, "2030", R.id.txtCardCvc, "123");
        click(a, R.id.btnCardAdd);
        waitUntil("card listed", () -> cards.getAdapter().getCount() == 1);
        assertEquals(a.getString(R.string.kaydedildi), ShadowToast.getTextOfLatestToast());
        View row = cards.getAdapter().getView(0, null, cards);
        // The row keeps only the last four digits: 4111 1111 1111 1111 is listed after the
        // PERSONAL label as **** **** **** 1111.
        assertEquals("PERSONAL **** **** **** 1111", ((TextView) row.findViewById(R.id.txt_kart_item_kartNo)).getText().toString());

        row.findViewById(R.id.btn_kart_sil).performClick();
        // Delete asks for confirmation first; the card goes only after the positive button.
        waitForAlert(a, R.string.bu_islemi_onayliyormusunuz);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("card gone", () -> cards.getAdapter().getCount() == 0);
        // The server is checked as well as the list, so a row that was only hidden would fail
        // here.
        assertEquals(0, api("cards", "token", token).getJSONArray("cards").length());
    }

    @Test
    public void addCardFlagsEmptyFieldsAndShowsTheServersRefusal() throws Exception {
        String token = signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuPayment);
        type(a, R.id.txtCardNumber, "4111111111111111");
        click(a, R.id.btnCardAdd);
        assertNull(((EditText) view(a, R.id.txtCardNumber)).getError());
        // With only the number filled, each of the other three fields carries the required_field
        // error and the number field carries none.
        for (int id : new int[]{R.id.txtCardMonth, R.id.txtCardYear, R.id.txtCardCvc})
            assertEquals(a.getString(R.string.required_field), String.valueOf(((EditText) view(a, id)).getError()));

        // A number the server refuses. Its code 601 is shown as string error_601, matching
        // ErrorHelper's error_<code> lookup.
        type(a, R.id.txtCardNumber, "9999 8888 7777 6666", R.id.txtCardMonth, "12", R.id.txtCardYear, "2030", R.id.txtCardCvc, "123");
        click(a, R.id.btnCardAdd);
        waitForAlert(a, R.string.error_601);
        assertEquals(0, api("cards", "token", token).getJSONArray("cards").length());
    }

    @Test
    public void myInfoSavesTheProfileAndANewPhoto() throws Exception {
        String email = newEmail(), token = signIn(email);
        MainActivity a = main();
        click(a, R.id.llMenuMyInfo);
        EditText first = view(a, R.id.txtMyInfoFirstName);
        View loader = MainActivity.myInfoFragment.getView().findViewById(R.id.gif);
        // The name and the loader are waited on together, as the label says: the profile's first
        // name must be filled and the loader hidden.
        waitUntil("profile and photo", () -> "Ada".equals(first.getText().toString()) && loader.getVisibility() == View.GONE);
        assertEquals(email, text(a, R.id.txtMyInfoEmail));
        // A new rider has no trips, so the count is 0.
        assertEquals("0", text(a, R.id.txtMyInfoTripCount));

        // The picker stand-in lists the pictures on the device; the chosen one goes to storage.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
        // The decoded bytes are written as me.png in the public pictures folder, so the picker
        // finds one image to list.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is created when missing, and the test stops if that fails.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream o = new FileOutputStream(new File(dir, "me.png"))) { o.write(png); }
        click(a, R.id.photo_ikon);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Runs the picker with the exact intent MainActivity started, so the picker gets the same
        // settings.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        // The image list is reached by position, as the first child of the content root's first
        // child; a change to the picker's layout would break this lookup.
        ListView images = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        clickRow(images, 0);
        // Choosing the row must finish the picker, which is what makes its result available.
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and data back to MainActivity, as the system would when
        // the picker closes.
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("uploaded photo shown", () -> loader.getVisibility() == View.GONE);

        type(a, R.id.txtMyInfoFirstName, "Grace", R.id.txtMyInfoLastName, "Hopper");
        // A failure of kind "json" is expected to end in the general error, whereas the kind
        // "text" in the support test showed the server's own message.
        failNext("user/update", "json"); // a server error is shown
        click(a, R.id.actionbarAction);
        waitForAlert(a, R.string.error_general);
        alert().dismiss();
        click(a, R.id.actionbarAction);
        waitForAlert(a, R.string.kaydedildi);
        JSONObject profile = api("user/profile", "token", token);
        assertEquals("Grace", profile.getString("firstName"));
        assertEquals("Hopper", profile.getString("lastName"));
        String photo = profile.getString("profileImage");
        // The URL must lie under the storage's images/ folder and end with me.png, because
        // FirebaseStorageHelper names each upload a UUID, an underscore and the file's name.
        assertTrue(photo, photo.startsWith(SERVER + "storage/images/") && photo.endsWith("me.png"));
        // Downloads the stored photo and compares it byte for byte with the file that was written.
        try (InputStream in = new URL(photo).openStream()) { assertTrue(Arrays.equals(png, in.readAllBytes())); }
        // The side menu's name is refreshed after the save.
        assertEquals("Grace Hopper", text(a, R.id.masterFullName));
        assertEquals(photo, UserHelper.getProfileImage(a));
        alert().dismiss();

        click(a, R.id.imgMyInfoPP); // the photo viewer
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The photo viewer is a plain Dialog; the instanceof check keeps a leftover alert from
        // passing.
        assertTrue(viewer.isShowing() && !(viewer instanceof AlertDialog));
        viewer.dismiss();

        // the rider leaves while a photo is still uploading: its answer finds no screen, and is dropped
        click(a, R.id.photo_ikon);
        // The second pick reuses the first picker's result intent, so no picker activity has to
        // run.
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        a.getSupportFragmentManager().popBackStackImmediate();
        // There is no assert after this wait: the test passes when the late upload answer,
        // arriving once the screen has gone, throws nothing.
        settle(1500);
    }

    @Test
    public void myInfoRequiresNameAndEmail() throws Exception {
        String token = signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuMyInfo);
        EditText last = view(a, R.id.txtMyInfoLastName);
        // Waits for the profile's last name, so that clearing it below is not overwritten by the
        // load.
        waitUntil("profile", () -> "Rider".equals(last.getText().toString()));
        last.setText("");
        click(a, R.id.actionbarAction);
        // The alert is checked at once, without a wait, so it comes from the local check and not
        // from a server answer.
        assertEquals(a.getString(R.string.tum_alanlari_doldurun), alertMessage());
        settle(300);
        // After the pause the server still holds the old last name, so nothing was sent.
        assertEquals("Rider", api("user/profile", "token", token).getString("lastName"));
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        String email = newEmail();
        signIn(email);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // secret12 is the rider's sign-in password, as the later login checks with it show.
        type(a, R.id.txtPasswordOld, "secret12", R.id.txtPasswordNew1, "newpass99", R.id.txtPasswordNew2, "newpass99");
        click(a, R.id.btnActionbarAction);
        waitForAlert(a, R.string.kaydedildi);
        // The old-password field is cleared after a successful save.
        assertEquals("", text(a, R.id.txtPasswordOld));
        assertEquals("0", api("user/login", "email", email, "password", "newpass99").getString("code"));
        // The old password now fails with code 103.
        assertEquals("103", api("user/login", "email", email, "password", "secret12").getString("code"));
    }

    @Test
    public void changePasswordRefusesBadInputAndAWrongOldPassword() throws Exception {
        String email = newEmail();
        signIn(email);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Three inputs refused before any request: a new password of five characters, new
        // passwords that differ, and an empty old password.
        String[][] refused = {{"secret12", "abc12", "abc12"}, {"secret12", "newpass99", "newpass98"}, {"", "newpass99", "newpass99"}};
        for (String[] p : refused) {
            type(a, R.id.txtPasswordOld, p[0], R.id.txtPasswordNew1, p[1], R.id.txtPasswordNew2, p[2]);
            click(a, R.id.btnActionbarAction);
            // Arrays.toString(p) names the failing input in the assert message.
            assertEquals(Arrays.toString(p), a.getString(R.string.sifre_ozellikleri), alertMessage());
            alert().dismiss();
        }
        // This input passes the local checks, so the refusal comes from the server as code 501.
        type(a, R.id.txtPasswordOld, "wrongold1", R.id.txtPasswordNew1, "newpass99", R.id.txtPasswordNew2, "newpass99");
        click(a, R.id.btnActionbarAction);
        waitForAlert(a, R.string.error_501);
        // After the refusal the old password still logs in.
        assertEquals("0", api("user/login", "email", email, "password", "secret12").getString("code"));
    }

    @Test
    public void settingsRestartInTheChosenLanguageAndKeepTheNameSwitch() {
        signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuSettings);
        ListView languages = view(a, R.id.list_diller);
        // For a new rider the first language row is the checked one.
        assertEquals(0, languages.getCheckedItemPosition());
        Switch showName = view(a, R.id.switch_yorumda_adim);
        assertTrue(showName.isChecked());
        showName.performClick();
        // Tapping the switch stores the change at once, with no save button.
        assertFalse(UserHelper.getCommentShow(a));

        a = chooseLanguage(a, 1);
        assertEquals("nl", UserHelper.getLocale(a));
        // A Dutch menu text in the new activity's view tree shows that the restart applied the
        // language.
        assertNotNull(findText(a.getWindow().getDecorView(), "Mijn eerdere ritten"));
        click(a, R.id.llMenuSettings);
        assertEquals(1, ((ListView) view(a, R.id.list_diller)).getCheckedItemPosition());
        // The name switch keeps its stored value across the restart.
        assertFalse(((Switch) view(a, R.id.switch_yorumda_adim)).isChecked());
    }

    /** Taps a language in the open settings screen and follows the restart it causes. */
    MainActivity chooseLanguage(MainActivity a, int position) {
        clickRow(view(a, R.id.list_diller), position);
        // Choosing a language finishes this activity and starts MainActivity again with a new
        // intent.
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The new activity is built from that intent, as the system would start it.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitUntil("restarted", () -> b.findViewById(R.id.gif7).getVisibility() == View.GONE);
        return b;
    }

    @Test
    public void inviteFriendsStartsTheShareIntents() {
        signIn(newEmail());
        MainActivity a = main();
        click(a, R.id.llMenuInvite);
        // The invite screen is a DialogFragment found by its tag, not a screen in the main
        // container.
        DialogFragment invite = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaylasDialog");
        assertTrue(invite.getDialog().isShowing());
        View v = invite.getView();
        String text = a.getString(R.string.arkadasinla_paylas);

        v.findViewById(R.id.linear_share_whatsapp).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The share text is put into the send URI unencoded.
        assertEquals("whatsapp://send?text=" + text, i.getData().toString());

        v.findViewById(R.id.linear_share_twitter).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("twitter.com", i.getData().getHost());
        // getQueryParameter decodes the text, so it must equal the raw share text.
        assertEquals(text, i.getData().getQueryParameter("text"));

        v.findViewById(R.id.linear_share_diger).performClick();
        i = shadowOf(a).getNextStartedActivity();
        // The other-apps option wraps an ACTION_SEND intent in a chooser, and the inner intent
        // carries the text.
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET); // granted on install
        v.findViewById(R.id.linear_share_face).performClick();
        idle();
        i = shadowOf(a).getNextStartedActivity();
        assertNotNull("Facebook share started nothing", i);
        // The social share is expected to start the sharing SDK's own activity.
        assertEquals("com.facebook.FacebookActivity", i.getComponent().getClassName());
    }
}
