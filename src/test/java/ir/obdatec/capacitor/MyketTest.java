/*
 * Checks the billing bridge. Purchase and consume answer the page by evaluating a script that
 * passes a JSON result to __obdatecMyketResult, and lastResult cuts that JSON out of the last
 * evaluated script. IabHelper's static paid flag decides whether a purchase succeeds; it is set by
 * reflection and reset after each test, so one test's value cannot reach the next.
 */
package ir.obdatec.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ir.myket.billingclient.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;

public class MyketTest extends AppTest {

    @After
    public void backToUnpaid() throws Exception {
        setPaid(false);
    }

    @Test
    public void purchaseIsAnsweredUnpaid() throws Exception {
        launch();
        call("purchaseMyketProduct", "order-7", "gold", "req-1");
        JSONObject result = lastResult();
        assertEquals("purchase", result.getString("type"));
        assertFalse(result.getBoolean("ok"));
        assertEquals("req-1", result.getString("requestId"));
        // An unpaid purchase still echoes the sku and gives a message that is not empty.
        assertFalse(result.getString("message").isEmpty());
        assertEquals("gold", result.getString("sku"));
    }

    @Test
    public void paidPurchaseIsConsumedOnce() throws Exception {
        launch();
        setPaid(true);
        call("purchaseMyketProduct", "order-7", "gold", "req-2");
        JSONObject bought = lastResult();
        assertTrue(bought.getBoolean("ok"));
        assertEquals("req-2", bought.getString("requestId"));
        assertEquals("gold", bought.getString("sku"));
        assertEquals("order-7", bought.getString("developerPayload"));
        assertFalse(bought.getString("tokenId").isEmpty());
        assertFalse(bought.getString("orderId").isEmpty());
        assertTrue(bought.has("signature"));

        // Consuming uses the purchaseData and signature that the purchase result returned.
        call("consumeMyketPurchase", bought.getString("purchaseData"), bought.getString("signature"), "req-3");
        JSONObject consumed = lastResult();
        assertEquals("consume", consumed.getString("type"));
        assertTrue(consumed.getBoolean("ok"));
        assertEquals("req-3", consumed.getString("requestId"));
        assertEquals("consumed", consumed.getString("message"));

        // A second consume of the same purchase fails. Data that is not JSON also fails, but its
        // answer still carries the requestId.
        call("consumeMyketPurchase", bought.getString("purchaseData"), bought.getString("signature"), "req-4");
        assertFalse(lastResult().getBoolean("ok"));
        call("consumeMyketPurchase", "not json", "", "req-5");
        JSONObject broken = lastResult();
        assertFalse(broken.getBoolean("ok"));
        assertEquals("req-5", broken.getString("requestId"));
    }

    @Test
    public void callsMadeWhileSetupRunsWaitForIt() throws Exception {
        launch();
        setPaid(true);
        String key = activity.getString(R.string.myket_iap_public_key);
        // A MyketBilling is built directly and called before its setup finishes; idling the main
        // looper lets setup complete and the waiting call run.
        new MyketBilling(activity, key).purchase("gold", "order-8", "req-6");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject bought = lastResult();
        assertTrue(bought.getBoolean("ok"));

        new MyketBilling(activity, key).consume(bought.getString("purchaseData"), bought.getString("signature"), "req-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastResult().getBoolean("ok"));
    }

    @Test
    public void purchaseRequestsCarryTheLatestSkuAndAnEmptyPayload() throws Exception {
        launch();
        // Both purchases are made from another thread, as the page's bridge thread would make
        // them. Running one main-looper task then shows the first request answered with "silver",
        // the sku of the later call.
        Thread page = new Thread(() -> {
            try {
                call("purchaseMyketProduct", "order-1", "gold", "req-a");
                call("purchaseMyketProduct", "order-2", "silver", "req-b");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).runOneTask();
        JSONObject first = lastResult();
        assertEquals("req-a", first.getString("requestId"));
        assertEquals("silver", first.getString("sku"));
        // Drains the remaining task so that it cannot run after the flag is switched to paid.
        shadowOf(Looper.getMainLooper()).idle();

        setPaid(true);
        // A null payload comes back as an empty developerPayload.
        call("purchaseMyketProduct", null, "gold", "req-c");
        assertEquals("", lastResult().getString("developerPayload"));
    }

    private JSONObject lastResult() throws Exception {
        String script = lastScript();
        // The JSON sits between the last "__obdatecMyketResult(" and the next ");}}catch", where
        // the call ends inside the script's try block.
        int start = script.lastIndexOf("__obdatecMyketResult(") + "__obdatecMyketResult(".length();
        return new JSONObject(script.substring(start, script.indexOf(");}}catch", start)));
    }

    /** Test code alone switches the billing stand-in to paid. */
    private static void setPaid(boolean paid) throws Exception {
        Field field = IabHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        // The field is static, so it is set with a null owner.
        field.setBoolean(null, paid);
    }
}
