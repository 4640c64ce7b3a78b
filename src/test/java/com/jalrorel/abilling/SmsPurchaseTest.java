/*
 * Buys SMS products whose id is their whole configuration: the message's number and text, the
 * dialog texts and the error text, with optional lines for an online check. AddPayment shows a
 * confirmation dialog, and yes sends the SMS through the shadow SmsManager. The test then fires
 * the message's sent intent to play the radio's result. With the online lines, a loopback HTTP
 * server answers the check: a reply matching the crc line reports purchased, and any other reply
 * offers a retry.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SmsPurchaseTest extends BillingTestBase {

    /**
     * Every line here is required: dropping the gui-error line makes AddPayment refuse the
     * product.
     */
    private static final String PRODUCT = "sms-number=7781\nsms-text=GOLD 100\ngui-title=Buy gold\n"
            + "gui-message=Send an SMS for 100 gold?\ngui-yesno=Yes;No\ngui-error=The SMS was not sent";

    private AlertDialog buy(String productId) {
        billing.s4eABillingStart(Const.ABILLING_TYPE_SMS, null);
        assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, productId, 1, null));
        // Runs the looper so that the confirmation dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager.TextSmsParams sentSms() {
        // Null when nothing has been sent since the shadow was last cleared.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void radio(int resultCode) throws Exception {
        // Fires, with the given result code, the sent intent that the purchaser attached to the
        // SMS, as the radio would once sending ends.
        sentSms().getSentIntent().send(activity, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void confirmedPurchaseSendsTheSmsAndReportsPurchased() throws Exception {
        AlertDialog dialog = buy(PRODUCT);
        assertEquals("Send an SMS for 100 gold?", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("7781", sentSms().getDestinationAddress());
        assertEquals("GOLD 100", sentSms().getText());
        radio(Activity.RESULT_OK);
        expectEvent(Const.ABILLING_TYPE_SMS, PRODUCT, Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }

    @Test
    public void declinedPurchaseSendsNothingAndReportsFailed() throws Exception {
        // Cleared first so that a null below means this purchase sent nothing, whatever an earlier
        // test left in the shadow.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        click(buy(PRODUCT), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(null, sentSms());
        expectEvent(Const.ABILLING_TYPE_SMS, PRODUCT, Const.ABILLING_PURCHASE_STATE_FAILED);
    }

    @Test
    public void failedSendShowsTheErrorAndReportsFailed() throws Exception {
        AlertDialog confirm = buy(PRODUCT);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // A generic failure from the radio makes the purchaser show the gui-error text in a new
        // dialog.
        radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        expectEvent(Const.ABILLING_TYPE_SMS, PRODUCT, Const.ABILLING_PURCHASE_STATE_FAILED);
        assertEquals("The SMS was not sent", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void productWithoutAllItsLinesIsRefused() {
        billing.s4eABillingStart(Const.ABILLING_TYPE_SMS, null);
        assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS,
                PRODUCT.replace("gui-error=The SMS was not sent", ""), 1, null));
    }

    private HttpServer serve(String body) throws Exception {
        // Port 0 lets the system pick a free port; onlineProduct reads it back into the confirm
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/confirm", exchange -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            // Every request to /confirm gets status 200 and the fixed body, whatever it asks.
            exchange.close();
        });
        server.start();
        return server;
    }

    private String onlineProduct(HttpServer server) {
        // The server ignores the id and crc in the request; only its reply is compared with the
        // crc line.
        return PRODUCT + "\nsms-confirm-online-id=42\nsms-confirm-online-crc=12345"
                + "\nsms-confirm-online-url=http://127.0.0.1:" + server.getAddress().getPort() + "/confirm"
                + "\nsms-confirm-online-fail-text=Not confirmed.\nsms-confirm-online-try-again-text=Try again?"
                + "\nsms-confirm-online-conn-fail-text=No connection.";
    }

    @Test
    public void onlineConfirmationThatMatchesTheCrcReportsPurchased() throws Exception {
        // The reply 12345 equals the crc line, so the check passes.
        HttpServer server = serve("12345");
        try {
            String product = onlineProduct(server);
            click(buy(product), DialogInterface.BUTTON_POSITIVE);
            radio(Activity.RESULT_OK);
            expectEvent(Const.ABILLING_TYPE_SMS, product, Const.ABILLING_PURCHASE_STATE_PURCHASED);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlineConfirmationThatNeverMatchesOffersToTryAgainThenFails() throws Exception {
        HttpServer server = serve("999");
        try {
            String product = onlineProduct(server);
            AlertDialog confirm = buy(product);
            click(confirm, DialogInterface.BUTTON_POSITIVE);
            radio(Activity.RESULT_OK);

            // The check goes over the network, so the looper runs until a dialog other than the
            // confirmation is showing.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            // The fail text and the try-again text are joined by a space.
            assertEquals("Not confirmed. Try again?", message(retry));
            // No event is sent while the retry is on offer.
            assertTrue(billing.events.isEmpty());
            // Declining the retry ends the purchase as failed.
            click(retry, DialogInterface.BUTTON_NEGATIVE);
            expectEvent(Const.ABILLING_TYPE_SMS, product, Const.ABILLING_PURCHASE_STATE_FAILED);
        } finally {
            server.stop(0);
        }
    }
}
