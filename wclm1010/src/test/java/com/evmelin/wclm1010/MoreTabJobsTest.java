/*
 * Drives the More tab of a logged-in app against the test server started by TestSupport. It checks
 * that each row opens its screen, and that the balance, recharge card, change password and invite
 * screens show and send what the server answers. Each test first calls logIn, which saves the
 * account, launches the main screen and selects the tab. Screens are then opened through open and
 * their fields filled through type. Server answers are awaited through toastAfter, balance or
 * waitFor, which pump the main looper until the asynchronous reply lands.
 */
package com.evmelin.wclm1010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evmelin.wclm1010.UI.activity.AbountActivity;
import com.evmelin.wclm1010.UI.activity.ChangePasswordActivity;
import com.evmelin.wclm1010.UI.activity.CooperationActivity;
import com.evmelin.wclm1010.UI.activity.DialSetActivity;
import com.evmelin.wclm1010.UI.activity.InviteActivity;
import com.evmelin.wclm1010.UI.activity.LoginActivity;
import com.evmelin.wclm1010.UI.activity.MyAccountActivity;
import com.evmelin.wclm1010.UI.activity.PayCardActivity;
import com.evmelin.wclm1010.UI.activity.SystemActivity;
import com.evmelin.wclm1010.tools.Preferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab and its balance, recharge card, change password and invite screens. */
public class MoreTabJobsTest extends TestSupport {

