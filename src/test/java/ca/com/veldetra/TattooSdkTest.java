/*
 * Drives the TattooSdk plugin through Host and checks its replies: ecgInit answers a framed start
 * command as Base64, and processData takes a JSON object of byte values keyed "0", "1", … with a
 * byte count and answers "No result" until a 500-sample frame is complete. The plugin instance is
 * then read through the host's plugin manager to check the heart rate it derived from that frame.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.obtevo.gmrpm.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TattooSdkTest {

    @Test
    public void ecgInitAnswersTheFramedStartCommand() throws Exception {
        Host host = new Host();
        host.exec("TattooSdk", "ecgInit", "cb1", "[]");
        // 55 AA, payload length 3, the stand-in's checksum 0A, CRC-8 (poly 07) of those five bytes, payload.
        byte[] frame = SironaSdkTest.hex("55aa00030a7d010108");
        // NO_WRAP keeps the Base64 text on one line, as the reply string carries it after "A".
        assertEquals(List.of("S01 cb1 A" + Base64.encodeToString(frame, Base64.NO_WRAP)), host.messages());
    }

    @Test
    public void processDataAnswersEachFinishedFrame() throws Exception {
        Host host = new Host();
        host.exec("TattooSdk", "ecgInit", "init", "[]");
        // Drops the init reply so only processData replies are collected.
        host.messages();
        List<String> answers = new ArrayList<>();
        // 25 calls of 20 samples make 500, one frame, so the first 24 calls answer "No result" and
        // the 25th the frame.
        for (int call = 0; call < 25; call++) {
            // A 1.25 Hz wave of ±60 around 0x80 at 250 samples a second: 75 beats a minute.
            JSONObject packet = new JSONObject();
            for (int i = 0; i < 20; i++) {
                packet.put(String.valueOf(i), 128 + (int) Math.round(60 * Math.sin(Math.PI * (call * 20 + i) / 100)));
            }
            // The arguments are a JSON array of the packet object as a string and the byte count.
            host.exec("TattooSdk", "processData", "cb" + call, new JSONArray().put(packet.toString()).put(20).toString());
            answers.addAll(host.messages());
        }
        for (int call = 0; call < 24; call++) {
            assertEquals("S00 cb" + call + " sNo result", answers.get(call));
        }
        // "S01 cb24 " is nine characters, so substring(9) starts at the frame's opening bracket.
        assertEquals("S01 cb24 [", answers.get(24).substring(0, 10));
        JSONArray frame = new JSONArray(answers.get(24).substring(9));
        assertEquals(500, frame.length());
        int highest = Integer.MIN_VALUE, lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 500; i++) {
            highest = Math.max(highest, frame.getInt(i));
            lowest = Math.min(lowest, frame.getInt(i));
        }
        // The input spans 68 to 188, a range of 120; the frame spans 960, eight times that.
        assertEquals(120 << 3, highest - lowest);
        assertEquals(75, ((TattooSdk) host.pluginManager().getPlugin("TattooSdk")).mHeartRate);

        // A packet longer than 20 bytes is taken whole; its samples wait for the next frame.
        JSONObject longer = new JSONObject();
        for (int i = 0; i < 40; i++) {
            longer.put(String.valueOf(i), 128);
        }
        host.exec("TattooSdk", "processData", "cb25", new JSONArray().put(longer.toString()).put(40).toString());
        assertEquals(List.of("S00 cb25 sNo result"), host.messages());
    }

    @Test
    public void refusesAMissingByteAndAnUnknownAction() throws Exception {
        Host host = new Host();
        // A count of 2 with only key "0" present gives a JSON error; ecgStop is not an action the
        // plugin knows.
        host.exec("TattooSdk", "processData", "cb1", "[\"{\\\"0\\\":128}\",2]");
        host.exec("TattooSdk", "ecgStop", "cb2", "[]");
        assertEquals(List.of("F08 cb1 sJSON error", "F07 cb2 sInvalid action"), host.messages());
    }
}
