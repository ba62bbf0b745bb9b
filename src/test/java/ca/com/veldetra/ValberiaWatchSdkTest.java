/*
 * Checks ValberiaWatchSdk through Host: call runs one action and insists on exactly one reply, and
 * arrange passes bytes as the JSON object Packet.json makes plus their count to arrangeMessage.
 * The byte helpers and the set-time check come from Packet; the last test shows arrangeMessage
 * keeping a partial packet between calls and getEcgData answering the records parsed so far.
 */
package ca.com.veldetra;

import static com.valberia.Packet.arrayBuffer;
import static com.valberia.Packet.assertSetTimeNow;
import static com.valberia.Packet.json;
import static com.valberia.Packet.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevo.gmrpm.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValberiaWatchSdkTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    private String call(String action, String args) throws Exception {
        host.exec("ValberiaWatchSdk", action, "cb", args);
        List<String> messages = host.messages();
        // The message list is the assert's text, so a failure shows every reply that came.
        assertEquals(messages.toString(), 1, messages.size());
        return messages.get(0);
    }

    private String arrange(byte[] bytes) throws Exception {
        return call("arrangeMessage", new JSONArray().put(json(bytes)).put(bytes.length).toString());
    }

    @Test
    public void setTimeSendsTheClock() throws Exception {
        // assertSetTimeNow checks the packet with head 0xB3 against the current clock.
        assertSetTimeNow(0xB3, arrayBuffer(call("setTime", "[]")));
    }

    @Test
    public void requestsCarryTheirArguments() throws Exception {
        assertArrayEquals(of(0xA0, 0x00, 0x03, 0x00), arrayBuffer(call("getDataSize", "[]")));
        assertArrayEquals(of(0xA1, 0x00, 0x01, 0x00), arrayBuffer(call("requestEcgInfo", "[]")));
        assertArrayEquals(of(0xA2, 0x01, 0x48, 0x00), arrayBuffer(call("requestEcgData", "[200]")));
    }

    @Test
    public void arrangeMessageAnswersThePacketsCode() throws Exception {
        assertEquals("S01 cb n16", arrange(of(0xF3, 0)));
        assertEquals("S01 cb n17", arrange(of(0xF3, 1)));
        // A byte that is no head is skipped; a packet whose sum fails is dropped.
        assertEquals("S01 cb n16", arrange(new byte[] {0x12, (byte) 0xF3, 0x00, 0x73}));
        // A head followed by bytes whose sum fails answers 0, the same as no packet at all.
        assertEquals("S01 cb n0", arrange(new byte[] {(byte) 0xF3, 0x00, 0x00}));
        // More bytes asked for than the object holds.
        assertTrue(call("arrangeMessage", "[\"{\\\"0\\\":243}\",3]").startsWith("F08 cb "));
    }

    @Test
    public void getEcgDataAnswersTheRecordsParsed() throws Exception {
        // No packet arranged yet, so no records.
        assertEquals("S01 cb []", call("getEcgData", "[]"));
        byte[] chunk = of(0xE2, 0, 5, 0x04, 0x01, 0x02, 0x7F, 0x00, 0x10, 0x20, 0x30, 0x00, 0x40);
        // A packet split over two calls.
        assertEquals("S01 cb n0", arrange(java.util.Arrays.copyOf(chunk, 6)));
        // copyOfRange past the 13-byte chunk's end pads with a zero, so this call passes the other
        // seven bytes and one 0.
        assertEquals("S01 cb n21", arrange(java.util.Arrays.copyOfRange(chunk, 6, 14)));
        assertEquals("S01 cb n22", arrange(of(0xE2, 1, 6, 0x7F, 1, 2, 3, 4, 5, 6, 7, 0x01, 0x08)));
        // The records of both packets appear together, their samples in arrival order.
        assertEquals("S01 cb [{\"ecgData\":[1,2,-1,0,16,32,48,64,-127,-126,-125,-124,-123,-122,-121,-120],"
                + "\"pointData\":[5,6]}]", call("getEcgData", "[]"));
    }
}
