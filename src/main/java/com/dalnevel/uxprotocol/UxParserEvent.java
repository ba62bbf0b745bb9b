/*
 * Callbacks through which UxParser delivers header replies, special packets and decoded ECG,
 * accelerometer, temperature and step values.
 */
package com.dalnevel.uxprotocol;

public interface UxParserEvent {
	void onParserHeaderPacket(HeaderPacket pkt);

	void onParserSpecialPacket(byte b0, byte b1);

	void onParserACC(int accValues[]);

	void onParserGYRO(int gyroValues[]);

	void onParserECG(float ecgValues[]);

	void onParserTEMP(int temp);

	void onParserStep(int step);

}
