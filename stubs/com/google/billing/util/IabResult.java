package com.google.billing.util;

/*
 * Stand-in for the Google Play in-app billing helper: the outcome of a billing call, a response
 * code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.ANSWER_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "billing answer " + response + (message == null ? "" : ": " + message);
    }
}
