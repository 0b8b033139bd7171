/*
 * Checks that message classes survive serialization to bytes and back through JceOutputStream and
 * JceInputStream. roundTrip writes a message with toByteArray and reads the bytes into a fresh
 * instance from newInstance. assertRequiredMissing expects that read to fail with an
 * IllegalStateException. The tests show which fields fall back to zero or to shared DEFAULT_
 * instances when unset, that unset single values write no bytes, and that the reader skips other
 * tags and checks wire types.
 */
package com.bridera.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Round trips of the message classes through the tagged wire format. */
@RunWith(RobolectricTestRunner.class)
public class WireMessageTest {

    private static <T extends BaseMessage> T roundTrip(BaseMessage message) {
        // newInstance supplies an empty object of the same class for readFrom to fill; the
        // unchecked cast takes T from the caller's variable.
        BaseMessage copy = message.newInstance();
        copy.readFrom(new JceInputStream(message.toByteArray()));
        return (T) copy;
    }

    private static void assertRequiredMissing(BaseMessage written, BaseMessage reader) {
        try {
            reader.readFrom(new JceInputStream(written.toByteArray()));
            // fail throws an AssertionError, which the catch below does not take, so a read that
            // succeeds still fails the test.
            fail("a required field was missing");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("missing"));
        }
    }

    @Test
    public void reportMessageKeepsSetFieldsAndDefaultsTheOmittedOnes() {
        ReportMessage full = new ReportMessage();
        full.reportId = 7;
        full.productId = 3;
        full.channelId = 4;
        full.data = new byte[] {1, 2, 3};
        full.timeMillis = 1_500_000_000_000L;
        full.reportType = 1;
        full.sendType = 2;
        full.extra = new LongMessage();
        full.extra.value = -9L;
        full.useTime = 11;
        ReportMessage back = roundTrip(full);
        assertEquals(7, back.reportId);
        assertEquals(3, back.productId);
        assertEquals(4, back.channelId);
        assertArrayEquals(new byte[] {1, 2, 3}, back.data);
        assertEquals(1_500_000_000_000L, back.timeMillis);
        assertEquals(1, back.reportType);
        assertEquals(2, back.sendType);
        assertEquals(-9L, back.extra.value);
        assertEquals(11, back.useTime);

        // Only reportId and useTime are set. The rest must come back as zero, or as the class's
        // shared default objects rather than new ones, as assertSame checks.
        ReportMessage sparse = new ReportMessage();
        sparse.reportId = 8;
        sparse.useTime = 5;
        back = roundTrip(sparse);
        assertEquals(8, back.reportId);
        assertEquals(0, back.productId);
        assertSame(ReportMessage.DEFAULT_BYTES, back.data);
        assertSame(ReportMessage.DEFAULT_EXTRA, back.extra);
        assertEquals(5, back.useTime);
    }

    @Test
    public void reportListMessageCarriesNestedListAndEveryPriority() {
        ReportListMessage list = new ReportListMessage();
        list.code = 2;
        list.priority = 1;
        list.filter = new FilterConfig();
        list.reports = new ArrayList<ReportMessage>();
        for (int id = 1; id <= 2; id++) {
            ReportMessage report = new ReportMessage();
            report.reportId = id;
            report.extra = new LongMessage();
            report.extra.value = id * 100L;
            list.reports.add(report);
        }
        ReportListMessage back = roundTrip(list);
        assertEquals(2, back.code);
        // status was never set and reads back as 0.
        assertEquals(0, back.status);
        assertEquals(1, back.priority);
        assertTrue(back.filter instanceof FilterConfig);
        assertEquals(2, back.reports.size());
        assertEquals(2, back.reports.get(1).reportId);
        assertEquals(200L, back.reports.get(1).extra.value);

        // An empty list message reads back priority 5 and the shared DEFAULT_REPORTS list.
        ReportListMessage empty = roundTrip(new ReportListMessage());
        assertEquals(5, empty.priority);
        assertSame(ReportListMessage.DEFAULT_REPORTS, empty.reports);
    }

    @Test
    public void singleValueMessagesLeaveUnsetValuesOffTheWire() {
        StringMessage text = new StringMessage();
        text.text = "héllo";
        assertEquals("héllo", ((StringMessage) roundTrip(text)).text);
        // A null string is left off the wire entirely, so the message serializes to zero bytes and
        // reads back null.
        text.text = null;
        assertEquals(0, text.toByteArray().length);
        assertNull(((StringMessage) roundTrip(text)).text);

        LongMessage number = new LongMessage();
        // Long.MIN_VALUE checks that the most negative value survives; a new LongMessage writes
        // nothing, so its default is not sent.
        number.value = Long.MIN_VALUE;
        assertEquals(Long.MIN_VALUE, ((LongMessage) roundTrip(number)).value);
        assertEquals(0, new LongMessage().toByteArray().length);

        ByteArrayMessage bytes = new ByteArrayMessage();
        bytes.payload = new byte[] {9, 8};
        assertArrayEquals(new byte[] {9, 8}, ((ByteArrayMessage) roundTrip(bytes)).payload);
        // An unset payload comes back as the shared DEFAULT_PAYLOAD instance.
        assertSame(ByteArrayMessage.DEFAULT_PAYLOAD, ((ByteArrayMessage) roundTrip(new ByteArrayMessage())).payload);
    }

    @Test
    public void requiredFieldsRoundTripAndFailWhenMissing() {
        PairMessage pair = new PairMessage();
        pair.item = new MessageItem();
        pair.name = "n";
        PairMessage pairBack = roundTrip(pair);
        assertTrue(pairBack.item instanceof MessageItem);
        assertEquals("n", pairBack.name);
        // With item removed, a required field is absent and the read must fail.
        pair.item = null;
        assertRequiredMissing(pair, new PairMessage());

        StringMapMessage map = new StringMapMessage();
        map.version = 3;
        map.entries = new HashMap<Integer, ArrayList<String>>();
        map.entries.put(1, new ArrayList<String>(Arrays.asList("a", "b")));
        // An empty list as a map value must survive too; equals compares the whole map.
        map.entries.put(2, new ArrayList<String>());
        StringMapMessage mapBack = roundTrip(map);
        assertEquals(3, mapBack.version);
        assertEquals(map.entries, mapBack.entries);
        map.entries = null;
        assertRequiredMissing(map, new StringMapMessage());

        // A new LongMessage writes zero bytes, so reading those bytes as a ReportMessage finds
        // none of its required fields.
        assertRequiredMissing(new LongMessage(), new ReportMessage());
    }

    @Test
    public void wifiSsidListDataKeepsListAndOptionalMap() {
        WifiSsidListData data = new WifiSsidListData();
        data.version = 2;
        data.ssidList = new ArrayList<String>(Arrays.asList("one", "two"));
        data.total = 2;
        data.isFinal = true;
        data.errorCode = -1;
        data.extras = new HashMap<String, String>();
        data.extras.put("k", "v");
        WifiSsidListData back = roundTrip(data);
        assertEquals(Arrays.asList("one", "two"), back.ssidList);
        assertEquals(2, back.total);
        assertTrue(back.isFinal);
        assertEquals(-1, back.errorCode);
        assertEquals(data.extras, back.extras);

        // The optional map falls back to DEFAULT_EXTRAS when null, while ssidList is required and
        // its absence fails the read.
        data.isFinal = false;
        data.extras = null;
        back = roundTrip(data);
        assertFalse(back.isFinal);
        assertSame(WifiSsidListData.DEFAULT_EXTRAS, back.extras);
        data.ssidList = null;
        assertRequiredMissing(data, new WifiSsidListData());
    }

    @Test
    public void sharkMessagesRoundTrip() {
        SharkRequest request = new SharkRequest();
        request.deviceId = "dev";
        request.flags = 1L;
        request.channelName = "lc9";
        request.wifis = new ArrayList<SharkWifiInfo>();
        SharkWifiInfo info = new SharkWifiInfo();
        info.bssid = "b";
        info.ssid = "s";
        info.encryptType = 2;
        request.wifis.add(info);
        request.latitude = 1.5f;
        request.longitude = -2.25f;
        request.carrier = 4;
        SharkRequest requestBack = roundTrip(request);
        assertEquals("dev", requestBack.deviceId);
        // signature was never set and reads back null.
        assertNull(requestBack.signature);
        assertEquals(1L, requestBack.flags);
        assertEquals("lc9", requestBack.channelName);
        assertEquals("b", requestBack.wifis.get(0).bssid);
        assertEquals(2, requestBack.wifis.get(0).encryptType);
        // 1.5 and -2.25 are exact in binary floating point, so a zero delta is valid.
        assertEquals(-2.25f, requestBack.longitude, 0f);
        assertEquals(4, requestBack.carrier);

        SharkResponse response = new SharkResponse();
        ServerWifiItem item = new ServerWifiItem();
        item.bssid = "b";
        item.customerType = 3;
        item.isSsidOnlyKey = true;
        item.contextForAbort = "http://portal";
        PasswordEntry password = new PasswordEntry();
        password.password = "secret";
        password.source = 2;
        // passwords can be used on a new ServerWifiItem, and the second, empty item reads back
        // with an empty list rather than null.
        item.passwords.add(password);
        response.wifis.add(item);
        response.wifis.add(new ServerWifiItem());
        SharkResponse responseBack = roundTrip(response);
        assertEquals(2, responseBack.wifis.size());
        ServerWifiItem itemBack = responseBack.wifis.get(0);
        assertEquals(3, itemBack.customerType);
        assertTrue(itemBack.isSsidOnlyKey);
        assertEquals("http://portal", itemBack.contextForAbort);
        assertEquals("secret", itemBack.passwords.get(0).password);
        assertEquals(2, itemBack.passwords.get(0).source);
        assertTrue(responseBack.wifis.get(1).passwords.isEmpty());
    }

    @Test
    public void reportRequestWithAndWithoutHeader() {
        ReportRequest request = new ReportRequest();
        request.header = new ReportHeader();
        request.header.productId = 12;
        request.header.channelId = "ch";
        request.items = new ArrayList<ReportItem>();
        ReportItem item = new ReportItem();
        item.reportId = 399419;
        item.time = 1_500_000_000;
        item.count = 2;
        // The empty middle string must keep its position in the list.
        item.params = new ArrayList<String>(Arrays.asList("a", "", "c"));
        request.items.add(item);
        ReportRequest back = roundTrip(request);
        assertEquals(12, back.header.productId);
        assertEquals("ch", back.header.channelId);
        assertEquals(1_500_000_000, back.items.get(0).time);
        assertEquals(Arrays.asList("a", "", "c"), back.items.get(0).params);

        // Dropping the header and params makes both fall back to shared defaults, while the item
        // itself still reads back.
        request.header = null;
        item.params = null;
        back = roundTrip(request);
        assertSame(ReportRequest.DEFAULT_HEADER, back.header);
        assertEquals(399419, back.items.get(0).reportId);
        assertSame(ReportItem.DEFAULT_PARAMS, back.items.get(0).params);
    }

    @Test
    public void readerSkipsFieldsBeforeTheWantedTagAndChecksTypes() {
        JceOutputStream output = new JceOutputStream();
        SharkResponse nested = new SharkResponse();
        nested.wifis.add(new ServerWifiItem());
        // Fields are written at tags 0, 1, 2 and 4 with different wire types: a struct, a map, a
        // float and an int; tag 3 is left out.
        output.write(nested, 0);
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        map.put("x", new byte[] {1});
        output.write(map, 1);
        output.write(1.0f, 2);
        output.write(42, 4);
        JceInputStream input = new JceInputStream(output.toByteArray());
        // read takes a default, a tag and whether the tag is required. Tag 3 is absent and
        // optional, so the default -1 comes back. Reading tag 4 then skips over the struct, map
        // and float first.
        assertEquals(-1, input.read(-1, 3, false));
        assertEquals(42, input.read(0, 4, true));

        input = new JceInputStream(output.toByteArray());
        try {
            // The float at tag 2, read with a long default, must fail with a type error instead of
            // converting.
            input.read(0L, 2, true);
            fail("float read as long");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("type"));
        }
    }
}
