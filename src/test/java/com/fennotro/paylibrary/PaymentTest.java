/*
 * Checks that opening the payment screen resends stored payments to a test server and keeps those
 * the server does not confirm. The test needs the server process up, stores two payments through
 * PaymentDao, and then searches only the server log written after a mark taken before the screen
 * starts.
 */
package com.fennotro.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.fennotro.Idle;
import com.fennotro.paylibrary.util.PaymentDao;
import com.fennotro.paylibrary.util.PaymentMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.ServerProcess;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /** Opening the payment screen resends each stored payment, its fields as stored; one the server does not confirm stays. */
    @Test
    public void paymentsTheServerDoesNotConfirmStayStored() throws Exception {
        // The server must be running before the screen sends anything, because the test reads its
        // log to see what was sent.
        ServerProcess.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        PaymentDao dao = new PaymentDao(context);
        dao.savePaymentMsg(new PaymentMsg("", "900001", 10001, "30", 11, 0, 0, 11, "", ""), context);
        dao.savePaymentMsg(new PaymentMsg("", "wx+unknown&7", 10001, "50", 11, 0, 0, 11, "", ""), context);
        // The log so far is kept so that only text after its length is searched, leaving out lines
        // from earlier runs.
        String before = ServerProcess.log();
        Robolectric.buildActivity(PaymentMainActivity.class, new Intent().putExtra("uid", 10001).putExtra("price", "30")).setup();
        // Waits until both pay keys appear as unconfirmed. The key containing '+' and '&' shows
        // that the stored value reaches the server unchanged.
        Idle.until(() -> ServerProcess.log().substring(before.length()).contains("pay_key wx+unknown&7: false")
                && ServerProcess.log().substring(before.length()).contains("pay_key 900001: false"));
        assertTrue(ServerProcess.log().substring(before.length()).contains("pay_key wx+unknown&7: false"));
        // Both rows remain because the server confirmed neither.
        assertEquals(2, dao.getPaymentMsg(context).size());
    }
}
