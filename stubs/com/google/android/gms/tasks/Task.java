/*
 * Declares only these two methods; the Play services Task also has getResult, getException, and
 * success and failure listeners.
 */
package com.google.android.gms.tasks;

/*
 * Stand-in for the Google Play services Tasks API: the result of an asynchronous call. Here only
 * the stand-in Remote Config's fetch() makes one.
 */
public abstract class Task<TResult> {

    /**
     * Calls the listener once the task is complete (at once if it already is).
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();
}
