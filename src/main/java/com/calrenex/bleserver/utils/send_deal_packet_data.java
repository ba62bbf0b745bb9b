/*
 * Builds a framed command as a hex string. The frame is a header of two sync bytes, the payload
 * length high byte first and a native checksum of the payload, then a table-driven CRC byte over
 * those five bytes, then the payload itself. The native library is loaded here as well, because
 * deal_data calls EcgNative.calculate_chksum.
 */
package com.calrenex.bleserver.utils;

import android.util.Log;

import com.bltech.mobile.utils.EcgNative;

//发送的命令
public class send_deal_packet_data {
    static {
        try {
            System.loadLibrary("ecgalgo"); //动态库
        } catch (Exception e) {
            Log.e("EcgActivityDataAnalyze", "loadLibrary error");
        } catch (Throwable e) {
            Log.e("EcgActivityDataAnalyze", "loadLibrary err");
        }
    }


    /**
     * 256 two-digit hex strings; crc_result indexes it with the running value XOR the next byte,
     * so every index from 0 to 255 must be present.
     */
    static String[] crc8_table = new String[]{"00", "07", "0E", "09", "1C", "1B", "12", "15",
            "38", "3F", "36", "31", "24", "23", "2A", "2D",
            "70", "77", "7E", "79", "6C", "6B", "62", "65",
            "48", "4F", "46", "41", "54", "53", "5A", "5D",

            "E0", "E7", "EE", "E9", "FC", "FB", "F2", "F5",
            "D8", "DF", "D6", "D1", "C4", "C3", "CA", "CD",
            "90", "97", "9E", "99", "8C", "8B", "82", "85",
            "A8", "AF", "A6", "A1", "B4", "B3", "BA", "BD",

            "C7", "C0", "C9", "CE", "DB", "DC", "D5", "D2",
            "FF", "F8", "F1", "F6", "E3", "E4", "ED", "EA",
            "B7", "B0", "B9", "BE", "AB", "AC", "A5", "A2",
            "8F", "88", "81", "86", "93", "94", "9D", "9A",

            "27", "20", "29", "2E", "3B", "3C", "35", "32",
            "1F", "18", "11", "16", "03", "04", "0D", "0A",
            "57", "50", "59", "5E", "4B", "4C", "45", "42",
            "6F", "68", "61", "66", "73", "74", "7D", "7A",

            "89", "8E", "87", "80", "95", "92", "9B", "9C",
            "B1", "B6", "BF", "B8", "AD", "AA", "A3", "A4",
            "F9", "FE", "F7", "F0", "E5", "E2", "EB", "EC",
            "C1", "C6", "CF", "C8", "DD", "DA", "D3", "D4",

            "69", "6E", "67", "60", "75", "72", "7B", "7C",
            "51", "56", "5F", "58", "4D", "4A", "43", "44",
            "19", "1E", "17", "10", "05", "02", "0B", "0C",
            "21", "26", "2F", "28", "3D", "3A", "33", "34",

            "4E", "49", "40", "47", "52", "55", "5C", "5B",
            "76", "71", "78", "7F", "6A", "6D", "64", "63",
            "3E", "39", "30", "37", "22", "25", "2C", "2B",
            "06", "01", "08", "0F", "1A", "1D", "14", "13",

            "AE", "A9", "A0", "A7", "B2", "B5", "BC", "BB",
            "96", "91", "98", "9F", "8A", "8D", "84", "83",
            "DE", "D9", "D0", "D7", "C2", "C5", "CC", "CB",
            "E6", "E1", "E8", "EF", "FA", "FD", "F4", "F3"};




    /**
     * The two sync bytes are kept as hex text and parsed back to bytes for each frame.
     */
    public static String sync1 = "55";
    public static String sync2 = "aa";

    /**
     * senddata must be an even-length hex string with no spaces, because its character count is
     * halved to get the payload length.
     */
    public static String deal_data(String senddata) {

        byte[] send_hexBytes = typeTools.hexStringToBytes(senddata);

        // 验证和映射校验码
        byte calculate_chksum = EcgNative.calculate_chksum(send_hexBytes);

        byte[] header = new byte[5];
        header[0] = typeTools.hexStringToBytes(sync1)[0];
        header[1] = typeTools.hexStringToBytes(sync2)[0];
        // Length is characters / 2: "010108" gives 3, so header[2] = 0x00 and header[3] = 0x03.
        short len = (short)(((short) senddata.length()) / 2);
        header[2] = (byte)(len >> 8);
        header[3] = (byte)(len);
        header[4] = calculate_chksum;
        // The CRC covers only the five header bytes, not the payload.
        byte calculate_crc8 = crc_result(header);

        // send is one byte longer than header: indices 0 to 4 copy the header and index 5 holds the
        // CRC, making a 6-byte header before the payload hex is appended.
        byte[] send = new byte[6];
        for (int i = 0; i < header.length; i++) {
            send[i] = header[i];
        }
        send[send.length - 1] = calculate_crc8;
        String hex_send = typeTools.bytesTohexString(send);
        hex_send = hex_send + typeTools.bytesTohexString(send_hexBytes);
        return hex_send;
    }


    /**
     * Starts from 0x00 and replaces the running value with the table entry for each byte; an empty
     * array returns 0x00.
     */
    public static byte crc_result(byte[] crc_src) {
        String crc8 = "00";
        for (int i = 0; i < crc_src.length; i++) {
            // Masking maps negative bytes into 0 to 255, so byte -1 becomes 255 and the table
            // index never goes negative.
            int byteValue = crc_src[i] & 0xff;
            int crc = Integer.valueOf(crc8, 16);
            crc8 = crc8_table[crc ^ byteValue];
        }
        return typeTools.hexStringToBytes(crc8)[0];
    }
}
