/*
 * Handles incoming Firebase Cloud Messaging. It reads alert, url, type and id from the data
 * payload and passes them to NotifReceiver.notifyUser. It hands refreshed tokens to the FCMPush
 * singleton for upload.
 */
package mobi.zalmerix.Zalmerix;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {

    private static String LOG_TAG = "gcm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map msgMap = message.getData();
        Util.log(LOG_TAG, "FCMListenerService onMessage() "
                + msgMap.get("alert")
                + " " + msgMap.get("url"));

        // type and id stay 0 when the payload lacks them. A present but non-numeric value makes
        // parseInt throw NumberFormatException.
        int id = 0;
        int type = 0;
        if (msgMap.containsKey("type")) {
            type = Integer.parseInt((String) msgMap.get("type"));
        }
        if (msgMap.containsKey("id")) {
            id = Integer.parseInt((String)msgMap.get("id"));
        }

        NotifReceiver.notifyUser(getApplicationContext(), (String)msgMap.get("alert"),
                (String)msgMap.get("url"), id, type, false);
    }

    @Override
    public void onNewToken(String token) {
        // updateToken sends nothing while no user is logged in.
        FCMPush pusher = FCMPush.getInstance();
        pusher.updateToken(token);
    }

}
