package app.dalnevia.tv;

import java.io.IOException;

/** The catalog's HTTP answers. */
public abstract class CatalogHttp {
    /** An HTTP error status from the catalog. */
    public static final class Status extends IOException {
        /**
         * Set only for 502, 503 or 504 with a blank or zeros-only body. For example, 503 with "000"
         * sets it.
         */
        public final boolean retryNow;

        public Status(int status, String body) {
            super("The catalog is temporarily unavailable (HTTP " + status + ").");
            // Only a gateway error with an empty or all-zero body is retried right away.
            retryNow = (status == 502 || status == 503 || status == 504)
                    && (body == null || body.trim().matches("0*"));
        }
    }
}
