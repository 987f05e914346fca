package com.google.android.gms.tasks;

/*
 * Stand-in for the Google Play services Tasks API: told when a Task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
