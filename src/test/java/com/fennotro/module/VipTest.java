/*
 * End-to-end tests of the VIP request, phone-binding, pay-password and VIP store screens against a
 * launched app and test accounts. Each test logs in or creates accounts through Accounts, opens
 * screens with Screens.open, and drives them with click and type. Network-backed results are
 * awaited with Idle.until, then checked through toasts, view state and started intents. Later
 * steps in a test depend on earlier ones: a bound phone precedes setting the pay password, and
 * coins set on the account decide which purchase path follows.
 */
package com.fennotro.module;

import static com.fennotro.Screens.click;
import static com.fennotro.Screens.open;
import static com.fennotro.Screens.text;
import static com.fennotro.Screens.toastIs;
import static com.fennotro.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotro.Accounts;
import com.fennotro.Idle;
import com.fennotro.R;
import com.fennotro.Screens;
import com.fennotro.paylibrary.PaymentMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private QtActivity qt;

    @Before
    public void start() throws Exception {
        // Starts the app's main Qt activity, which the tests use as the context for their intents.
        qt = Screens.launch();
    }

    private Intent request() {
        // An offer of money "30" and type "vip". The price of 30.00 reappears in the
        // insufficient-coins toast.
        return new Intent(qt, VipRequestActivity.class).putExtra("money", "30").putExtra("vip_desc", "1个月")
                .putExtra("vid", "4901").putExtra("type", "vip");
    }

    private static Intent started(Activity activity) throws Exception {
        // Waits because the screens start the next activity only after a request returns. getNext
        // then consumes the intent, so each call sees a new one.
        Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void vipRequestShowsTheOfferCyclesInviterNumbersAndLooksUpVip() throws Exception {
        VipRequestActivity activity = open(VipRequestActivity.class, new Intent(qt, VipRequestActivity.class)
                .putExtra("money", "160").putExtra("vip_desc", "3个月").putExtra("vid", "7743").putExtra("type", "advancedvip"));
        // The tip joins vip_desc and money as "<desc>:<money>元".
        assertEquals("3个月:160元", text(activity, R.id.tip));
        assertEquals(activity.getString(R.string.vip_request_advanced_title), activity.getActionBar().getTitle());
        // The inviter numbers load asynchronously, and cycling through them needs all three.
        Idle.until(() -> FennotroRequest.AdNumList.size() == 3);
        // Four clicks go through the three loaded numbers and wrap back to the first.
        for (String number : new String[] {"800101", "800102", "800215", "800101"}) {
            click(activity, R.id.get_ad_num);
            assertEquals(number, ((EditText) activity.findViewById(R.id.ad_num)).getText().toString());
        }

        click(activity, R.id.getVip);
        // Asking for VIP with no number filled in shows a prompt instead of sending a lookup.
        toastIs(activity.getString(R.string.vip_fennotro_please));
        type(activity, R.id.fennotro_num, "10001");
        click(activity, R.id.getVip);
        // Account 10001 has no VIP, so only the no-VIP title becomes visible.
        Idle.until(() -> activity.findViewById(R.id.title_novip).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.title_vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_avip).getVisibility());
    }

    /** -21 opens phone binding, -22 the pay password, and with both the purchase is asked for. */
    @Test
    public void payPasswordCodesLeadThroughPhoneBindingAndPayPasswordToBuying() throws Exception {
        // A fresh account has no bound phone, no pay password and 0 coins, so the same button
        // leads through each missing step in turn.
        String uid = Accounts.create("pass1234");
        Accounts.login(uid, "pass1234");
        VipRequestActivity activity = open(VipRequestActivity.class, request());
        type(activity, R.id.fennotro_num, uid);
        click(activity, R.id.submit_button1);
        Intent bind = started(activity);
        assertEquals(MobileBindActivity.class.getName(), bind.getComponent().getClassName());

        MobileBindActivity binding = open(MobileBindActivity.class, bind);
        type(binding, R.id.mobile_num, "1380013800");
        click(binding, R.id.get_verify);
        // A ten-digit number fails the format check before any request is sent.
        toastIs(binding.getString(R.string.mobile_num_err));
        type(binding, R.id.mobile_num, "13800138000");
        click(binding, R.id.get_verify);
        // This number is already bound to another account.
        toastIs(binding.getString(R.string.mobile_verify_err_isexsts));
        // Building the number from the uid keeps it unique per account; uid 37 gives 15900000037.
        // This needs a numeric uid.
        String number = String.format("159%08d", Integer.parseInt(uid));
        type(binding, R.id.mobile_num, number);
        click(binding, R.id.get_verify);
        toastIs(binding.getString(R.string.mobile_sendverify_success));
        String code = Accounts.lastSmsCode(number);
        // The wrong code is picked so that it can never equal the real one.
        type(binding, R.id.verify_code, code.equals("000000") ? "111111" : "000000");
        click(binding, R.id.ok);
        toastIs(binding.getString(R.string.mobile_verify_err));
        type(binding, R.id.verify_code, code);
        click(binding, R.id.ok);
        Idle.until(binding::isFinishing);
        assertEquals(binding.getString(R.string.vip_bind_mobile_success), ShadowToast.getTextOfLatestToast());

        // With the phone bound, the same button now opens pay-password setup.
        click(activity, R.id.submit_button1);
        Intent set = started(activity);
        assertEquals(MobileSetPayPasswordActivity.class.getName(), set.getComponent().getClassName());
        MobileSetPayPasswordActivity setting = open(MobileSetPayPasswordActivity.class, set);
        type(setting, R.id.mobile_num, number);
        click(setting, R.id.get_verify);
        toastIs(setting.getString(R.string.mobile_sendverify_success));
        type(setting, R.id.verify_code, Accounts.lastSmsCode(number));
        type(setting, R.id.pay_password, "246810");
        type(setting, R.id.pay_password_again, "246811");
        click(setting, R.id.ok);
        // Passwords that differ are rejected locally.
        toastIs(setting.getString(R.string.pay_password_err));
        type(setting, R.id.pay_password_again, "246810");
        click(setting, R.id.ok);
        Idle.until(setting::isFinishing);
        assertEquals(setting.getString(R.string.vip_set_password_success), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.submit_button1);
        // With both steps done, the purchase itself is tried and fails on a balance of 0, and no
        // further screen starts.
        toastIs("not enough coins: balance 0.00, price 30.00");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static <T extends Fragment> T tab(VipMultiPageActivity host, Class<T> cls) {
        // The page container is the first fragment of the host, and the tabs are its children. A
        // missing tab fails the test with the class name.
        Fragment pages = host.getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : pages.getChildFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        throw new AssertionError(cls.getName());
    }

    /** Too few coins for the chosen period open top-up, which ends unpaid; enough coins buy it. */
    @Test
    public void vipStoreShowsPricesBenefitsAndBalanceAndBuysWithCoinsOnly() throws Exception {
        String uid = Accounts.create("pass1234");
        Accounts.login(uid, "pass1234");
        VipMultiPageActivity host = open(VipMultiPageActivity.class,
                new Intent(qt, VipMultiPageActivity.class).putExtra("viplevel", 1));
        View advanced = tab(host, AdvancedVipListFragment.class).getView();
        assertEquals(1, ((ViewPager) host.findViewById(R.id.pager)).getCurrentItem());
        // Prices, benefit titles and balance arrive from separate requests, so the test waits for
        // all three.
        Idle.until(() -> text(advanced, R.id.m12).equals("560魔币") && !text(advanced, R.id.vip_title5).isEmpty()
                && text(advanced, R.id.blance).endsWith("0.0"));
        assertEquals("720魔币", text(advanced, R.id.m12_));
        // The 720 original price is shown struck through beside the 560 offer.
        assertTrue((((TextView) advanced.findViewById(R.id.m12_)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("高级标识", text(advanced, R.id.vip_title5));
        assertEquals(host.getString(R.string.vip_tip) + "0.0", text(advanced, R.id.blance));
        for (int picture : new int[] {R.id.vip_adbar, R.id.vip_t1}) {
            ImageView view = (ImageView) advanced.findViewById(picture);
            // A resource id of -1 means the picture was loaded from downloaded data, not from a
            // placeholder resource.
            Idle.until(() -> view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1);
            assertEquals(-1, shadowOf(view.getDrawable()).getCreatedFromResId());
        }

        // Cleared so the toast checked next comes only from the purchase click.
        ShadowToast.reset();
        advanced.findViewById(R.id.submit_button).performClick();
        assertEquals(host.getString(R.string.vip_blance_small), ShadowToast.getTextOfLatestToast());
        // With 0 coins against 560, a too-small-balance toast appears and top-up opens for a
        // result, carrying the uid and the 560 price.
        Intent pay = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PaymentMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(Integer.parseInt(uid), pay.getIntExtra("uid", 0));
        assertEquals("560", pay.getStringExtra("price"));
        PaymentMainActivity payment = open(PaymentMainActivity.class, pay);
        click(payment, R.id.payment_pay);
        toastIs(payment.getString(R.string.payment_failed));
        assertTrue(payment.isFinishing());
        // A failed payment finishes the top-up with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());

        // The buyer leaves before the purchase answers: the answer finds no screen and changes nothing.
        Accounts.setCoins(uid, "60");
        // With 60 coins, the normal tab's 30-coin first period is affordable.
        VipListFragment leaving = tab(open(VipMultiPageActivity.class, new Intent(qt, VipMultiPageActivity.class)),
                VipListFragment.class);
        Idle.until(() -> text(leaving.getView(), R.id.blance).endsWith("60.0") && text(leaving.getView(), R.id.m1).equals("30魔币"));
        leaving.getView().findViewById(R.id.t1).performClick();
        boolean[] answered = {false};
        // Flags when the buyvip request finishes, whether it succeeded or failed, so the wait does
        // not depend on the removed fragment.
        Fennotro.mRequestQueue.addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains("/buyvip.json"));
        leaving.getView().findViewById(R.id.submit_button).performClick();
        // commitNow removes the fragment before the response arrives.
        leaving.getFragmentManager().beginTransaction().remove(leaving).commitNow();
        Idle.until(() -> answered[0]);
        assertTrue(answered[0]);

        VipMultiPageActivity again = open(VipMultiPageActivity.class, new Intent(qt, VipMultiPageActivity.class));
        View normal = tab(again, VipListFragment.class).getView();
        // On reopening, the balance of 30.0 shows the earlier purchase took 30 of the 60 coins,
        // even with no screen there to receive the answer.
        Idle.until(() -> text(normal, R.id.blance).endsWith("30.0") && text(normal, R.id.m1).equals("30魔币"));
        normal.findViewById(R.id.t1).performClick();
        // Only the clicked period's box shows the check drawable.
        assertEquals(R.drawable.check, shadowOf(((ImageView) normal.findViewById(R.id.t1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.uncheck, shadowOf(((ImageView) normal.findViewById(R.id.t4)).getDrawable()).getCreatedFromResId());
        normal.findViewById(R.id.submit_button).performClick();
        Idle.until(again::isFinishing);
        // With 30 coins covering the price, the purchase succeeds: the store closes with RESULT_OK
        // and opens no top-up.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getNextStartedActivityForResult());

        VipRequestActivity lookup = open(VipRequestActivity.class, request());
        type(lookup, R.id.fennotro_num, uid);
        click(lookup, R.id.getVip);
        // After the purchase, looking up the same account shows the VIP title.
        Idle.until(() -> lookup.findViewById(R.id.title_vip).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lookup.findViewById(R.id.title_novip).getVisibility());
    }
}