    /**
     * Account the test server accepts with PWD; a different saved password, as 654321 below, makes
     * its queries fail.
     */
    private static final String PHONE = "13900000000";
    private static final String PWD = "123456";
    // The seed account's 10.00 plus the day's sign-in bonus of 0.50, credited when the main screen shows.
    private static final String START_BALANCE = "10.50";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by logIn; open clicks rows on this screen, so logIn must run before open.
     */
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // The screens' requests answer first (closing their progress dialogs), not in the next test.
        answered();
    }

    private static void answered() throws Exception {
        // Done once no ProgressDialog is still showing; a screen that opened none passes at once.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Starts the app logged in and shows the More tab; the day's first sign-in asks for the bonus screen first: passed over. */
    private void logIn(String pwd) throws Exception {
        main = TestSupport.launchLoggedIn(PHONE, pwd);
        // The bonus screen is awaited only for the correct password; with another one the test
        // does not expect it, and waiting would fail after 10 s.
        if (pwd.equals(PWD)) {
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            // Consumed here so it is not the intent that open or startNext picks up later.
            shadowOf(app).getNextStartedActivity();
        }
        TestSupport.find(main, "tv_more").performClick();
    }

    /** Taps a row of the More tab and returns the screen it opens. */
    private Activity open(String row) {
        TestSupport.find(main, row).performClick();
        // startNext builds the activity from the latest started intent, so a row that starts
        // nothing yields null.
        return TestSupport.startNext();
    }

    /**
     * Each input field is a container whose inner et_clear view holds the text, so the given id
     * names the container, not the text view.
     */
    private static void type(Activity activity, String field, String text) {
        ((TextView) TestSupport.find(activity, field).findViewById(R.id.et_clear)).setText(text);
    }

    private static String text(Activity activity, String id) {
        return ((TextView) TestSupport.find(activity, id)).getText().toString();
    }

    /** Clicks and returns the message the screen then shows (waiting for the server's answer). */
    private static String toastAfter(View button) throws Exception {
        // Cleared first so a toast left from an earlier click does not end the wait at once.
        ShadowToast.reset();
        button.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String balance() throws Exception {
        // Opens a fresh account screen on each call, so the value read reflects any recharge made
        // before it; the balance view stays empty until the server's reply fills it.
        Activity account = open("rlyt_account");
        TestSupport.waitFor(() -> text(account, "tv_blance").length() > 0);
        return text(account, "tv_blance");
    }

    // Each row of the More tab opens its screen.
    @Test
    public void moreTabRowsOpenTheirScreens() throws Exception {
        logIn(PWD);
        Object[][] rows = {{"rlyt_account", MyAccountActivity.class}, {"rlyt_recharge_card", PayCardActivity.class},
                {"rlyt_password", ChangePasswordActivity.class}, {"rlyt_dial_set", DialSetActivity.class},
                {"rlyt_system", SystemActivity.class}, {"rlyt_cooperation", CooperationActivity.class},
                {"rlyt_about", AbountActivity.class}, {"rlyt_invite", InviteActivity.class}};
        for (Object[] row : rows) {
            // The row id doubles as the assertion message, so a failure names the row.
            assertEquals((String) row[0], row[1], open((String) row[0]).getClass());
        }
    }

    // The balance screen shows the phone, balance and validity date from the server.
    @Test
    public void balanceShowsPhoneBalanceAndValidity() throws Exception {
        logIn(PWD);
        Activity account = open("rlyt_account");
        TestSupport.waitFor(() -> text(account, "tv_blance").length() > 0);
        assertEquals(PHONE, text(account, "tv_phone"));
        assertEquals(START_BALANCE, text(account, "tv_blance"));
        // Only the yyyy-MM-dd shape is checked, since the date itself comes from the server.
        assertTrue(text(account, "tv_validay"), text(account, "tv_validay").matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void balanceWithWrongSavedPasswordSaysQueryFailed() throws Exception {
        // A saved password the server rejects; logIn then skips the bonus wait.
        logIn("654321");
        Activity account = open("rlyt_account");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查询失败", ShadowToast.getTextOfLatestToast());
        // The balance view is left empty when the query fails.
        assertEquals("", text(account, "tv_blance"));
    }

    // A good card is credited, and the balance screen shows it.
    @Test
    public void rechargeCardCreditsTheBalance() throws Exception {
        logIn(PWD);
        Activity pay = open("rlyt_recharge_card");
        type(pay, "et_cardnum", "80000001");
        type(pay, "et_cardpwd", "111111");
        assertEquals("充值成功", toastAfter(TestSupport.find(pay, "bt_charge")));
        // 10.50 at start plus the card's credit: 60.50 means card 80000001 adds 50.00.
        assertEquals("60.50", balance());
    }

    @Test
    public void rechargeRefusesEmptyFieldsWrongAndUsedCards() throws Exception {
        logIn(PWD);
        Activity pay = open("rlyt_recharge_card");
        View charge = TestSupport.find(pay, "bt_charge");
        // Checks run in order: card number, then card password, then the server, and each click
        // stops at the first one that fails.
        assertEquals("请输入卡号", toastAfter(charge));
        type(pay, "et_cardnum", "80000002");
        assertEquals("请输入卡密", toastAfter(charge));
        type(pay, "et_cardpwd", "111111");
        // The server refuses 80000002 with 111111; 222222 is the password it accepts.
        assertEquals("充值失败,卡号或卡密不正确", toastAfter(charge));
        type(pay, "et_cardpwd", "222222");
        assertEquals("充值成功", toastAfter(charge));
        // The same card used a second time is refused, so it credits once: 10.50 plus 20.00 gives
        // 30.50.
        assertEquals("充值失败,卡号或卡密不正确", toastAfter(charge));
        assertEquals("30.50", balance());
    }

    // The new password is saved and accepted at the next login.
    @Test
    public void changePasswordSavesTheNewOneForTheNextLogin() throws Exception {
        logIn(PWD);
        Activity change = open("rlyt_password");
        type(change, "et_opwd", PWD);
        // The ampersand and space would break a raw query string, so the new password must still
        // reach the server whole.
        type(change, "et_npwd", "65&4 321");
        type(change, "et_spwd", "65&4 321");
        assertEquals("修改成功", toastAfter(TestSupport.find(change, "bt_set")));
        assertTrue(change.isFinishing());
        Preferences preferences = new Preferences(app);
        assertEquals("65&4 321", preferences.getPreferenceStringValue("my_password"));
        assertEquals("the new password serves at once", START_BALANCE, balance());

        // Clearing the saved phone makes the launcher open the login screen instead of the main
        // one, so the new password is checked through a real login.
        preferences.setPreferenceStringValue("my_phone", "");
        Activity login = TestSupport.launch();
        ((TextView) TestSupport.find(login, "et_login_phone")).setText(PHONE);
        ((TextView) TestSupport.find(login, "et_login_pwd")).setText("65&4 321");
        TestSupport.find(login, "bt_login").performClick();
        // The login screen closes once the server accepts, and it has asked for the main screen by
        // then.
        TestSupport.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusesEmptyMismatchedAndWrongOld() throws Exception {
        logIn(PWD);
        Activity change = open("rlyt_password");
        View set = TestSupport.find(change, "bt_set");
        // Checks fire in order: empty old password, empty new one, mismatched confirmation, then
        // the server rejecting a wrong old password.
        assertEquals("原密码不能为空", toastAfter(set));
        type(change, "et_opwd", "111111");
        assertEquals("新密码不能为空", toastAfter(set));
        type(change, "et_npwd", "654321");
        type(change, "et_spwd", "654320");
        assertEquals("两次密码不一致", toastAfter(set));
        type(change, "et_spwd", "654321");
        assertEquals("修改失败", toastAfter(set));
        // A refused change leaves the saved password as it was, so the balance query below still
        // succeeds.
        assertEquals(PWD, new Preferences(app).getPreferenceStringValue("my_password"));
        assertEquals(START_BALANCE, balance());
    }

    // The invite text from the server goes into an SMS.
    @Test
    public void inviteSendsTheServersTextBySms() throws Exception {
        logIn(PWD);
        Activity invite = open("rlyt_invite");
        // The invite text arrives asynchronously from the server.
        TestSupport.waitFor(() -> text(invite, "tv_content").length() > 0);
        assertEquals("我在用一款省钱的回拨电话，通话清晰又便宜，注册就送话费，快来试试吧！", text(invite, "tv_content"));
        TestSupport.find(invite, "bt_invite").performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // No recipient is set; the screen's text goes in the sms_body extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text(invite, "tv_content"), sms.getStringExtra("sms_body"));
    }

    @Test
    public void inviteWithoutTextSendsNothing() throws Exception {
        logIn(PWD);
        // Stopping the server before the screen opens makes its content request fail.
        server.stop();
        Activity invite = open("rlyt_invite");
        // Waits for the failed request's progress dialog to close, so the click below sees the
        // final state.
        answered();
        assertEquals("邀请内容获取失败,请稍后重试", toastAfter(TestSupport.find(invite, "bt_invite"))); // and asks again
        // With no text, no SMS intent is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
