/*
 * Holds the outcome of one operation: a success flag, an error string and a typed value, all set
 * in the constructor and read-only afterwards.
 */
package com.privolia.bioauth.result;

public class Result<T> {
    private boolean successful;
    private String error;
    private T result;

    public Result(boolean successful, String error, T result) {
        this.successful = successful;
        this.error = error;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
