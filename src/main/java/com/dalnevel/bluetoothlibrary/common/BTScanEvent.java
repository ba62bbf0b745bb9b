package com.dalnevel.bluetoothlibrary.common;

import android.bluetooth.BluetoothDevice;

public interface BTScanEvent {
    /**
     * 장치 검색 완료 이벤트
     */
    void onSearchFinished();

    /**
     * 검색 된 장치 리스트에 추가 될때의 이벤트
     */
    void onSearchedDevice(BluetoothDevice device);

    /**
     * 장치와 페어링 중
     */
    void onPairingDevice(BluetoothDevice device);

    /**
     * 기기 페어링 완료
     *
     * @param bSuccess 페어링 성공 여부
     */
    void onPairedDevice(boolean bSuccess);

    void onPairedException(int exceptCode);
}
