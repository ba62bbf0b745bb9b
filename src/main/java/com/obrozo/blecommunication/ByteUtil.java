/*
 * Static helpers that turn binary values into log or wire forms: lowercase hex text, little-endian
 * int bytes and packed BCD digits. The methods share no state apart from the per-thread formatter
 * holder.
 */
package com.obrozo.blecommunication;

final class ByteUtil {
    /**
     * Each thread gets its own formatter from DateFormatHolder, since SimpleDateFormat is not safe
     * to share between threads.
     */
    static final ThreadLocal formatHolder = new DateFormatHolder();

    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; ++i) {
                // Masking with 0xFF keeps negative bytes positive, and single digits are padded:
                // 0x0A becomes "0a", 0xF0 becomes "f0".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    ret.append(0);
                }
                ret.append(hex);
            }
        } else {
            // Null or empty input gives null, not an empty string.
            return null;
        }
        return ret.toString();
    }

    /**
     * The four bytes of value, least significant first: 23 gives {23, 0, 0, 0}.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; ++i) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static byte[] toBcd(long value) {
        byte[] bcds = null;
        long temp = value;
        int n = 0;
        if (temp == 0) {
            // Zero has no digits to count, so it becomes one zero byte.
            bcds = new byte[]{0};
        } else {
            boolean isOdd = false; // 奇数
            while (temp != 0) {
                ++n;
                temp /= 10;
            }
            int h = 0;
            if (n % 2 == 0) {
                h = n / 2;
            } else {
                h = (n + 1) / 2;
            }
            if (n % 2 == 0) {
                isOdd = false; // 偶数
            } else {
                isOdd = true; // 奇数
            }
            bcds = new byte[h];
            // Digits are taken lowest first, two per byte with the later digit in the high nibble,
            // and an odd top digit fills a byte alone: 1234 gives {0x34, 0x12} and 123 gives
            // {0x23, 0x01}.
            for (int i = 0; i < n; ++i) {
                byte b = (byte) (value % 10);
                if (i == n - 1 && isOdd) {
                    bcds[i / 2] = b;
                } else {
                    if (i % 2 == 0) {
                        bcds[i / 2] = b;
                    } else {
                        int chg = 0;
                        chg = (byte) (b << 4);
                        chg = (byte) (bcds[i / 2] | chg);
                        bcds[i / 2] = (byte) chg;
                    }
                }
                value /= 10;
            }
            // Reversing puts the most significant byte first, so 1234 ends as {0x12, 0x34} and 123
            // as {0x01, 0x23}.
            for (int i = 0; i < h / 2; ++i) {
                byte tmp = bcds[i];
                bcds[i] = bcds[h - i - 1];
                bcds[h - i - 1] = tmp;
            }
        }
        return bcds;
    }
}
