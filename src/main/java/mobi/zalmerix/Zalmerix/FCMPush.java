/*
 * Registers the device for push messages. register() asks Firebase for the instance ID, onComplete
 * caches its token, and updateToken sends the token to the server through App.mHttpCliAPI on a new
 * thread, but only while a user is logged in. One instance is shared through getInstance().
 */
package mobi.zalmerix.Zalmerix;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FCMPush implements OnCompleteListener<InstanceIdResult> {
    public static final String LOG_TAG = "FCMPush";

    private String token = null;

    /**
     * The holder class is initialised by the JVM on the first getInstance() call, which gives
     * lazy, thread-safe creation without locking.
     */
    private static class SingletonHolder {
        private static final FCMPush instance = new FCMPush();
    }

    public static FCMPush getInstance() { return FCMPush.SingletonHolder.instance; }

    public void register() {
        Util.log(LOG_TAG, "FCM register()");
        // Once a token is cached, register() does nothing. The token stays cached even when
        // updateToken skipped the upload for a logged-out user.
        if (token == null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(this);
        }
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        // A failed fetch caches nothing, so the next register() call tries again.
        if (!task.isSuccessful()) {
            Util.log(LOG_TAG, "getInstanceId failed " + task.getException().getMessage());
            return;
        }
        token = task.getResult().getToken();
        updateToken(token);
    }

    public void updateToken(final String token) {
        if (!App.mHttpCliAPI.isLogged()) {
            return;
        }
        // The network call runs off the calling thread; any failure is only printed and never
        // retried.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    App.mHttpCliAPI.setPushToken(token);
                    Util.log(LOG_TAG, "Device push registered");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

}
