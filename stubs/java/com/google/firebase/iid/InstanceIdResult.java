/* Stand-in for Firebase instance ids (they need Google's servers and a device). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
