package com.elritec.wheresmyandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.billing.RequestEliteStatus;
import com.elritec.wheresmyandroid.features.GpsPassiveUpdater;
import com.elritec.wheresmyandroid.receivers.FcmListenerService;
import com.elritec.wheresmyandroid.server.BackendServer;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.telmevio.commander.CommanderUtil;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shared classes' requests, answered by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {
    @Rule
    public BackendServerRule server = new BackendServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private BackendServer.Account account;
    private BackendServer.Device device;

    @Before
    public void registerDevice() {
        account = server.get().addAccount("owner@mail.example", "secret1", "Owner");
        device = new BackendServer.Device();
        device.deviceId = "device-1";
        device.cmId = "token-1";
        account.devices.put(device.deviceId, device);
        prefs = AppUtils.getPrefs(context);
        prefs.edit().putBoolean("is_logged_in", true).putBoolean("is_device_reg", true)
                .putString("com-username", account.userId).putString("com-auth", account.auth)
                .putString("com-device-id", device.deviceId).putString("com-email", "old@mail.example").commit();
    }

    @Test
    public void eliteStatusIsAskedAndStoredWithTheAccountEmail() throws Exception {
        account.eliteExpireTime = System.currentTimeMillis() + 30 * 86400000L;
        Robolectric.buildService(RequestEliteStatus.class).create().startCommand(0, 1);
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.contains("eliteExpireTime");
            }
        });
        assertEquals(account.eliteExpireTime, prefs.getLong("eliteExpireTime", 0));
        assertTrue(BillingUtil.isElite(context));
        assertEquals("owner@mail.example", prefs.getString("com-email", null));
    }

    @Test
    public void eliteEndsWhenTheServerSaysSo() throws Exception {
        BillingUtil.enableElite(context);
        HTTPRequestService.requestWithRetries(context, HTTPRequestService.parseUrl(AppUtils.SERVER_URL), new JSONObject()
                .put("action", "getEliteStatus").put("userId", account.userId).put("auth", account.auth), 0);
        assertFalse(BillingUtil.isElite(context));
    }

    /** A local port that nothing listens on. */
    private static int closedPort() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            return closed.getLocalPort();
        }
    }

    @Test
    public void failingRequestsReturnTheirErrorAtOnce() throws Exception {
        int port = closedPort();
        long start = System.currentTimeMillis();
        assertEquals(50, HTTPRequestService.requestWithRetries(context,
                HTTPRequestService.parseUrl("http://127.0.0.1:" + port + "/"), new JSONObject(), 0).getInt("code"));
        assertEquals(51, HTTPRequestService.requestWithRetries(context,
                HTTPRequestService.parseUrl("https://127.0.0.1:" + port + "/"), new JSONObject(), 0).getInt("code"));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void aStoppedRequestLeavesTheNextOneToTheSameServiceAlone() throws Exception {
        final HTTPRequestService service = Robolectric.buildIntentService(HTTPRequestService.class).create().get();
        int port = closedPort();
        final Intent first = new Intent().putExtra("com.telmevio.httpRequest.UID", 5L)
                .putExtra("com.telmevio.httpRequest.RETRY", 1)
                .putExtra("com.telmevio.httpRequest.URL", "https://127.0.0.1:" + port + "/");
        Thread running = new Thread(() -> service.onHandleIntent(first));
        running.start();
        Intent stop = new Intent("com.telmevio.wheresmydroid.httpRequest.REQUEST_BROADCAST")
                .putExtra("com.telmevio.httpRequest.UID", 5L).putExtra("com.telmevio.httpRequest.REQUEST_STOP", true);
        while (running.isAlive()) {
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(stop);
            running.join(50);
        }

        BillingUtil.enableElite(context);
        service.onHandleIntent(new Intent().putExtra("com.telmevio.httpRequest.URL", AppUtils.SERVER_URL)
                .putExtra("com.telmevio.httpRequest.REQUEST_DATA", new JSONObject().put("action", "getEliteStatus")
                        .put("userId", account.userId).put("auth", account.auth).toString()));
        assertFalse(BillingUtil.isElite(context));
    }

    @Test
    public void newTokenIsSentForARegisteredDevice() throws Exception {
        Robolectric.setupService(FcmListenerService.class).onNewToken("token-2");
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "token-2".equals(device.cmId);
            }
        });
        assertEquals("token-2", device.cmId);
        assertEquals("token-2", CommanderUtil.getGcmId(context));
    }

    @Test
    public void emailToTheCommanderAddressIsSentByTheServer() {
        AppUtils.sendEmail(context, AppUtils.COMMANDER_EMAIL, "Subject", "Body", null, false);
        List<BackendServer.Email> emails = server.get().emails();
        assertEquals(1, emails.size());
        assertEquals("old@mail.example", emails.get(0).to);
        assertEquals("Body", emails.get(0).body);
    }

    @Test
    public void statusBringsTheMessageSystemMessage() throws Exception {
        server.get().setStatusMessage(new JSONObject().put("version", 3).put("subject", "News").put("popup", true));
        JSONObject status = AppUtils.fetchServerStatus(context, true);
        assertEquals(0, status.getInt("status"));
        assertEquals(3, status.getJSONObject("messageSystem").getInt("version"));
    }

    @Test
    public void commanderGetsTheReply() throws Exception {
        AppUtils.notifyCommander(context, 7);
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.get()) {
                    return !device.responses.isEmpty();
                }
            }
        });
        assertEquals(7, device.responses.get(0).getInt("code"));
    }

    @Test
    public void passiveLocationsAreUploadedAndThenCleared() throws Exception {
        account.eliteExpireTime = System.currentTimeMillis() + 86400000L;
        BillingUtil.enableElite(context);
        prefs.edit().putBoolean("passiveEnable", true).putString("passiveLocationHistory", "[{\"time\":"
                + System.currentTimeMillis() + ",\"provider\":\"gps\",\"latitude\":48.85,\"longitude\":2.35,\"accuracy\":10}]").commit();
        assertTrue(Robolectric.buildService(GpsPassiveUpdater.class).create().get().onStartJob(null));
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return WheresMyAndroidUtils.LocationUtils.loadLocationHistory(context).length() == 0;
            }
        });
        assertEquals(48.85, device.locations.get(0).getDouble("latitude"), 1e-9);
        assertEquals(0, WheresMyAndroidUtils.LocationUtils.loadLocationHistory(context).length());
    }

    @Test
    public void policyAcceptanceIsRecorded() throws Exception {
        WheresMyAndroidUtils.sendPolicyAcceptance(context, 2, true);
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.get().policyAcceptance(device.deviceId) != null;
            }
        });
        JSONObject acceptance = server.get().policyAcceptance(device.deviceId);
        assertTrue(acceptance.getBoolean("locationSharingAccepted"));
        assertEquals("2", acceptance.getString("policyVersion"));
    }
}
