package com.torleren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.torleren.android.helpers.TokenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1-J8: the login screen's children (splash, register, log in, activation, forgot password). */
public class LoginFlowTest extends RiderTestBase {

    LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void splashOpensRegisterAndLogin() {
        LoginActivity a = open();
        assertEquals(0, a.vfLogin.getDisplayedChild());
        a.findViewById(R.id.btnSplashRegister).performClick();
        assertEquals(1, a.vfLogin.getDisplayedChild());
        a.onBackPressed();
        a.findViewById(R.id.btnSplashLogin).performClick();
        assertEquals(2, a.vfLogin.getDisplayedChild());
    }

    @Test
    public void registerFlagsEmptyFieldsThenSendsSms() {
        final LoginActivity a = open();
        a.findViewById(R.id.btnSplashRegister).performClick();
        a.findViewById(R.id.btnRegisterRegister).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.txtRegisterEmail)).getError());
        assertNull(TokenHelper.getToken(a));

        String email = newEmail();
        ((EditText) a.findViewById(R.id.txtRegisterFirstName)).setText("Ada");
        ((EditText) a.findViewById(R.id.txtRegisterLastName)).setText("Rider");
        ((EditText) a.findViewById(R.id.txtRegisterEmail)).setText(email);
        ((EditText) a.findViewById(R.id.txtRegisterPhoneInputLayout)).setText("611122233");
        ((EditText) a.findViewById(R.id.txtRegisterPassword)).setText("secret12");
        a.findViewById(R.id.btnRegisterRegister).performClick();
        waitUntil("activation screen", () -> a.vfLogin.getDisplayedChild() == 3);
        assertNotNull(TokenHelper.getToken(a));
        assertEquals(6, control("GET", "sms", "email", email).optString("activationCode").length());
    }
}
