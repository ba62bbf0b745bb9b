package com.dalnevel.bluetoothlibrary.common;

public interface BTStateEvent {
    /**
     * 현재 상태 리턴
     *
     * @param _bState : 현재 블루투스 상태
     */
    void onStateChanged(DataDefine.BluetoothState _bState);

    /**
     * 자동 재접속 실행 중 계속 오는 이벤트
     *
     * @param ReconnectCount : 접속 시도 횟수
     */
    void onReconnect(int ReconnectCount);

    /**
     * 재접속 종료
     */
    void onReconnectStop();
}
