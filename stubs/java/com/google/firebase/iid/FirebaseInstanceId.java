/* Stand-in for Firebase instance ids (they need Google's servers and a device): the id and its
 * push token are made once per install and kept in the application's preferences. */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID()).commit();
        }
        final String token = prefs.getString("token", null);
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
