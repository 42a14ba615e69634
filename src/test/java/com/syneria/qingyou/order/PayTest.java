/*
 * Tests of PayOnlineActivity, reached by placing a 48.0 online-pay order through
 * OrderFormTest.withAddress. Where a test names them in @Config, Robolectric shadows replace the
 * payment SDK calls. PaidPayTask makes Alipay's PayTask answer paid. NoWeChat supplies an IWXAPI
 * that refuses to register or send and keeps the last PayReq in a static field. The tests check
 * the toast, whether the pay screen finishes, and the order's status on the server.
 */
package com.syneria.qingyou.order;

import static com.syneria.qingyou.order.MenuTest.open;
import static com.syneria.qingyou.order.MenuTest.orders;
import static com.syneria.qingyou.order.MenuTest.row;
import static com.syneria.qingyou.order.MenuTest.string;
import static com.syneria.qingyou.order.MenuTest.text;
import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.syneria.qingyou.OrderForm;
import com.syneria.qingyou.R;
import com.syneria.qingyou.business.OrderActivity;
import com.syneria.qingyou.pay.PayOnlineActivity;
import com.syneria.qingyou.support.AppTest;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Tests that shadow the billing stand-ins name both shadows, so that they share one Robolectric sandbox. */
public class PayTest extends AppTest {

    /** Alipay as it answers a completed payment: paid, with the order string it was given. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected String pay(String orderInfo, boolean showLoading) {
            // The order string the app passed in is echoed back inside result, and the paid test
            // expects the app to take this reply as a completed payment.
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
    }

    /** WeChat not there, as the stand-in answers, keeping the request the app sent. */
    @Implements(WXAPIFactory.class)
    public static class NoWeChat {
        /**
         * Static, so the test can read the request after the app has sent it. The test that reads
         * it resets it first, because a static keeps its value from earlier runs.
         */
        static PayReq sent;

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId) {
            return new IWXAPI() {
                @Override
                public boolean registerApp(String appId) {
                    return false;
                }

                @Override
                public boolean sendReq(BaseReq req) {
                    // The cast assumes every request sent is a PayReq, and returning false reports
                    // the send as failed.
                    sent = (PayReq) req;
                    return false;
                }
            };
        }
    }

    /** The payment screen that an order placed for online payment opens. */
    private static PayOnlineActivity payOnline() throws IOException {
        signIn("xiaoming", "abc123");
        OrderForm form = OrderFormTest.withAddress("1");
        click(form.findViewById(R.id.submit));
        PayOnlineActivity pay = open(PayOnlineActivity.class, nextStarted());
        assertEquals(string(R.string.order_success), ShadowToast.getTextOfLatestToast());
        assertEquals("￥48.0", text(pay, R.id.money));
        return pay;
    }

    @Test
    public void alipayAnswersUnpaidAndTheOrderWaits() throws IOException {
        // No shadow is named here, so the payment does not come back paid: the cancel toast shows,
        // the screen stays open and the order still waits for payment.
        PayOnlineActivity pay = payOnline();
        click(pay.findViewById(R.id.button));
        waitFor(() -> string(R.string.pay_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertEquals("WAIT_PAY", orders().get(0).getStatus());
    }

    @Test
    @Config(shadows = {PaidPayTask.class, NoWeChat.class})
    public void alipayPaidOpensMyOrders() throws IOException {
        PayOnlineActivity pay = payOnline();
        click(pay.findViewById(R.id.button));
        // A paid answer starts OrderActivity with type true, shows the success toast, finishes
        // with result 1, and moves the order on at the server.
        Intent mine = nextStarted();
        assertEquals(OrderActivity.class.getName(), mine.getComponent().getClassName());
        assertTrue(mine.getBooleanExtra("type", false));
        assertEquals(string(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
        assertEquals(1, shadowOf(pay).getResultCode());
        waitFor(() -> orders().get(0).getStatus().equals("WAIT_SHOP_CONFIRM"));
    }

    @Test
    @Config(shadows = {PaidPayTask.class, NoWeChat.class})
    public void weChatIsNotThereAndTheOrderWaits() throws IOException {
        NoWeChat.sent = null;
        PayOnlineActivity pay = payOnline();
        ListView methods = pay.findViewById(R.id.list);
        // Choosing row 1 of the method list before paying sends the request through the IWXAPI
        // shadow.
        row(methods, 1);
        pick(methods, 1);
        click(pay.findViewById(R.id.button));
        waitFor(() -> NoWeChat.sent != null);
        assertEquals("wxqingplay 1900000109 Sign=WXPay", NoWeChat.sent.appId + " " + NoWeChat.sent.partnerId + " " + NoWeChat.sent.packageValue);
        // Only the signature's length is asserted, not its value.
        assertEquals(64, NoWeChat.sent.sign.length());
        // idle(500) gives the app time to react to the refused send. The screen must still be open
        // afterwards, and the order still unpaid.
        idle(500);
        assertFalse(pay.isFinishing());
        assertEquals("WAIT_PAY", orders().get(0).getStatus());
    }
}
