/*
 * Holds the library's shared enums: the connection states passed to BTStateEvent and the device
 * models the library distinguishes.
 */
package com.dalnevel.bluetoothlibrary.common;

public class DataDefine {
    public enum BluetoothState {
        /**
         * 연결 해제됨
         */
        STATE_DISCONNECTED,
        /**
         * 연결중
         */
        STATE_CONNECTING,
        /**
         * 연결됨
         */
        STATE_CONNECTED,
        /**
         * 연결 실패
         */
        STATE_CONNECT_FAIL,
        /**
         * 연결 중 연결이 끊어짐
         */
        STATE_CONNECTION_LOST,
    }

    /**
     * Lists more models than BluetoothConnection.DeviceModel; UxParseThread maps eight of them to
     * parser types.
     */
    public enum DeviceType {
        SHC_M1R,
        SHC_M1F,
        SHC_U4,
        SHC_U6,
        SHC_U6B,
        SHC_U6D,
        SHC_U7,
        SHC_U7A,
        SHC_U7B,
        SHC_U7D,
        SHC_U8,
        SHC_U9,
        SHC_P1,
        SHC_U8A,
        SHC_U9A,
        SHC_PET_BAND,
    }
}
