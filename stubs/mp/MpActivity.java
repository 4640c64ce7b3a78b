/*
 * Stand-in for Fortumo's SDK (mp.*), which no registry serves.
 */
package mp;

import android.app.Activity;
import android.os.Bundle;

/** The payment screen: it pays at once, broadcasts the status and returns. */
public class MpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int status = MpUtils.pay(this, getIntent().getStringExtra(PaymentRequest.EXTRA_SERVICE_ID));
        setResult(status == MpUtils.MESSAGE_STATUS_BILLED ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
