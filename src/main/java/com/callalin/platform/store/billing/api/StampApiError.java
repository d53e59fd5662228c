/*
 * Error from a stamp server call; its code is the HTTP status, or -1 when no status was received.
 */
package com.callalin.platform.store.billing.api;

import com.callalin.platform.store.NexonStore;

public class StampApiError extends NexonStore.Error {
    public StampApiError(int code, String message, String description) {
        super(code, message, description);
    }
}
