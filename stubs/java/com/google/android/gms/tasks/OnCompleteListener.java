/* Stand-in for Google Play services' tasks (they need Google's servers and a device). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
