/*
 * Robolectric tests that drive the withdrawal screens end to end: entering a bank card, checking
 * the amount and the pay password, setting or resetting a pay password by SMS, paying out to the
 * card or through WithdrawZhifubaoActivity, and paging the withdrawal history. Each test logs in
 * through Accounts, opens screens with Screens.open, and uses Idle.until on a condition before
 * asserting the same condition. Dialogs are reached through ShadowDialog.getLatestDialog or the
 * static dialog fields of MWithDrawEditActivity, so steps must keep their order: a dialog must be
 * showing before its fields are typed into. Static state in FennotroRequest outlives a test, which
 * is why start() resets it first.
 */
package com.fennotro.module.withdraw;

import static com.fennotro.Screens.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fennotro.Accounts;
import com.fennotro.Idle;
import com.fennotro.R;
import com.fennotro.Screens;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    /** As in a new process: the launcher sets up the request queue; nothing of an account is loaded yet. */
    @Before
    public void start() throws Exception {
        // Clears the account, user info and bank-card flag a previous test may have left in these
        // static fields, so every test starts logged out and refetches the card.
        FennotroRequest.MyAccount = new Account();
        FennotroRequest.MyBankAccountNeedRefresh = true;
        FennotroRequest.userInfo = null;
        // Runs after the reset, so the launch sees the cleared fields.
        Screens.launch();
    }

    /**
     * Opens the activity with null as the second argument to Screens.open, which the tests use for
     * screens that need no extras.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        return Screens.open(cls, null);
    }

    /**
     * Finds the view in an Activity or a Dialog; any other root falls to the Dialog cast and
     * throws ClassCastException. The cast to TextView lets it fill EditText fields too.
     */
    private static void type(Object root, int id, String text) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        ((TextView) view).setText(text);
    }

    private static void click(Object root, int id) {
        // Resets the toasts before the click, so the latest toast afterwards is one this click
        // raised and not one left from an earlier step.
        ShadowToast.reset();
        (root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id)).performClick();
    }

    /**
     * Reads the standard android.R.id.message view; a dialog without it makes this throw
     * NullPointerException, which is why dialogSays checks that the view exists before calling it.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a new dialog with that message. */
    private static Dialog dialogSays(String text) throws Exception {
        // Only the latest dialog is checked. An earlier dialog with the same text that is still
        // latest and showing would also pass, so callers dismiss each dialog once it has been
        // checked.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && text.equals(message(ShadowDialog.getLatestDialog())));
        assertEquals(text, message(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    private static void showing(Dialog dialog) throws Exception {
        // Takes the dialog the caller already holds rather than the latest one, so it works for
        // the static dialogs that MWithDrawEditActivity keeps.
        Idle.until(dialog::isShowing);
        assertTrue(dialog.isShowing());
    }

    /** Submits the amount and picks the way to withdraw: 1 Alipay, 2 bank card. */
    private static void withdraw(MWithDrawEditActivity activity, String amount, int way) {
        type(activity, R.id.withdraw_edit, amount);
        // w3 submits the amount; the chooser that opens is taken to be the latest dialog and must
        // be an AlertDialog with a list, or the cast fails.
        activity.findViewById(R.id.w3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, way, way);
    }

    /**
     * Expects dialog_password to be open already; withdraw to a bank card with a pay password set
     * leads to it.
     */
    private static void payPassword(String password) {
        type(MWithDrawEditActivity.dialog_password, R.id.password, password);
        click(MWithDrawEditActivity.dialog_password, R.id.ok);
    }

    /** Enters a new pay password twice in the set dialog; a mismatch first shows its error. */
    private static void newPayPassword(String password) throws Exception {
        // The dialog field is read inside the lambda because it is assigned only once the set
        // dialog is created.
        Idle.until(() -> MWithDrawEditActivity.dialog_password_set.isShowing());
        Dialog set = MWithDrawEditActivity.dialog_password_set;
        assertTrue(set.isShowing());
        type(set, R.id.password, password);
        // The first entry of the password only shows the tip asking for it again.
        assertEquals(View.VISIBLE, set.findViewById(R.id.tip1).getVisibility());
        // Picks a value that surely differs from the password: "999999", or "000000" when the
        // password is itself "999999". For "135790" the second entry is "999999", and the mismatch
        // must show error_msg.
        type(set, R.id.password, "999999".equals(password) ? "000000" : "999999");
        assertEquals(View.VISIBLE, set.findViewById(R.id.error_msg).getVisibility());
        // Two matching entries follow the error so the dialog can accept the password on ok.
        type(set, R.id.password, password);
        type(set, R.id.password, password);
        click(set, R.id.ok);
        showing(MWithDrawEditActivity.dialog_password_set_finish);
        // ispaypassword set to true shows the new password is known to FennotroRequest, so later
        // withdrawals ask for it instead of opening the set dialog.
        assertTrue(FennotroRequest.ispaypassword);
    }

    @Test
    public void bankCardIsEnteredOnceThenShownReadOnly() throws Exception {
        String uid = Accounts.create("pass1234");
        Accounts.login(uid, "pass1234");
        BankEditActivity edit = open(BankEditActivity.class);
        // Waits for the account balance "0.00" so the screen has its account data before the card
        // state is checked.
        Idle.until(() -> "0.00".equals(FennotroRequest.MyAccount.money));
        assertEquals(View.GONE, edit.findViewById(R.id.account_bank_tip).getVisibility());
        assertTrue(edit.findViewById(R.id.account_id_edit).isEnabled());
        String[] banks = edit.getResources().getStringArray(R.array.bank_array);
        // Index 2 is picked from the bank list and must appear in the bank name field, matching
        // bank_array from the same resources.
        click(edit, R.id.bank_name_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(banks[2], ((EditText) edit.findViewById(R.id.bank_name_edit)).getText().toString());
        // Submitting with only the bank chosen must give the empty-field toast.
        click(edit, R.id.submit_button);
        toastIs(edit.getString(R.string.modify_bankinfo_empty));
        type(edit, R.id.account_name_edit, "李华");
        type(edit, R.id.province_name_edit, "上海");
        type(edit, R.id.city_name_edit, "上海");
        type(edit, R.id.account_bank_edit, "徐汇支行");
        type(edit, R.id.account_id_edit, "6222000011112222");
        // The confirmation differs from the card number in its last digit only, which must be
        // enough to give the mismatch toast.
        type(edit, R.id.account_confirm_edit, "6222000011112223");
        click(edit, R.id.submit_button);
        toastIs(edit.getString(R.string.modify_bankinfo_bankiderr));
        type(edit, R.id.account_confirm_edit, "6222000011112222");
        click(edit, R.id.submit_button);
        // Saving needs the positive button of the confirm dialog that submit shows; the success
        // toast comes only after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs(edit.getString(R.string.modify_bankinfo_ok));

        // A fresh screen for the same account shows the tip, hides submit and fills the locked
        // fields with the saved number and bank.
        BankEditActivity shown = open(BankEditActivity.class);
        Idle.until(() -> shown.findViewById(R.id.account_bank_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shown.findViewById(R.id.submit_button).getVisibility());
        assertFalse(shown.findViewById(R.id.account_id_edit).isEnabled());
        assertEquals("6222000011112222", ((EditText) shown.findViewById(R.id.account_id_edit)).getText().toString());
        assertEquals(banks[2], ((EditText) shown.findViewById(R.id.bank_name_edit)).getText().toString());
        // Back goes up to the parent that the manifest names (the host does not carry out navigateUpTo).
        assertEquals(QtActivity.class.getName(), NavUtils.getParentActivityName(shown));
        // Pressing Back is the last step; the test only needs it to run without throwing.
        shown.onBackPressed();
    }

    /** The Qt side logs out and another account logs in: its own card and balance are fetched. */
    @Test
    public void cardAndBalanceFollowTheAccountAfterLogOut() throws Exception {
        // The first account is loaded before the logout, so the later screen must fetch the second
        // account's own card rather than show the first one's.
        Accounts.login(Accounts.create("pass1234"), "pass1234");
        open(BankEditActivity.class);
        Idle.until(() -> "0.00".equals(FennotroRequest.MyAccount.money));
        Fennotro.logOut();
        VolleyError[] error = {null};
        // After the logout, a fetch with the old uid and the token "expired" must reach
        // onErrorResponse; the array lets the anonymous listener hand the error back to the test.
        FennotroRequest.requestMyAccount(AccountLoginActivity.sUid, "expired", new FennotroRequest.RequestFinishListener() {
            @Override
            public void onRequestFinished() {
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                error[0] = e;
            }
        });
        Idle.until(() -> error[0] != null);
        assertNotNull("a refused fetch tells its caller", error[0]);
        // The sample account has a stored card, so its number must replace the empty card of the
        // account logged in before.
        Accounts.login("demo@mail.example", "demo1234");
        BankEditActivity shown = open(BankEditActivity.class);
        Idle.until(() -> shown.findViewById(R.id.account_bank_tip).getVisibility() == View.VISIBLE);
        assertEquals("6222020200112233445", ((EditText) shown.findViewById(R.id.account_id_edit)).getText().toString());
        // A 12.5 withdrawal to the card must reach the pay-password dialog, so the card and
        // balance were loaded for this account.
        withdraw(open(MWithDrawEditActivity.class), "12.5", 2);
        showing(MWithDrawEditActivity.dialog_password);
    }

    /** The sample account: amount checks, a wrong pay password, "forgot" by SMS, then to the card. */
    @Test
    public void withdrawChecksAmountAndPayPasswordThenPaysToTheBankCard() throws Exception {
        Accounts.login("demo@mail.example", "demo1234");
        MWithDrawEditActivity activity = open(MWithDrawEditActivity.class);
        // Both the user info and the balance are needed before the amount checks, since the
        // messages depend on the loaded account.
        Idle.until(() -> FennotroRequest.userInfo != null && FennotroRequest.MyAccount.money != null);
        // The v15 preset fills in 1500.
        click(activity, R.id.v15);
        assertEquals("1500", ((EditText) activity.findViewById(R.id.withdraw_edit)).getText().toString());
        // Each row pairs an input with the name of a string resource; getIdentifier turns the name
        // into an id, and a missing name gives 0, making getString throw.
        String[][] amounts = {{"", "withdraw_txt_requre"}, {"0.5", "withdraw_requre_800"}, {"99999", "withdraw_requre_small"}};
        for (String[] amount : amounts) {
            type(activity, R.id.withdraw_edit, amount[0]);
            click(activity, R.id.w3);
            int id = activity.getResources().getIdentifier(amount[1], "string", activity.getPackageName());
            dialogSays(activity.getString(id)).dismiss();
        }

        withdraw(activity, "12.5", 2);
        showing(MWithDrawEditActivity.dialog_password);
        // "000000" is a wrong password for the sample account and must give the error dialog.
        payPassword("000000");
        dialogSays("支付密码输入错误").dismiss();

        // A code asked for and its dialog cancelled: the right pay password still leads to the card.
        withdraw(activity, "12.5", 2);
        click(MWithDrawEditActivity.dialog_password, R.id.forget_password);
        Dialog reset = MWithDrawEditActivity.dialog_password_reset;
        // Requesting a code and then cancelling the reset must leave the normal password path
        // working.
        click(reset, R.id.getVerifyNum);
        toastIs(activity.getString(R.string.mobile_sendverify_success));
        click(reset, R.id.cancel);
        withdraw(activity, "12.5", 2);
        payPassword("123456");
        Idle.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bankid) != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bankid));
        ShadowDialog.getLatestDialog().dismiss();
        // Advances the main looper's clock by 62 seconds, so anything the app posted with a delay
        // of up to that span has run before a code is requested again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));

        withdraw(activity, "12.5", 2);
        click(MWithDrawEditActivity.dialog_password, R.id.forget_password);
        showing(reset);
        // The reset dialog shows the phone number stored for the account.
        assertEquals("13800138000", ((TextView) reset.findViewById(R.id.phone_num)).getText().toString());
        // The code sent earlier is kept so the wait below goes on until a different code is
        // recorded, and the fresh code is typed, not the one from the cancelled request.
        String before = Accounts.lastSmsCode("13800138000");
        click(reset, R.id.getVerifyNum);
        Idle.until(() -> Accounts.lastSmsCode("13800138000") != null && !Accounts.lastSmsCode("13800138000").equals(before));
        type(reset, R.id.verify_num, Accounts.lastSmsCode("13800138000"));
        click(reset, R.id.ok);
        // The verified code opens the set dialog; the new password "135790" then replaces
        // "123456".
        newPayPassword("135790");
        MWithDrawEditActivity.dialog_password_set_finish.dismiss();

        withdraw(activity, "12.5", 2);
        payPassword("135790");
        Idle.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bankid) != null);
        // The confirm dialog shows the stored name and card number; confirming it and then the
        // success dialog finishes the activity.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("王明", ((TextView) confirm.findViewById(R.id.name)).getText().toString());
        assertEquals("6222020200112233445", ((TextView) confirm.findViewById(R.id.bankid)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) dialogSays(activity.getString(R.string.withdraw_requre_ok))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /** A new account sets its pay password by SMS, then withdraws to Alipay. */
    @Test
    public void newAccountSetsPayPasswordBySmsThenWithdrawsToAlipay() throws Exception {
        String uid = Accounts.create("pass1234");
        // Earnings of "200" show up as the balance "200.00", which the wait below checks.
        Accounts.setEarnings(uid, "200");
        Accounts.login(uid, "pass1234");
        MWithDrawEditActivity activity = open(MWithDrawEditActivity.class);
        Idle.until(() -> "200.00".equals(FennotroRequest.MyAccount.money) && FennotroRequest.userInfo != null);
        // A new account has no pay password, so withdrawing opens the verify dialog instead of
        // dialog_password.
        withdraw(activity, "20", 1);
        Dialog verify = MWithDrawEditActivity.dialog_password_set_verify;
        showing(verify);
        // A ten-digit number gives the mobile_err toast before any code is sent.
        type(verify, R.id.phone_num, "1380013800");
        click(verify, R.id.getVerifyNum);
        toastIs(activity.getString(R.string.mobile_err));
        // 13800138000 is the sample account's phone, so it must be refused as already in use.
        type(verify, R.id.phone_num, "13800138000");
        click(verify, R.id.getVerifyNum);
        dialogSays(activity.getString(R.string.mobile_verify_err_isexsts)).dismiss();
        // Builds an 11-digit number unique to the new account: uid "42" gives "15800000042".
        // Integer.parseInt throws if the uid is not numeric.
        String number = String.format("158%08d", Integer.parseInt(uid));
        type(verify, R.id.phone_num, number);
        click(verify, R.id.getVerifyNum);
        toastIs(activity.getString(R.string.mobile_sendverify_success));
        type(verify, R.id.verify_num, Accounts.lastSmsCode(number));
        click(verify, R.id.ok);
        newPayPassword("864200");
        MWithDrawEditActivity.dialog_password_set_finish.dismiss();

        withdraw(activity, "20", 1);
        payPassword("864200");
        // Peeking waits for the start without using it up; getNextStartedActivity then takes it
        // for the check.
        Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WithdrawZhifubaoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The started intent is only recorded, not run, so the screen is opened directly.
        WithdrawZhifubaoActivity alipay = open(WithdrawZhifubaoActivity.class);
        // Each row holds name, account, repeat and expected message; the last row differs in its
        // final character, which must count as a mismatch.
        String[][] inputs = {{"", "", "", "请输入姓名."}, {"李华", "", "", "请输入支付宝账号."},
                {"李华", "lihua@mail.example", "lihua@mail.exampl", "两次输入的支付宝账号不匹配."}};
        for (String[] input : inputs) {
            type(alipay, R.id.name, input[0]);
            type(alipay, R.id.acount, input[1]);
            type(alipay, R.id.reinput, input[2]);
            click(alipay, R.id.submit_button);
            dialogSays(input[3]).dismiss();
        }
        // Only the repeat is fixed; name and account stay from the last row.
        type(alipay, R.id.reinput, "lihua@mail.example");
        click(alipay, R.id.submit_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) dialogSays(alipay.getString(R.string.withdraw_requre_ok))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(alipay::isFinishing);
        assertTrue(alipay.isFinishing());
    }

    @Test
    public void historyPagesWithdrawalsWithTheirStateAndRefreshes() throws Exception {
        Accounts.login("demo@mail.example", "demo1234");
        WithdrawListActivity list = open(WithdrawListActivity.class);
        // The adapter holds other rows besides withdrawals, so the wait is on more than 10 items
        // and the first withdrawal is searched for by type.
        Idle.until(() -> list.mListView.getCount() > 10);
        android.widget.ListAdapter rows = list.mListView.getAdapter();
        int first = 0;
        while (!(rows.getItem(first) instanceof AccountWithdraw))
            first++;
        // The first page holds 10 withdrawals and reports more to come.
        assertEquals(10, countRows(list));
        assertTrue(FennotroRequest.WithdrawListPageManager.hasMoreData());
        for (int i = first; i < first + 10; i++) {
            AccountWithdraw w = (AccountWithdraw) rows.getItem(i);
            // State "2" maps to status2, "-1" to status1 and any other value to status0; a null
            // state would throw NullPointerException.
            String state = w.state.equals("2") ? list.getString(R.string.aboutme_withdraw_status2)
                    : w.state.equals("-1") ? list.getString(R.string.aboutme_withdraw_status1)
                    : list.getString(R.string.aboutme_withdraw_status0);
            View row = rows.getView(i, null, list.mListView);
            assertEquals(list.getString(R.string.withdraw_status) + ":" + state,
                    ((TextView) row.findViewById(R.id.status)).getText().toString());
        }

        // Clicking the last adapter row loads the next page; after it no more data is reported.
        rows.getView(rows.getCount() - 1, null, list.mListView).performClick();
        Idle.until(() -> countRows(list) > 10);
        assertFalse(FennotroRequest.WithdrawListPageManager.hasMoreData());

        // The first pull must cut the list back to one page, then a second page is loaded so the
        // second pull is also tested on a longer list.
        for (int pull = 0; pull < 2; pull++) {
            pullToRefresh(list.swipeRefreshLayout);
            Idle.until(() -> countRows(list) == 10 && !list.swipeRefreshLayout.isRefreshing());
            assertEquals(10, countRows(list));
            assertFalse(list.swipeRefreshLayout.isRefreshing());
            if (pull == 0) {
                rows.getView(rows.getCount() - 1, null, list.mListView).performClick();
                Idle.until(() -> countRows(list) > 10);
            }
        }

        // A new account has no withdrawals, so the empty view shows and no rows count.
        Accounts.login(Accounts.create("pass1234"), "pass1234");
        WithdrawListActivity empty = open(WithdrawListActivity.class);
        Idle.until(() -> empty.mEmptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, countRows(empty));
    }

    /** A user's pull: the layout takes none while it is refreshing; else it shows the spinner and tells its listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        if (layout.isRefreshing())
            return;
        layout.setRefreshing(true);
        // Reads the layout's private mListener by reflection and calls onRefresh directly;
        // getDeclaredField throws NoSuchFieldException if the support library has no field by that
        // name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Counts only AccountWithdraw items, leaving out any other rows the adapter adds, such as the
     * row clicked to load more.
     */
    private static int countRows(WithdrawListActivity list) {
        int rows = 0;
        for (int i = 0; i < list.mListView.getAdapter().getCount(); i++)
            if (list.mListView.getAdapter().getItem(i) instanceof AccountWithdraw)
                rows++;
        return rows;
    }
}
