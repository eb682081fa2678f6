/*
 * Exercises the login screen the launcher opens and the register screen linked from it, filling
 * fields by id and tapping the submit button. Success is read from three effects: the screen
 * finishing, phone and password stored under my_phone and my_password in Preferences, and
 * MainActivity as the next started activity. Failures are read from the latest toast, with nothing
 * stored and nothing started. The registration test also passes main's sign-in bonus and logs in
 * again with the new password, showing the server accepted it.
 */
package com.evmelin.wclm1010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.evmelin.wclm1010.UI.activity.LoginGetfeeActivity;
import com.evmelin.wclm1010.UI.activity.RegisterActivity;
import com.evmelin.wclm1010.tools.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in on the screen the launcher opens, or register through its link. */
public class LoginJobTest extends TestSupport {

    /** Fills the fields of the given ids with the texts and taps the button. */
    private static void submit(Activity screen, String button, String... idsAndTexts) {
        // Arguments alternate id and text, so an odd count would index past the end; every field
        // is set before the single click.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) TestSupport.find(screen, idsAndTexts[i])).setText(idsAndTexts[i + 1]);
        }
        TestSupport.find(screen, button).performClick();
    }

    private static void logIn(Activity login, String phone, String password) {
        submit(login, "bt_login", "et_login_phone", phone, "et_login_pwd", password);
    }

    private static void register(Activity register, String phone, String password, String repeat) {
        // The third field, et_register_account, takes the repeated password.
        submit(register, "bt_register", "et_register_phone", phone, "et_register_pwd", password, "et_register_account", repeat);
    }

    private static void assertSaved(String phone, String password) {
        // Reads the application's stored values; after any refused attempt both are expected
        // empty.
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        assertEquals(phone, preferences.getPreferenceStringValue("my_phone"));
        assertEquals(password, preferences.getPreferenceStringValue("my_password"));
    }

    private static Activity openRegister(Activity login) {
        TestSupport.find(login, "tv_register").performClick();
        Activity register = TestSupport.startNext();
        assertTrue(register instanceof RegisterActivity);
        return register;
    }

    @Test
    public void logInSavesTheAccountAndOpensMain() throws Exception {
        Activity login = TestSupport.launch();

        logIn(login, "13900000000", "123456");

        // The login answer arrives from the server asynchronously, so the test waits for the
        // screen to finish before checking what was saved.
        TestSupport.waitFor(login::isFinishing);
        assertSaved("13900000000", "123456");
        assertTrue(TestSupport.startNext() instanceof MainActivity);
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        Activity login = TestSupport.launch();

        // Empty phone and empty password are refused at once with their own toasts; only the wrong
        // password waits on the server, hence the polling on the last toast.
        logIn(login, "", "123456");
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        logIn(login, "13900000000", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        logIn(login, "13900000000", "654321");
        TestSupport.waitFor(() -> "登录失败,手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        // Nothing was started after the refusals.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSaved("", "");
    }

    @Test
    public void registerSavesTheAccountOpensMainAndClosesLogin() throws Exception {
        Activity login = TestSupport.launch();
        Activity register = openRegister(login);

        // The password holds spaces, & and #, which must reach the server intact for the later
        // login with it to succeed.
        register(register, "13700000000", "ab&c 1#23", "ab&c 1#23");

        TestSupport.waitFor(register::isFinishing);
        // Registering also closes the login screen it was opened from.
        assertTrue(login.isFinishing());
        assertSaved("13700000000", "ab&c 1#23");
        assertTrue(TestSupport.startNext() instanceof MainActivity);
        // the main screen's sign-in, with the same password, gets the new account's bonus
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(TestSupport.startNext() instanceof LoginGetfeeActivity);
        // and the password serves to log in
        new Preferences(RuntimeEnvironment.getApplication()).setPreferenceStringValue("my_phone", "");
        Activity again = TestSupport.launch();
        logIn(again, "13700000000", "ab&c 1#23");
        TestSupport.waitFor(again::isFinishing);
    }

    @Test
    public void registerRefusesShortPhoneEmptyOrMismatchedPasswordsAndATakenPhone() throws Exception {
        Activity register = openRegister(TestSupport.launch());

        // A ten-digit phone is refused on the screen before any request is made.
        register(register, "1370000000", "abc123", "abc123");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        register(register, "13700000000", "", "");
        assertEquals("请输入正确的密码", ShadowToast.getTextOfLatestToast());
        register(register, "13700000000", "abc123", "abc124");
        assertEquals("两次密码不一样", ShadowToast.getTextOfLatestToast());
        // 13900000000 is the account the login tests use, so the server reports it taken and
        // nothing is saved.
        register(register, "13900000000", "abc123", "abc123");
        TestSupport.waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(register.isFinishing());
        assertSaved("", "");
    }
}
