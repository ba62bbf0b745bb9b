package com.obrozo.blecommunication.base;

/**
 * The receiver must interpret dataValue by dataType and cast it; returnCode presumably carries a
 * TGReturnCode value.
 */
public interface TGBleHandler {
	/**
	 * 收到SDK回调数据
	 * 
	 * @param configId
	 *            SDK接口指令类型Id
	 * @param returnCode
	 *            返回码
	 * @param dataType
	 *            接口返回数据类型
	 * @param dataValue
	 *            接口返回数据
	 */
	public void onDataReceived(int configId, int returnCode, int dataType,
			Object dataValue);
}
