package com.callalin.platform.store.billing.api;

import com.callalin.platform.store.NexonStore;

/**
 * A failed stamp server call: the HTTP status as code, or -1 when no answer came.
 */
public class StampApiError extends NexonStore.Error {
    public StampApiError(int code, String message, String description) {
        super(code, message, description);
    }
}
