/*
 * Checks that TelbevioSDK sends its beacon to the test server once per pair of MAC address and
 * advertising id, and again whenever either one changes. The hits the server records are read back
 * through StubServer.state and filtered by publisher id.
 */
package com.telbevio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import mobi.zalmerix.Zalmerix.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelbevioSDKTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Keeps the recorded hits whose emp field equals this publisher id, in the order the server
     * listed them.
     */
    private static JSONArray hitsFor(String publisher) throws Exception {
        JSONArray all = StubServer.state().getJSONArray("beacon_hits");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (publisher.equals(all.getJSONObject(i).getString("emp"))) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    /** Calls the beacon and waits until its thread has had time to answer. */
    private static JSONArray callAndWait(TelbevioSDK sdk, String publisher, int expected) throws Exception {
        sdk.call();
        long end = System.currentTimeMillis() + 5000;
        JSONArray hits = hitsFor(publisher);
        while (hits.length() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            hits = hitsFor(publisher);
        }
        // The beacon thread may wait a second for the advertising id before it decides.
        Thread.sleep(1500);
        // Reading again after the pause means a hit sent late, such as an unwanted repeat, is
        // still counted.
        return hitsFor(publisher);
    }

    @Test
    public void beaconIsCalledOncePerMacAddressAndAdvertisingId() throws Exception {
        TelbevioSDK sdk = new TelbevioSDK(RuntimeEnvironment.getApplication());
        sdk.setPublisherId("pub-1");
        sdk.setForcedMacAddress("0A1B2C3D4E5F");
        sdk.setForcedAndroidAdId("ad-1");

        JSONArray hits = callAndWait(sdk, "pub-1", 1);
        assertEquals(1, hits.length());
        JSONObject hit = hits.getJSONObject(0);
        assertEquals("0A1B2C3D4E5F", hit.getString("m"));
        assertEquals("ad-1", hit.getString("a"));
        // m and a echo the forced values, and p is the app's package name.
        assertEquals("0", hit.getString("a_dnt"));
        assertEquals("mobi.zalmerix.Zalmerix", hit.getString("p"));

        // Expecting 2 makes the wait run its full 5 s, so a second hit would have time to arrive.
        assertEquals("the same MAC and ad id are not sent again", 1, callAndWait(sdk, "pub-1", 2).length());

        sdk.setForcedMacAddress("FFEEDDCCBBAA");
        assertEquals(2, callAndWait(sdk, "pub-1", 2).length());

        // Changing only the ad id while the MAC stays the same also counts as a new pair.
        sdk.setForcedAndroidAdId("ad-2");
        hits = callAndWait(sdk, "pub-1", 3);
        assertEquals(3, hits.length());
        assertEquals("ad-2", hits.getJSONObject(2).getString("a"));
    }
}
