/*
 * Reports this device's Wi-Fi hardware address, advertising ID, limit-ad-tracking flag, publisher
 * ID and package name to a beacon URL, at most once for each distinct pair of address and ID. The
 * constructor reads the address and starts a background lookup of the advertising ID. Later,
 * call() runs on its own thread: it waits once for that ID, stores the current values in shared
 * preferences, and contacts the server only while the stored "retencycalldone" flag is false. A
 * completed response read sets the flag. A change of address or ID clears it, so the next call()
 * sends again.
 */
package com.telbevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TelbevioSDK {
    private String macaddress;
    private String packagename = "";
    private String publisherId = "";
    /**
     * Volatile because the AsyncTask's background thread writes it and the thread started by
     * call() reads it; adDoNotTrack is shared the same way.
     */
    private volatile String androidAdId = null;
    private String forcedAndroidAdId = null;
    private volatile boolean adDoNotTrack = false;
    private boolean debug = false;

    private WeakReference<SharedPreferences> sharedPref = null;

    public TelbevioSDK(Context context){
        setPackageName(context.getPackageName());

        // Yields uppercase hex for wlan0, an empty string if that interface has no hardware
        // address, or twelve zeros if no interface is named wlan0 or the lookup throws.
        macaddress = readmac();

        prepareAndroidAdId(context);

        // The one preferences file read and written by saveState, isCallingServerNeeded and
        // setServerCalled.
        sharedPref = new WeakReference<>(context.getSharedPreferences("retencysdk", Context.MODE_PRIVATE));
    }

    public void setPackageName(String p){
        packagename = p;
    }

    public void setPublisherId(String p){
        publisherId = p;
    }

    public void setForcedMacAddress(String mac){
        macaddress = mac;
    }

    private void prepareAndroidAdId(final Context context){
        logv("BEACON_SDK", "Getting android ad id");
        try{
            // The lookup starts only when no ID is known yet and Play services reports SUCCESS;
            // otherwise androidAdId stays null until some later lookup.
            if (androidAdId == null){
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                try {
                                    // getAdvertisingIdInfo blocks, so it runs in doInBackground
                                    // rather than on the constructor's thread.
                                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                    androidAdId = idInfo.getId();
                                    adDoNotTrack = idInfo.isLimitAdTrackingEnabled();
                                } catch (Exception e) {
                                    logd("BEACON_SDK", "Error while getting android ad id", e);
                                }
                            } catch (Throwable t) {
                                logd("BEACON_SDK", "Error2 while getting android ad id", t);
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }catch(Throwable t){
            logd("BEACON_SDK", "Error3 while getting android ad id", t);
        }
    }

    public void setForcedAndroidAdId(String adid){
        forcedAndroidAdId = adid;
    }

    private String readmac(){
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the first interface whose name matches wlan0, ignoring case, is used; the
                // method returns from inside the loop.
                if (!intf.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two hex digits with no separators, so bytes 0x0A and 0xFF
                    // give "0AFF".
                    buf.append(String.format("%02X", aMac));
                }
                return buf.toString();
            }
        } catch (Exception ex) {
            logd("BEACON_SDK", "Error while getting mac address", ex);
        }
        return "000000000000";
    }

    public void call(){
        Thread t = new Thread(){
            public void run(){
                // Waits at most once, for one second; if the ID is still missing, the request
                // proceeds without it.
                if (androidAdId == null || androidAdId.isEmpty()){
                    logv("BEACON_SDK", "AD id not ready. waiting...");
                    try{
                        Thread.sleep(1000);
                    }catch(Exception e){

                    }
                }

                // Must run before the check below, so that a changed address or ID clears the flag
                // first.
                saveState();

                if (!isCallingServerNeeded()){
                    logv("BEACON_SDK", "no need to call server");
                    return;
                }

                Uri uri = toUri();
                logv("BEACON_SDK", uri.toString());

                HttpURLConnection urlConnection = null;
                try{
                    URL url = new URL(uri.toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    byte[] buffer = new byte[4096];
                    int n;
                    // The body is only logged, but it is read to the end before the call counts as
                    // done.
                    while ((n = in.read(buffer)) > 0) {
                        logv("BEACON_SDK", "ANSWER = " + new String(buffer, 0, n));
                    }
                    // Reached only if opening and reading throw nothing; on failure the flag stays
                    // false and the next call() retries.
                    setServerCalled();
                }catch(Exception e){
                    logd("BEACON_SDK", "Error while calling beacon", e);
                }finally{
                    if (urlConnection != null){
                        try{
                            urlConnection.disconnect();
                        }catch(Exception e){

                        }
                    }
                }
            }
        };

        t.start();
    }

    private Uri toUri(){
        // A system property of this name overrides the default base URL.
        Uri.Builder builder = Uri.parse(System.getProperty("telbevio.beacon.url", "https://www.beacon.example/retargeting/api/request/partner/")).buildUpon();
        builder.appendQueryParameter("m", macaddress);
        builder.appendQueryParameter("emp", publisherId);

        // A forced ID takes precedence over the looked-up one, the same rule saveState uses.
        if (forcedAndroidAdId != null){
            builder.appendQueryParameter("a", forcedAndroidAdId);
        }else{
            builder.appendQueryParameter("a", androidAdId);
        }

        if (adDoNotTrack){
            builder.appendQueryParameter("a_dnt", "1");
        }else{
            builder.appendQueryParameter("a_dnt", "0");
        }

        // A value from 0 to 49999, new for each request.
        builder.appendQueryParameter("random", Integer.toString(new Random().nextInt(50000)));

        builder.appendQueryParameter("p", packagename);

        return builder.build();
    }

    private void saveState(){
        SharedPreferences.Editor editor = sharedPref.get().edit();

        String lastMacAddress = sharedPref.get().getString("savedmacaddress", "");
        if (!lastMacAddress.equals(macaddress)){
            logv("BEACON_SDK", "MAC address changed");
            editor.putString("savedmacaddress", macaddress);
            editor.putBoolean("retencycalldone", false);
        }

        String lastAndroidAdId = sharedPref.get().getString("savedandroidadid", "");
        // Same precedence as toUri, so the stored ID matches the one that gets sent.
        String currentAdId = forcedAndroidAdId != null ? forcedAndroidAdId : androidAdId;
        // A null current ID never equals the stored string, so in that case the flag is cleared on
        // every call.
        if (!lastAndroidAdId.equals(currentAdId)){
            logv("BEACON_SDK", "AndroidAdID changed");
            editor.putString("savedandroidadid", currentAdId);
            editor.putBoolean("retencycalldone", false);
        }

        // Both possible changes are applied together, and apply writes them to disk
        // asynchronously.
        editor.apply();
    }

    private boolean isCallingServerNeeded(){
        boolean called = sharedPref.get().getBoolean("retencycalldone", false);
        return !called;
    }

    private void setServerCalled(){
        SharedPreferences.Editor editor = sharedPref.get().edit();
        editor.putBoolean("retencycalldone", true);
        editor.apply();
    }

    public void setDebug(boolean state){
        debug = state;
    }

    /**
     * Nothing is logged unless setDebug(true) was called; logd follows the same rule.
     */
    private void logv(String category, String msg){
        if (debug){
            Log.v(category, msg);
        }
    }

    private void logd(String category, String msg, Throwable e){
        if (debug){
            Log.d(category, msg, e);
        }
    }
}
