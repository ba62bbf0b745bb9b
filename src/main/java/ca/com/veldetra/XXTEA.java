package ca.com.veldetra;

/**
 * Corrected Block TEA (XXTEA, Wheeler and Needham 1998) over whole blocks: 32-bit words packed
 * little-endian from the bytes, a 128-bit key, no length word and no padding, so the result is as
 * long as the input.
 */
public class XXTEA {

    private static final int DELTA = 0x9E3779B9;

    /** Reverses the byte order inside each 4-byte word; bytes after the last whole word stay. */
    public static byte[] changeEndian(byte[] data) {
        byte[] swapped = data.clone();
        for (int i = 0; i + 4 <= data.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                swapped[i + j] = data[i + 3 - j];
            }
        }
        return swapped;
    }

    /**
     * Decrypts the whole words of data with the first 16 bytes of key (a shorter key is padded
     * with zeros). Data of fewer than two words, and bytes after the last whole word, stay as
     * they are.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        int n = data.length / 4;
        byte[] plain = data.clone();
        if (n < 2) {
            return plain;
        }
        int[] v = toWords(data, n);
        int[] k = toWords(key, 4);
        int rounds = 6 + 52 / n;
        int sum = rounds * DELTA;
        int y = v[0];
        int z;
        while (rounds-- > 0) {
            int e = (sum >>> 2) & 3;
            for (int p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n - 1];
            y = v[0] -= mx(sum, y, z, 0, e, k);
            sum -= DELTA;
        }
        for (int i = 0; i < n * 4; i++) {
            plain[i] = (byte) (v[i >> 2] >>> ((i & 3) * 8));
        }
        return plain;
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toWords(byte[] bytes, int count) {
        int[] words = new int[count];
        for (int i = 0; i < Math.min(bytes.length, count * 4); i++) {
            words[i >> 2] |= (bytes[i] & 0xff) << ((i & 3) * 8);
        }
        return words;
    }
}
