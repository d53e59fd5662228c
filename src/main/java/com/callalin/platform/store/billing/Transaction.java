/*
 * Mutable record of one payment as it moves through the states in their declared order. Product,
 * user and game parameters are fixed at construction. State, receipt, stamp token, signature and
 * error change as Order and Restore advance the payment, and their setters are package-private so
 * only the billing package can write them. An error is kept beside the state rather than replacing
 * it, so a failed transaction still shows how far it got.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.NexonStore;

import org.json.JSONObject;

/** One payment; receipt is the store's purchase data. */
public class Transaction {
    /**
     * Order handles these in this order; Restore creates Verified ones directly.
     */
    public enum State { Initialized, Purchased, Verified, Finished }

    private State state;
    private final String productId;
    private String receipt;
    private String stampToken;
    private final String userId;
    private final JSONObject gameParameters;
    private String signature;
    /**
     * Null until some step fails.
     */
    private NexonStore.Error error;

    public Transaction(State state, String productId, String receipt, String stampToken, String userId,
                       JSONObject gameParameters, String signature, NexonStore.Error error) {
        this.state = state;
        this.productId = productId;
        this.receipt = receipt;
        this.stampToken = stampToken;
        this.userId = userId;
        this.gameParameters = gameParameters;
        this.signature = signature;
        this.error = error;
    }

    public State getState() { return state; }
    void setState(State state) { this.state = state; }
    public String getProductId() { return productId; }
    public String getReceipt() { return receipt; }
    void setReceipt(String receipt) { this.receipt = receipt; }
    public String getStampToken() { return stampToken; }
    void setStampToken(String stampToken) { this.stampToken = stampToken; }
    public String getUserId() { return userId; }
    public JSONObject getGameParameters() { return gameParameters; }
    public String getSignature() { return signature; }
    void setSignature(String signature) { this.signature = signature; }
    public NexonStore.Error getError() { return error; }
    void setError(NexonStore.Error error) { this.error = error; }

    /**
     * Leaves out receipt, signature, user and game parameters, so logging a transaction shows none
     * of the purchase data.
     */
    public String toString() {
        return "{state:" + state + ", productId:" + productId + ", stampToken:" + stampToken + ", error:" + error + "}";
    }
}
