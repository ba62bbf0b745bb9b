/*
 * Keeps one classic Bluetooth RFCOMM link to a device given by address. connect starts a
 * ConnectThread that opens an SPP socket. On success, onSocketConnected hands the socket to a
 * ConnectedThread, which reads frames, decodes them with a decoder chosen by the device model and
 * passes the results to the SHC_BTCallback. setState holds the reconnect rules: a lost link sets
 * connectionLost and calls connect again, and while that flag stays set each failed attempt
 * retries until reconnectCount passes reconnectLimit. setDeviceType must be called before the link
 * opens.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dalnevel.protocol.rev5.BaseDecoder;
import com.dalnevel.protocol.rev5.DaqPacketDecoder;
import com.dalnevel.protocol.rev5.EcgAccDecoder;
import com.dalnevel.protocol.rev5.U6Parser;
import com.dalnevel.uxprotocol.UxProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {

	private final String deviceNamePrefix = "SHC_Device";
	private final int frameSize = 10;
	private final int reconnectLimit = 6000;
	/**
	 * The standard Serial Port Profile UUID, so the socket targets the device's serial-port
	 * service.
	 */
	private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public enum DeviceModel {
		SHC_M1R,
		SHC_M1F,
		SHC_U4,
		SHC_U6,
		SHC_U7,
		SHC_U7A,
	};

	private int deviceId = 0;
	private int state = 0;		//state machine
	private String deviceAddress = "";
	private DeviceModel deviceType;

	private SHC_BTCallback callback = null;	//callback 관련 멤버 변수

	private BluetoothAdapter bluetoothAdapter = null;   //블루투스 관련 멤버 변수
	private ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;

	/**
	 * Set by disconnect and cleared by initAdapter; while it is set, a read failure ends the read
	 * loop without reporting a lost link.
	 */
	private boolean stopped = false;
	private int reconnectCount = 0;
	/**
	 * True from a lost link until the next successful connect or a disconnect; while it is true, a
	 * failed connect starts another attempt.
	 */
	private boolean connectionLost = false;
	private byte protocolVersion = 0;

	private class ConnectThread extends Thread {

		private BluetoothSocket socket = null;
		private BluetoothDevice device = null;

		private ConnectThread(BluetoothDevice device) {
			this.setName("Connect Thread");
			this.device = device;
			try {
				socket = device.createRfcommSocketToServiceRecord(sppUuid);
			}
			catch(IOException e) {}
		}

		private void cancel() {
			try {
				socket.close();
			}
			catch(IOException e) {}
		}

		public void run() {
			// Discovery is cancelled first, because an active scan slows the RFCOMM connect.
			bluetoothAdapter.cancelDiscovery();
			// With no socket (its creation failed, e.g. with Bluetooth off) the connect fails.
			boolean bResult = (socket != null);
			try {
				if(bResult) {
					// Blocks until the socket connects or fails; cancel from another thread closes
					// the socket, which makes this throw and the attempt count as failed.
					socket.connect();
				}
			}
			catch(IOException ec) {
				bResult = false;
				try {
					socket.close();
				}
				catch(IOException e) {}
			}
			// connectThread is cleared under the connection's lock before onSocketConnected runs,
			// so its cancel call finds null and does not close the socket that was just connected.
			synchronized (BluetoothConnection.this) {
				connectThread = null;
			}
			if(bResult == true) {
				onSocketConnected(socket, device);
			}
			else {
				connectFailed(deviceId);
			}
		}
	}

	private class ConnectedThread extends Thread {

		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private BaseDecoder parser = null;
		private int index = 0;

		private ConnectedThread(BluetoothSocket socket) {
			this.setName("Connected Thread");
			this.parser = null;
			this.index = 0;
			if(deviceType == DeviceModel.SHC_U7) {
				this.parser = new DaqPacketDecoder();
			}
			else if(deviceType == DeviceModel.SHC_U6) {
				this.parser = new U6Parser();
				protocolVersion = ((U6Parser)this.parser).getProtocolVersion();
			}
			else if(deviceType == DeviceModel.SHC_U7A) {
				this.parser = new EcgAccDecoder();
				protocolVersion = ((EcgAccDecoder)this.parser).getOffset();
			}
			else {
				this.parser = new BaseDecoder();
			}
			this.socket = socket;
			OutputStream output_stream = null;
			InputStream input_stream = null;
			try {
				input_stream = socket.getInputStream();
				output_stream = socket.getOutputStream();
			}
			catch(IOException ec){}

			this.inputStream = input_stream;
			this.outputStream = output_stream;
		}

		private void resetParser() {
			this.index = 0;
			// Locking the current decoder makes any processFrame running on the read thread finish
			// before the field is replaced; the read loop then locks whichever decoder the field
			// holds.
			synchronized (this.parser) {
				if(deviceType == DeviceModel.SHC_U7) {
					this.parser = new DaqPacketDecoder();
				}
				else if(deviceType == DeviceModel.SHC_U6) {
					this.parser = new U6Parser();
					protocolVersion = ((U6Parser)this.parser).getProtocolVersion();
				}
				else if(deviceType == DeviceModel.SHC_U7A) {
					this.parser = new EcgAccDecoder();
					protocolVersion = ((EcgAccDecoder)this.parser).getOffset();
				}
				else {
					this.parser = new BaseDecoder();
				}
			}
		}

		private void write(byte[] buffer) {
			try {
				outputStream.write(buffer);
			}
			catch(IOException e) {
				/* do nothing */
			}
		}

		private void close() {
			try {
				// Closing the socket makes a read blocked in run throw IOException, which ends the
				// read loop.
				socket.close();
				inputStream.close();
				outputStream.close();
			}
			catch(IOException e) {
				/* do nothing */
			}
		}

		public void run() {
			byte[] frame = new byte[frameSize];
			// Framing depends on the model: U7 first syncs on a three-byte header, U7A reads
			// 8-byte blocks, and any other model reads 10-byte frames with no sync.
			if(getDeviceType() == DeviceModel.SHC_U7) {
				boolean synced = false;
				while(stopped == false) {
					try {
						// wait for the 0x33 0x55 0x77 sync header
						while(synced == false) {
							// If the three bytes don't all match, all three are dropped and the
							// next three are read; the search never slides by one byte.
							frame[0] = (byte)this.inputStream.read();
							frame[1] = (byte)this.inputStream.read();
							frame[2] = (byte)this.inputStream.read();
							index = 3;
							if((frame[0] == UxProtocol.STX1) && (frame[1] == UxProtocol.STX2) && (frame[2] == UxProtocol.STX3)) {
								synced = true;
							}
							else {
								index = 0;
							}
						}
						// The first frame fills bytes 3 to 9 after the header; because synced then
						// stays true, later frames are read as 10 bytes from index 0 with no
						// header check.
						while (index < frameSize) {
							frame[index] = (byte)this.inputStream.read();
							index++;
						}
						index = 0;
						synchronized (this.parser) {
							if (this.parser.processFrame(frame, frameSize)) {
								if (callback != null) {
									callback.receiveData(deviceId, this.parser.getDecodedData());
								}
							}
						}
					}
					catch(IOException e) {
						// After a disconnect, stopped is set, so the failure caused by closing the
						// socket just ends the loop; otherwise the socket is closed and a lost
						// link is reported, which starts reconnecting.
						if(!stopped) {
							close();
							onConnectionLost();
						}
						break;
					}
				}
			}
			else if(getDeviceType() == DeviceModel.SHC_U7A) {
				byte[] data = new byte[8];
				while(stopped == false) {
					try {
						while(index < 8) {
							data[index] = (byte)this.inputStream.read();
							index++;
						}
						index = 0;
						synchronized (this.parser) {
							if(this.parser.processFrame(data,8)) {
								if (callback != null) {
									callback.receiveData(deviceId, this.parser.getDecodedData());
								}
							}
						}
					}
					catch(IOException e) {
						if(!stopped) {
							close();
							onConnectionLost();
						}
						break;
					}
				}
			}
			else {
				while (stopped == false) {
					try {
						for (int i = 0; i < frameSize; i++) {
							frame[i] = (byte)this.inputStream.read();
						}
						synchronized (this.parser) {
							if (this.parser.processFrame(frame, frameSize)) {
								if (callback != null) {
									callback.receiveData(deviceId, this.parser.getDecodedData());
								}
							}
						}
					}
					catch (IOException e) {
						if(!stopped) {
							close();
							onConnectionLost();
						}
						break;
					}
				}
			}
		}
	}

	public BluetoothConnection(int deviceId, String deviceAddress) {
		this.deviceId = deviceId;
		this.deviceAddress = deviceAddress;
		this.deviceType = DeviceModel.SHC_M1R;
	}

	private void setState(int state) {
		this.state = state;
		switch(state) {
			case SHC_BTService.STATE_NONE:	// disconnected
				break;
			case SHC_BTService.STATE_CONNECTING:
				break;
			case SHC_BTService.STATE_CONNECTED:
				connectionLost = false;
				reconnectCount = 0;
				break;
			case SHC_BTService.STATE_CONNECTFAIL:
				// Only a failure after a lost link is retried; a first connect that fails is
				// reported once and left there.
				if(connectionLost) {
					reconnect();
				}
				break;
			case SHC_BTService.STATE_CONNECTIONLOST:
				connectionLost = true;
				reconnect();
				break;
		}
	}

	private void startConnect() {
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		if(state == SHC_BTService.STATE_CONNECTING) {
			if(connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}
		if(connectedThread != null) {
			connectedThread.close();
			connectedThread = null;
		}
		setState(SHC_BTService.STATE_CONNECTING);
		connectThread = new ConnectThread(device);
		connectThread.start();
	}

	private void initAdapter() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		stopped = false;
		setState(SHC_BTService.STATE_NONE);
	}

	private void reconnect() {
		// With reconnectLimit 6000 this check passes for counts 0 to 6000, so one run allows up to
		// 6001 attempts; after that a failure is reported and not retried.
		if(reconnectCount <= reconnectLimit) {
			reconnectCount++;
			connect();
			if(callback != null) {
				callback.reconnect(deviceId, reconnectCount);
			}
		}
	}

	public DeviceModel getDeviceType() {
		return deviceType;
	}

	protected void connectFailed(int device_id) {
		setState(SHC_BTService.STATE_CONNECTFAIL);
		if(callback != null) {
			callback.connectFail(deviceId);
		}
	}

	/**
	 * Synchronized like sendData, so sendData cannot see STATE_CONNECTED before the new
	 * ConnectedThread is assigned.
	 */
	protected synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device) {
		if(connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if(connectedThread != null) {
			connectedThread.close();
			connectedThread = null;
		}
		setState(SHC_BTService.STATE_CONNECTED);
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		if(callback != null) {
			callback.connected(deviceId);
		}
	}

	public void setCallback(SHC_BTCallback callback) {
		this.callback = callback;
	}

	public void setDeviceType(DeviceModel deviceType) {
		this.deviceType = deviceType;
	}

	public synchronized void sendData(byte[] data) {
		// Data sent while not connected, for example during a reconnect, is dropped without
		// notice.
		if(state == SHC_BTService.STATE_CONNECTED) {
			connectedThread.write(data);
		}
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public int getState() {
		return state;
	}

	public void connect() {
		if(state == SHC_BTService.STATE_CONNECTED) {
			if(callback != null) {
				callback.connected(deviceId);
			}
		}
		else {
			initAdapter();
			startConnect();
		}
	}

	public void disconnect() {
		// stopped is set before the sockets close, so the read loop's resulting failure isn't
		// taken for a lost link.
		stopped = true;
		// A disconnect ends a lost connection too, so the connect it cancels starts no reconnect.
		connectionLost = false;
		setState(SHC_BTService.STATE_NONE);
		try {
			if(connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
			if(connectedThread != null) {
				connectedThread.close();
				connectedThread = null;
			}
		} catch(Exception ec) {}
	}

	public void resetProtocol() {
		// Replaces the decoder with a fresh one for the current deviceType and drops any state the
		// old one held; when no reading thread exists it does nothing.
		if(connectedThread != null) {
			connectedThread.resetParser();
		}
	}

	protected void onConnectionLost() {
		setState(SHC_BTService.STATE_CONNECTIONLOST);
		if(callback != null) {
			callback.connectionLost(deviceId);
		}
	}

	public void cancelConnect() {
		// Only an attempt in progress is cancelled; its failure then passes through connectFailed,
		// which retries if a lost link is pending.
		if(state == SHC_BTService.STATE_CONNECTING) {
			if(connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}
	}
}
