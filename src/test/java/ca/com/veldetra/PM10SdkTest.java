/*
 * Drives the PM10Sdk plug-in through a fresh Host per test and checks either the bytes an action
 * encodes or the answer a getter gives. call runs one action under the callback id "cb" and
 * requires exactly one message back. feed pushes device replies straight into the static
 * PM10Sdk.mDevicePackManager. The getters then report what the last accepted reply left there, so
 * the order of feed and call in each test matters.
 */
package ca.com.veldetra;

import static com.valberia.Packet.arrayBuffer;
import static com.valberia.Packet.assertSetTimeNow;
import static com.valberia.Packet.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obtevo.gmrpm.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PM10SdkTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        // Asks for the plug-in before any test calls it or feeds its static manager; the returned
        // value is not kept.
        host.pluginManager().getPlugin("PM10Sdk");
    }

    /**
     * Each action must produce exactly one message, which is returned whole, for example "S01 cb
     * sNO_DATA".
     */
    private String call(String action, String args) throws Exception {
        host.exec("PM10Sdk", action, "cb", args);
        List<String> messages = host.messages();
        // The message list is the failure text, so a wrong count shows every message that did come
        // back.
        assertEquals(messages.toString(), 1, messages.size());
        return messages.get(0);
    }

    /** What the page's owner does with device replies: feeds them to the plug-in's manager. */
    private static void feed(byte[]... replies) {
        for (byte[] reply : replies) {
            // Each reply goes in whole with its own length; getEcgInfoAnswersTheParsedRecordInfo
            // calls arrangeMessage directly to split one.
            PM10Sdk.mDevicePackManager.arrangeMessage(reply, reply.length);
        }
    }

    @Test
    public void setTimeSendsTheClock() throws Exception {
        // Checking that the encoded clock is current is left to assertSetTimeNow.
        assertSetTimeNow(0xB3, arrayBuffer(call("setTime", "[]")));
    }

    @Test
    public void requestsCarryTheirArgumentsAsGroupedInt16() throws Exception {
        // 200 = 0xC8: its high bit goes into the group's first byte.
        assertArrayEquals(of(0xA1, 0x01, 0x48, 0x00, 0x2C, 0x01), arrayBuffer(call("requestEcgInfo", "[200,300]")));
        // 5 becomes 0x05, 0x00 behind a zero group byte because no byte has its high bit.
        // deleteAllData sends a zero group byte and two zero values. requestEcgDuration sends its
        // command byte alone.
        assertArrayEquals(of(0xA2, 0x00, 0x05, 0x00), arrayBuffer(call("requestEcgData", "[5]")));
        assertArrayEquals(of(0xA3, 0x00, 0x00, 0x00, 0x00, 0x00), arrayBuffer(call("deleteAllData", "[]")));
        assertArrayEquals(of(0xA4), arrayBuffer(call("requestEcgDuration", "[]")));
    }

    @Test
    public void setParamsSendsTheSettings() throws Exception {
        // SECONDS_60, language 1, flags: wave filter, antialias, measure mode, heartbeat sound.
        assertArrayEquals(of(0xA5, 1, 1, 0x0F), arrayBuffer(call("setParams", "[\"SECONDS_60\",true,false,true]")));
        // Locked: the shield-analyse flag too; no heartbeat sound.
        assertArrayEquals(of(0xA5, 2, 1, 0x17), arrayBuffer(call("setParams", "[\"MINUTES_5\",false,true,false]")));
        // An unknown time name fails with F09 and the text of the enum lookup's exception, so
        // nothing is sent.
        assertEquals("F09 cb sNo enum constant com.valberia.jar.pm10.SetParamInfo.SaveTimeChoose.bogus",
                call("setParams", "[\"bogus\",true,true,true]"));
    }

    @Test
    public void getParamsAnswersTheLastQueryReply() throws Exception {
        // Before any query reply has been fed, getParams answers NO_DATA rather than defaults.
        assertEquals("S01 cb sNO_DATA", call("getParams", "[]"));
        // Time 2 reads as MINUTES_5, the same code setParams sent for it. Flags 0x15 = 0x10 | 0x04
        // | 0x01 give a set shield flag (so isUnlocked false), measureMode true and waveFilter
        // true. antiAlias and heartbeatSound stay false.
        feed(of(0xE4, 2, 3, 0x15));
        assertEquals("S01 cb {\"time\":\"MINUTES_5\",\"isUnlocked\":false,\"antiAlias\":false,"
                + "\"measureMode\":true,\"heartbeatSound\":false,\"waveFilter\":true}", call("getParams", "[]"));
        // After a set reply there is nothing to read.
        feed(of(0xE5));
        assertEquals("S01 cb sNO_DATA", call("getParams", "[]"));
    }

    @Test
    public void getEcgInfoAnswersTheParsedRecordInfo() throws Exception {
        // Year 24 is reported as 2024. The group byte 0x01 puts the high bit back on 0x48, giving
        // 0xC8 = 200 for heartRate.
        byte[] info = of(0xE1, 24, 5, 31, 12, 30, 45, 0x01, 0x48);
        byte[] badSum = info.clone();
        // Split over two calls, after bytes that are no head.
        byte[] first = {0x12, (byte) 0x99, info[0], info[1], info[2]};
        // Leading bytes that are no head are skipped, and an incomplete packet makes
        // arrangeMessage return 0.
        assertEquals(0, PM10Sdk.mDevicePackManager.arrangeMessage(first, first.length));
        // copyOfRange past the nine-byte array pads its seventh byte with a zero. The call that
        // completes the packet is expected to return 20.
        assertEquals(20, PM10Sdk.mDevicePackManager.arrangeMessage(java.util.Arrays.copyOfRange(info, 3, 10), 7));
        String answer = "S01 cb {\"year\":2024,\"month\":5,\"day\":31,\"hour\":12,\"min\":30,\"sec\":45,\"heartRate\":200}";
        assertEquals(answer, call("getEcgInfo", "[]"));
        // A reply whose sum fails changes nothing.
        badSum[1] = 25;
        feed(badSum);
        assertEquals(answer, call("getEcgInfo", "[]"));
    }

    @Test
    public void getEcgDataAnswersTheRecordsSamplesOnceAllCame() throws Exception {
        // Samples 0x1234, -32768, -1, 10, then 1, 2, 3, 4, little-endian; high bits grouped.
        feed(of(0xE2, 0, 0x38, 0x34, 0x12, 0x00, 0x00, 0x7F, 0x7F, 0x0A, 0x00, 0x00));
        // After part 0 alone the record is not complete, so the answer is an empty string.
        assertEquals("S01 cb s", call("getEcgData", "[]"));
        feed(of(0xE2, 1, 0x00, 0x01, 0x00, 0x02, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00));
        // Once part 1 arrives, all eight samples come back as four hex digits each, high byte
        // first.
        assertEquals("S01 cb s12348000ffff000a0001000200030004", call("getEcgData", "[]"));
    }
}
