/*
 * Tests of the VIP charge and coin top-up screens: prices per period and type, the outcome of each
 * payment method, and the automatic paging of the banner. Setup launches the app and logs in a
 * fresh account with no coins. It also listens for the local pay-result broadcast, so answers from
 * the wechat method can be checked. The helpers select a method, clear earlier toasts, press
 * confirm and then wait for the resulting toast or broadcast.
 */
package com.fennotro.module.charge;

import static com.fennotro.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fennotro.Accounts;
import com.fennotro.Idle;
import com.fennotro.R;
import com.fennotro.Screens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    /**
     * Filled by the receiver registered in setup. It starts empty in each test because each test
     * gets a new instance.
     */
    private final List<Integer> wechatCodes = new ArrayList<Integer>();

    @Before
    public void start() throws Exception {
        Screens.launch();
        String uid = Accounts.create("pass1234");
        Accounts.login(uid, "pass1234");
        LocalBroadcastManager.getInstance(Fennotro.instance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a code is recorded as 1.
                wechatCodes.add(intent.getIntExtra("code", 1));
            }
        }, new IntentFilter("fennotro.intent.action.WECHAT_PAY_RESULT"));
        ShadowToast.reset();
    }

    private static void payWith(Activity activity, int method) {
        ((RadioGroup) activity.findViewById(R.id.pay_method_group)).check(method);
        // Reset just before the click, so a toast left from an earlier payment cannot satisfy the
        // next wait.
        ShadowToast.reset();
        activity.findViewById(R.id.confirm_pay_btn).performClick();
    }

    private static void toastStartsWith(String prefix) throws Exception {
        // Toasts appear after requests return, so the check waits for any toast before testing its
        // prefix.
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(prefix));
    }

    /** WeChat's answer (cancelled here) comes back as the local broadcast. */
    private void wechatCancels(Activity activity) throws Exception {
        wechatCodes.clear();
        payWith(activity, R.id.pay_method_wechat);
        Idle.until(() -> !wechatCodes.isEmpty());
        // -2 is the cancelled answer, and the screen stays open after it.
        assertEquals(Integer.valueOf(-2), wechatCodes.get(0));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vipChargeFillsPricesPerPeriodAndEachWayToPayEndsUnpaid() throws Exception {
        VipChargeActivity activity = Robolectric.buildActivity(VipChargeActivity.class,
                new Intent().putExtra("viplevel", 0)).setup().get();
        RadioGroup periods = (RadioGroup) activity.findViewById(R.id.vip_period_group);
        // Period radios are built once the prices load. The test waits for the second group, by
        // then the first also has its four.
        Idle.until(() -> ((RadioGroup) activity.findViewById(R.id.avip_period_group)).getChildCount() == 4);
        assertEquals(4, periods.getChildCount());
        String total = activity.getString(R.string.real_total_price);
        assertEquals(String.format(total, "30"), text(activity, R.id.total_price_tv));
        periods.check(1003);
        // Checking another period updates the total at once, from 30 to 280.
        assertEquals(String.format(total, "280"), text(activity, R.id.total_price_tv));
        ((RadioGroup) activity.findViewById(R.id.vip_type_radiogroup)).check(R.id.advance_vip);
        // Switching to the advanced type recomputes the total for the advanced price list, giving
        // 60.
        assertEquals(String.format(total, "60"), text(activity, R.id.total_price_tv));

        payWith(activity, R.id.pay_method_fennotro);
        // Paying with coins fails on the fresh account's zero balance. The server's reason is
        // appended to the failure prefix.
        toastStartsWith("支付失败。not enough coins");
        payWith(activity, R.id.pay_method_alipay);
        toastStartsWith("支付失败");
        // The alipay failure toast is the bare prefix with no reason appended.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        wechatCancels(activity);
        payWith(activity, R.id.pay_method_wechat_friends);
        // This method checks for the app first, and the toast shows it is absent.
        assertEquals(activity.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ViewPager banner = (ViewPager) activity.findViewById(R.id.adv_pager);
        assertEquals(2, banner.getAdapter().getCount());
        assertEquals(0, banner.getCurrentItem());
        // The banner has two pages and moves to the next one after three seconds of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banner.getCurrentItem());
    }

    /** Alipay's resultStatus: 9000 paid, 8000 still being confirmed, anything else failed. */
    @Test
    public void alipayResultStatusDecidesTheOutcome() throws Exception {
        VipChargeActivity activity = Robolectric.buildActivity(VipChargeActivity.class).setup().get();
        // Message 1 carries the alipay result string, whose resultStatus decides the outcome.
        activity.mHandler.obtainMessage(1, "resultStatus={4000};memo={};result={}").sendToTarget();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        activity.mHandler.obtainMessage(1, "resultStatus={8000};memo={};result={}").sendToTarget();
        // Waits for the exact text, since the toast from the 4000 result is still the latest one.
        Idle.until(() -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        activity.mHandler.obtainMessage(1, "resultStatus={9000};memo={};result={ok}").sendToTarget();
        Idle.until(activity::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void coinTopUpKeepsRadiosAmountAndPriceInStepAndEndsUnpaid() throws Exception {
        ChargeFennotroCoinActivity activity = Robolectric.buildActivity(ChargeFennotroCoinActivity.class).setup().get();
        RadioGroup amounts = (RadioGroup) activity.findViewById(R.id.charge_amount_group);
        EditText amount = (EditText) activity.findViewById(R.id.charge_amount_et);
        String total = activity.getString(R.string.real_total_price);
        // The amount field starts at 50.
        assertEquals("50", amount.getText().toString());
        amounts.check(R.id.charge_amount_3);
        // Checking a radio writes its amount into the field and updates the total and the
        // selected-amount text.
        assertEquals("200", amount.getText().toString());
        assertEquals(String.format(total, 200), text(activity, R.id.total_price_tv));
        assertEquals(activity.getString(R.string.selected_charge_amount, 200, 20), text(activity, R.id.selected_amount_tv));
        amount.setText("120");
        // An amount typed that matches no radio clears the selection, and the total follows the
        // typed 120.
        assertEquals(-1, amounts.getCheckedRadioButtonId());
        assertEquals(String.format(total, 120), text(activity, R.id.total_price_tv));
        amount.setText("500");
        // A typed amount equal to a radio's amount checks that radio, here the fourth one for 500.
        assertEquals(R.id.charge_amount_4, amounts.getCheckedRadioButtonId());

        payWith(activity, R.id.pay_method_alipay);
        toastStartsWith("支付失败");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        wechatCancels(activity);
        assertFalse(activity.isFinishing());
    }
}
