/*
 * Stand-in for Fortumo's SDK (mp.*), which no registry serves.
 */
package mp;

import android.content.Context;
import android.content.Intent;

/** One payment, as the payment screen (MpActivity) takes it. */
public class PaymentRequest {

    static final String EXTRA_SERVICE_ID = "mp.service_id";

    private final String serviceId;

    private PaymentRequest(String serviceId) {
        this.serviceId = serviceId;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, MpActivity.class).putExtra(EXTRA_SERVICE_ID, serviceId);
    }

    public static class PaymentRequestBuilder {
        private String serviceId = null;

        /**
         * This stub drops the secret, display string, product name and type; Fortumo's builder
         * keeps them in the request.
         */
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            this.serviceId = serviceId;
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(serviceId);
        }
    }
}
