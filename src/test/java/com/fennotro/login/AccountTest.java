package com.fennotro.login;

import static com.fennotro.Screens.open;
import static com.fennotro.Screens.text;
import static com.fennotro.Screens.toastIs;
import static com.fennotro.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.fennotro.Idle;
import com.fennotro.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import start.ServerProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFennotro.class)
public class AccountTest {
    /**
     * The seeded account's mobile number. Login stores it in preferences, and SMS codes for
     * password resets are sent to it.
     */
    private static final String MOBILE = "13800138000";

    /**
     * Each test clears the last toast, so a toast left over from an earlier test cannot satisfy
     * its checks.
     */
    @Before
    public void server() throws Exception {
        ServerProcess.ensureRunning();
        ShadowToast.reset();
    }

    /**
     * The link is a ClickableSpan inside the text, so its onClick is called directly, with the
     * TextView as a tap would pass it. Only the first span is used, and text with no span throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void clickLink(Activity activity, int id) {
        TextView link = (TextView) activity.findViewById(id);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
    }

    private static AccountLoginActivity login(String id, String password) throws Exception {
        return com.fennotro.Accounts.login(id, password);
    }

    private static String lastSmsCode() throws Exception {
        return com.fennotro.Accounts.lastSmsCode(MOBILE);
    }

    /** Asks for an SMS code and sets a new password with it, as FindByMessageFragment does. */
    private static Activity resetBySms(String code, String password) throws Exception {
        // Opens recovery in the by-message mode, the same intent that the select dialog sends.
        Activity activity = open(FindPasswordActivity.class, new Intent()
                .putExtra(FindPasswordActivity.EXTRA_FIND_METHOD, FindPasswordActivity.METHOD_BY_MESSAGE));
        type(activity, R.id.input_phone_et, MOBILE);
        // A null code means a real code is requested. The previous last code is kept, so the wait
        // ends only when a newer code appears in the server log.
        if (code == null) {
            String before = lastSmsCode();
            activity.findViewById(R.id.send_verify_btn).performClick();
            toastIs(activity.getString(R.string.request_verify_successed));
            // lastSmsCode is null until the first code is ever sent, so it is checked for null
            // before it is compared with the earlier code.
            Idle.until(() -> lastSmsCode() != null && !lastSmsCode().equals(before));
            code = lastSmsCode();
        }
        type(activity, R.id.input_verify_code_et, code);
        type(activity, R.id.input_password_et, password);
        activity.findViewById(R.id.confirm_find_btn).performClick();
        // The prompt view appears both on success and on failure, so the callers read its text to
        // tell the two apart.
        Idle.until(() -> activity.findViewById(R.id.by_message_prompt).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void welcomeOpensEachScreenAndReturnsTheAccount() throws Exception {
        // QtActivity is opened with no intent, and it gives the Context that the welcome intent is
        // built from.
        QtActivity qt = open(QtActivity.class, null);
        // The launch goes through the Qt side's entry point. Robolectric records the start instead
        // of running it, so the welcome screen is opened by hand from the captured intent.
        Fennotro.nativeStartActivityForResult(new Intent(qt, MWelcomeActivity.class), 7);
        ShadowActivity.IntentForResult fromQt = shadowOf(qt).getNextStartedActivityForResult();
        assertEquals(7, fromQt.requestCode);
        MWelcomeActivity welcome = open(MWelcomeActivity.class, fromQt.intent);

        welcome.findViewById(R.id.help_btn).performClick();
        Intent help = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AccountHelpActivity.class.getName(), help.getComponent().getClassName());
        // The help text has no id, so it is reached as the first child of the first child of the
        // content view.
        android.view.ViewGroup content = open(AccountHelpActivity.class, help).findViewById(android.R.id.content);
        TextView helpText = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(qt.getString(R.string.account_help_text), helpText.getText().toString());

        welcome.findViewById(R.id.regist_btn).performClick();
        assertEquals(MWelcomeActivity.REQUEST_ACCOUNT_CREATE, shadowOf(welcome).getNextStartedActivityForResult().requestCode);
        welcome.findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(AccountLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());

        // Login runs in its own AccountLoginActivity instance. receiveResult then hands its
        // outcome to the welcome screen, as Android would on return.
        AccountLoginActivity login = login("demo@mail.example", "demo1234");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(welcome).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        Intent result = shadowOf(welcome).getResultIntent();
        // The welcome screen passes the account, uid and vip flag back to its caller. The default
        // of true in the vip check proves that a false value was really set.
        assertEquals("demo@mail.example", result.getStringExtra("fennotro_account"));
        assertEquals("10001", result.getStringExtra("fennotro_uid"));
        assertFalse(result.getBooleanExtra("vip", true));

        // A fresh welcome screen from the same intent shows that skip finishes it without logging
        // in.
        MWelcomeActivity again = open(MWelcomeActivity.class, fromQt.intent);
        again.findViewById(R.id.skip_btn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginStoresTheAccountAndLogsIntoChat() throws Exception {
        AccountLoginActivity activity = login("demo@mail.example", "demo1234");
        assertEquals(activity.getString(R.string.fennotro_login_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SharedPreferences pref = activity.getSharedPreferences("fennotro", Context.MODE_PRIVATE);
        assertEquals("10001", pref.getString("fennotro_uid", null));
        assertEquals("demo@mail.example", pref.getString("fennotro_account", null));
        // Role 1 is what the seeded account's login stores.
        assertEquals(1, pref.getInt("fennotro_role", 0));
        assertEquals(MOBILE, pref.getString("mobile", null));
        // These values vary from one login to another, so only their presence is checked.
        for (String key : new String[] {"token", "zhName", "vip", "is_real", "ispaypassword"})
            assertTrue(key, pref.contains(key));
        // A successful login also signs the same uid into the chat client.
        assertEquals("10001", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordShakesAndNoAnswerFails() throws Exception {
        AccountLoginActivity activity = login("demo@mail.example", "not-the-password");
        String toast = ShadowToast.getTextOfLatestToast();
        // A server refusal gives "<failed>, <reason>". The length check makes sure the reason
        // after ", " is not empty.
        assertTrue(toast, toast.startsWith(activity.getString(R.string.fennotro_login_failed) + ", "));
        assertTrue(toast.length() > activity.getString(R.string.fennotro_login_failed).length() + 2);
        EditText password = (EditText) activity.findViewById(R.id.login_password);
        // A wrong password shakes the password field once and clears it; the screen stays open.
        assertEquals(1, shadowOf(password).getAnimations().size());
        assertEquals("", password.getText().toString());
        assertFalse(activity.isFinishing());

        AccountLoginActivity unknown = login("nobody@mail.example", "demo1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.fennotro_login_failed) + ", "));
        // An unknown account gets the same failure toast but no shake, so the shake applies only
        // to a wrong password.
        assertEquals(0, shadowOf((View) unknown.findViewById(R.id.login_password)).getAnimations().size());

        // The screen turns while logging in: Android makes the new screen's loading dialog again and
        // shows it (restoreManagedDialogs, which the host leaves out); that screen has no login task.
        Dialog restored = open(AccountLoginActivity.class, null).onCreateDialog(AccountLoginActivity.LOADING_DIALOG_ID);
        // The dialog is shown and dismissed, and the looper is idled so the dismiss callbacks run.
        // The test passes as long as none of this throws without a login task.
        restored.show();
        restored.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowToast.reset();
        // handleLoginResult is called directly with null, as when no answer comes back. In that
        // case the toast is the bare failure text, with no reason after it.
        activity.showDialog(AccountLoginActivity.LOADING_DIALOG_ID);
        activity.handleLoginResult(activity, null);
        assertEquals(activity.getString(R.string.fennotro_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginLinksOpenRegisterAndForgotPassword() {
        AccountLoginActivity activity = open(AccountLoginActivity.class, null);
        clickLink(activity, R.id.free_register);
        ShadowActivity.IntentForResult register = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountCreateActivity.class.getName(), register.intent.getComponent().getClassName());
        clickLink(activity, R.id.forgot_password);
        // The select dialog fragment is committed asynchronously, so the looper must be idled
        // before the lookup by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("select") instanceof SelectDialogFragment);

        DialogFragment select = (DialogFragment) activity.getFragmentManager().findFragmentByTag("select");
        // The by-message choice starts FindPasswordActivity with METHOD_BY_MESSAGE.
        select.getDialog().findViewById(R.id.by_message_btn).performClick();
        Intent find = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindPasswordActivity.METHOD_BY_MESSAGE, find.getStringExtra(FindPasswordActivity.EXTRA_FIND_METHOD));
    }

    @Test
    public void registerChecksThePasswordThenCreatesAnAccountThatLogsIn() throws Exception {
        AccountLoginActivity login = open(AccountLoginActivity.class, null);
        clickLink(login, R.id.free_register);
        ShadowActivity.IntentForResult toCreate = shadowOf(login).getNextStartedActivityForResult();
        AccountCreateActivity create = open(AccountCreateActivity.class, toCreate.intent);
        type(create, R.id.register_nickname, "Lin");
        // "12345" has 5 characters and the other has 19; both are refused locally with
        // password_invalid. The 9-character "lin123456" is accepted and goes to the server.
        for (String bad : new String[] {"12345", "1234567890123456789"}) {
            ShadowToast.reset();
            type(create, R.id.register_password, bad);
            create.findViewById(R.id.register_register).performClick();
            assertEquals(create.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        }
        type(create, R.id.register_password, "lin123456");
        create.findViewById(R.id.register_register).performClick();
        // Registration waits for the server, which is done once the result screen is started for a
        // result.
        Idle.until(() -> shadowOf(create).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult shown = shadowOf(create).getNextStartedActivityForResult();
        RegisterResultActivity result = open(RegisterResultActivity.class, shown.intent);
        String newId = text(result, R.id.result_fennotro_id);
        assertFalse(newId.isEmpty());
        assertEquals("lin123456", text(result, R.id.result_password));

        result.findViewById(R.id.enter_fennotro).performClick();
        // Results are chained back by hand: result screen to create screen to login screen. The
        // new id then appears in the login field.
        shadowOf(create).receiveResult(shown.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(create.isFinishing());
        shadowOf(login).receiveResult(toCreate.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertEquals(newId, text(login, R.id.login_mofingid));

        // Logging in with the new id shows that the account really exists on the server.
        AccountLoginActivity again = login(newId, "lin123456");
        assertEquals(again.getString(R.string.fennotro_login_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findPasswordByMail() throws Exception {
        Intent byMail = new Intent().putExtra(FindPasswordActivity.EXTRA_FIND_METHOD, FindPasswordActivity.METHOD_BY_EMAIL);
        Activity activity = open(FindPasswordActivity.class, byMail);
        // A malformed address is refused locally, so the toast is there at once without waiting.
        type(activity, R.id.input_email_et, "not an address");
        activity.findViewById(R.id.confirm_find_btn).performClick();
        assertEquals(activity.getString(R.string.input_email_first), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.input_email_et, "nobody@mail.example");
        activity.findViewById(R.id.confirm_find_btn).performClick();
        // Whether the address exists is known only from the server, so toastIs waits for the
        // reply.
        toastIs(activity.getString(R.string.email_not_exist));

        type(activity, R.id.input_email_et, "demo@mail.example");
        activity.findViewById(R.id.confirm_find_btn).performClick();
        // On success the prompt is shown and the address field is hidden. The same confirm button
        // then finishes the screen.
        Idle.until(() -> activity.findViewById(R.id.by_email_prompt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.input_email_et).getVisibility());
        activity.findViewById(R.id.confirm_find_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findPasswordBySms() throws Exception {
        Activity empty = open(FindPasswordActivity.class, new Intent()
                .putExtra(FindPasswordActivity.EXTRA_FIND_METHOD, FindPasswordActivity.METHOD_BY_MESSAGE));
        type(empty, R.id.input_phone_et, MOBILE);
        // With no verification code, the local check shows the code hint before any request.
        empty.findViewById(R.id.confirm_find_btn).performClick();
        assertEquals(empty.getString(R.string.input_verify_code_hint), ShadowToast.getTextOfLatestToast());
        // A number that the phone pattern takes, with a plus and spaces, reaches the server as typed.
        type(empty, R.id.input_phone_et, "+86 138 0013 8000");
        empty.findViewById(R.id.send_verify_btn).performClick();
        // The server's refusal reason follows the failure text after ". ".
        toastIs(empty.getString(R.string.request_verify_failed) + ". invalid mobile number");

        // A wrong code gives "<failed> <reason>", and the length check makes sure the reason is
        // not empty.
        Activity wrong = resetBySms("000000", "fresh-pass9");
        String failed = text(wrong, R.id.by_message_prompt);
        assertTrue(failed, failed.startsWith(wrong.getString(R.string.change_passwd_failed) + " "));
        assertTrue(failed.length() > wrong.getString(R.string.change_passwd_failed).length() + 1);

        // A null code makes resetBySms request a real code, so this reset succeeds.
        Activity done = resetBySms(null, "fresh-pass9");
        assertEquals(done.getString(R.string.change_passwd_successed), text(done, R.id.by_message_prompt));
        done.findViewById(R.id.confirm_find_btn).performClick();
        assertTrue(done.isFinishing());
        // Logging in with the new password shows that the server applied the change.
        login("demo@mail.example", "fresh-pass9");
        assertEquals(done.getString(R.string.fennotro_login_succeed), ShadowToast.getTextOfLatestToast());

        // Leaves the seeded password as the other tests expect it.
        ShadowToast.reset();
        // Sets the password back to demo1234, which the other tests log in with.
        resetBySms(null, "demo1234");
    }

    @Test
    public void logOutClearsTheAccountAndTellsTheQtSide() throws Exception {
        login("demo@mail.example", "demo1234");
        // The list is cleared after login, so only intents sent by logOut are counted.
        ShadowFennotro.sReceived.clear();
        Fennotro.logOut();
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("fennotro", Context.MODE_PRIVATE);
        for (String key : new String[] {"fennotro_uid", "fennotro_account", "fennotro_role", "token", "zhName", "mobile", "vip", "is_real"})
            assertFalse(key, pref.contains(key));
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // Exactly one broadcast reaches the native receiver, and it carries the logout action.
        assertEquals(1, ShadowFennotro.sReceived.size());
        assertEquals("fennotro.intent.action.FENNOTRO_LOGOUT", ShadowFennotro.sReceived.get(0).getAction());
    }
}
