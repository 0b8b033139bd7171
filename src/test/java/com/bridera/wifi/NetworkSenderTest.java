/*
 * Checks NetworkSender's request and reply handling against CloudServerStandIn. Each test starts
 * the server, points SdkCore at it through a ConfigHook, sends one command, and waits on Finish
 * for the single onFinish call. The cases cover a decoded shark reply, a report sent with no reply
 * template, a server error code, an unreachable server and a timeout. Each case checks the return
 * codes and whether the template was filled.
 */
package com.bridera.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmelix.common.ConfigHook;
import pelmelix.common.SdkCore;
import stubs.CloudServerStandIn;

/** NetworkSender against the cloud server's stand-in, configured the way SdkManager does it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSenderTest {

    private CloudServerStandIn cloud;

    /** Records the one onFinish call. */
    static class Finish implements ResponseCallback {
        /**
         * Released by onFinish so await can block on it; calls counts every onFinish so duplicates
         * are caught.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger calls = new AtomicInteger();
        int cmd;
        int retCode;
        int dataRetCode;
        BaseMessage response;

        @Override
        public void onFinish(int cmd, int seq, int retCode, int dataRetCode, BaseMessage response) {
            this.cmd = cmd;
            this.retCode = retCode;
            this.dataRetCode = dataRetCode;
            this.response = response;
            calls.incrementAndGet();
            done.countDown();
        }

        /**
         * Waits at most 10 s, then 100 ms more so that a late second onFinish would be counted
         * before asserting exactly one.
         */
        Finish await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            Thread.sleep(100);
            assertEquals(1, calls.get());
            return this;
        }
    }

    private static void configure(final String address) {
        SdkCore.start(RuntimeEnvironment.getApplication(), new ConfigHook() {
            @Override
            public HashMap<String, String> configure(Map<String, String> params) {
                // Copies the incoming parameters and overrides only the server address, which may
                // carry a port or none.
                HashMap<String, String> map = new HashMap<String, String>(params);
                map.put("tcp_server_address", address);
                return map;
            }
        }, new SdkCore.AppCallback() {
        });
    }

    private void startOnOwnPort() throws Exception {
        cloud = CloudServerStandIn.start(0);
        configure("sdk-test.example:" + cloud.getPort());
    }

    @After
    public void stopCloud() {
        if (cloud != null) {
            cloud.stop();
        }
    }

    /**
     * Builds one SharkWifiInfo per BSSID, each with SSID "any" and encryptType 2; with no
     * arguments the list is empty.
     */
    private static SharkRequest sharkRequest(String... bssids) {
        SharkRequest request = new SharkRequest();
        request.wifis = new ArrayList<SharkWifiInfo>();
        for (String bssid : bssids) {
            SharkWifiInfo info = new SharkWifiInfo();
            info.bssid = SsidUtil.encodeBssid(bssid);
            info.ssid = SsidUtil.encodeSsid("any");
            info.encryptType = 2;
            request.wifis.add(info);
        }
        return request;
    }

    @Test
    public void sharkQueryOnDefaultPortAnswersKnownHotspotsOnly() throws Exception {
        // Neither side names a port here, so the server and the sender must agree on the default
        // port.
        cloud = CloudServerStandIn.start();
        configure("sdk-test.example");
        Finish finish = new Finish();
        SharkResponse template = new SharkResponse();
        SdkCore.getNetworkSender().sendRequest(1202, sharkRequest("02:00:00:00:01:02", "02:00:00:00:09:09"), template, 0,
                finish, 8000);
        finish.await();

        assertEquals(1202, finish.cmd);
        assertEquals(0, finish.retCode);
        // The reply is decoded into the passed template itself. Of the two BSSIDs only the first
        // is known to the server, so one item comes back.
        assertSame(template, finish.response);
        assertEquals(1, template.wifis.size());
        ServerWifiItem item = template.wifis.get(0);
        assertEquals("02:00:00:00:01:02", SsidUtil.encodeBssid(item.bssid));
        assertEquals("Library-Free", item.ssid);
        assertEquals(1, item.customerType);
        assertTrue(item.score > 0);
        assertTrue(item.retryCount > 0);
        assertEquals(2, item.passwords.size());
        assertEquals("readmore2", item.passwords.get(1).password);
    }

    @Test
    public void reportsAreSentWithoutResponseTemplate() throws Exception {
        startOnOwnPort();
        ReportRequest request = new ReportRequest();
        request.items = new ArrayList<ReportItem>();
        ReportItem item = new ReportItem();
        item.reportId = 424242;
        item.count = 3;
        request.items.add(item);
        Finish finish = new Finish();
        // A null template means no reply body is decoded, so onFinish gets a null response even on
        // success.
        SdkCore.getNetworkSender().sendShark(3651, request, null, 1, finish);
        finish.await();

        assertEquals(0, finish.retCode);
        assertNull(finish.response);
        boolean arrived = false;
        for (ReportItem received : cloud.receivedReports()) {
            // |= stays true once any received report matches, whatever order the reports arrive
            // in.
            arrived |= received.reportId == 424242 && received.count == 3;
        }
        assertTrue(arrived);
    }

    @Test
    public void serverErrorCodeIsPassedOn() throws Exception {
        startOnOwnPort();
        Finish finish = new Finish();
        SharkResponse template = new SharkResponse();
        // For command 9999 the server answers with an error: retCode -4 carrying its dataRetCode
        // 1, and the template stays empty.
        SdkCore.getNetworkSender().sendRequest(9999, sharkRequest(), template, 0, finish, 8000);
        finish.await();

        assertEquals(-4, finish.retCode);
        assertEquals(1, finish.dataRetCode);
        assertNull(finish.response);
        assertTrue(template.wifis.isEmpty());
    }

    @Test
    public void unreachableServerFailsOnce() throws Exception {
        startOnOwnPort();
        // The server is stopped before sending, so the connection fails and onFinish reports -1
        // exactly once.
        cloud.stop();
        Finish finish = new Finish();
        SdkCore.getNetworkSender().sendShark(1202, sharkRequest("02:00:00:00:01:01"), new SharkResponse(), 0, finish);
        finish.await();

        assertEquals(-1, finish.retCode);
        assertNull(finish.response);
    }

    @Test
    public void slowServerTimesOut() throws Exception {
        startOnOwnPort();
        // The server waits 3000 ms but the request allows 300, so retCode -2 must arrive well
        // before the answer would, under 2500 ms.
        cloud.setAnswerDelayMs(3000);
        Finish finish = new Finish();
        long start = System.currentTimeMillis();
        SdkCore.getNetworkSender().sendRequest(1202, sharkRequest("02:00:00:00:01:01"), new SharkResponse(), 0, finish, 300);
        finish.await();

        assertEquals(-2, finish.retCode);
        assertNull(finish.response);
        assertTrue(System.currentTimeMillis() - start < 2500);
    }
}
