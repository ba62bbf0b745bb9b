/*
 * Events a connection reports to the app, each tagged with the integer id that keys the service's
 * connection map.
 */
package com.dalnevel.bluetoothlibrary.classic;

import com.dalnevel.protocol.rev5.SHC_M1;

public interface SHC_BTCallback {
	public void receiveData(int deviceId, SHC_M1.SHC_Data data);
	public void connected(int deviceId);
	public void connectFail(int deviceId);
	public void connectionLost(int deviceId);
	public void reconnect(int deviceId, int state);
}
