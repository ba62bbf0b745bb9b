/*
 * Calls the SironaSdk plug-in through a Host. encryptChallengeData takes a base64 challenge and a
 * 16-number key and answers a base64 value tagged "A". The test checks that value against a fixed
 * vector and then re-encrypts it with the local Block TEA routine, expecting the challenge back,
 * so the action in fact decrypts. Any other action is refused with F07.
 */
package ca.com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.obtevo.gmrpm.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SironaSdkTest {

    @Test
    public void encryptChallengeDataAnswersTheDecryptedChallenge() throws Exception {
        Host host = new Host();
        byte[] challenge = hex("00112233445566778899aabbccddeeff");
        host.exec("SironaSdk", "encryptChallengeData", "cb1", "[\"" + Base64.encodeToString(challenge, Base64.NO_WRAP)
                + "\",[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15]]");
        List<String> messages = host.messages();
        assertEquals(1, messages.size());
        // The first nine characters hold the status, the callback id and the "A" tag; the rest is
        // the base64 answer.
        assertEquals("S01 cb1 A", messages.get(0).substring(0, 9));
        byte[] answer = Base64.decode(messages.get(0).substring(9), Base64.DEFAULT);
        // Worked out once with the reference C routine (btea, n = -4) on big-endian challenge words.
        assertArrayEquals(hex("4f0c27150a9c9ba1b3d0ed162760ed42"), answer);
        // The key bytes 0 to 15 are the same numbers the call passed as a JSON list.
        assertArrayEquals(challenge, encrypt(answer, hex("000102030405060708090a0b0c0d0e0f")));
    }

    @Test
    public void refusesAnUnknownAction() throws Exception {
        Host host = new Host();
        host.exec("SironaSdk", "decryptChallengeData", "cb1", "[]");
        assertEquals(List.of("F07 cb1 sInvalid action"), host.messages());
    }

    /** Corrected Block TEA encryption of big-endian words with a little-endian key. */
    private static byte[] encrypt(byte[] data, byte[] key) {
        // A 16-byte block gives n = 4 words, so the loop below runs 6 + 52 / 4 = 19 rounds.
        int n = data.length / 4;
        int[] v = new int[n];
        int[] k = new int[4];
        ByteBuffer.wrap(data).asIntBuffer().get(v);
        ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(k);
        int sum = 0, z = v[n - 1], y;
        for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
            sum += 0x9E3779B9;
            // Bits 2 and 3 of sum, combined with p, choose which of the four key words mixes into
            // each step.
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                // For the last word the neighbour y wraps around to v[0], while z carries the word
                // just updated.
                y = v[(p + 1) % n];
                z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
        }
        ByteBuffer out = ByteBuffer.allocate(n * 4);
        out.asIntBuffer().put(v);
        return out.array();
    }

    static byte[] hex(String digits) {
        // The leading "1" keeps leading zero bytes, which BigInteger would drop, and the array
        // copy removes it again. For example "00ff" becomes 0x0100FF, bytes 01 00 FF, then 00 FF.
        byte[] bytes = new BigInteger("1" + digits, 16).toByteArray();
        return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
    }
}
