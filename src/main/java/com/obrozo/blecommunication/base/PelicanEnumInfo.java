package com.obrozo.blecommunication.base;

public class PelicanEnumInfo {

	/** 绑定状态枚举 */
	public enum TGbondResult {
		/**
		 * Values 0 to 13 run without gaps, so ordinal() happens to equal the value here, but only
		 * because the order matches.
		 */
		TGbondResultTokenAccepted(0), TGbondResultError(1), TGbondResultErrorBondedNoMatch(2), TGbondResultErrorBadTokenFormat(3),

		TGbondResultErrorTimeOut(4), TGbondResultErrorNoConnection(5), TGbondResultErrorReadTimeOut(6),

		// Returned if after reading initial persistent bonds TimeOut exceeded do not find match
		TGbondResultErrorReadBackTimeOut(7), TGbondResultErrorWriteFail(8), TGbondResultErrorTargetIsAlreadyBonded(9), TGbondAppErrorNoPotentialBondDelegate(10),

		TGbondResultTokenReleased(11), TGbondResultErrorUnSupportedHardware(12),

		// Written SN and/or Odometer values to not agree  maintains Seagull original enum values (through...13)
		TGbondResultErrorTargetHasWrongSN(13);

		/**
		 * The int is dropped on construction; reordering or inserting constants changes ordinal()
		 * and breaks any code that relies on it as a wire value.
		 */
		TGbondResult(int value) {
		}
	}

	/** 断开连接，异常事件枚举 */
	public enum TGBleExceptionEvent {

		/**
		 * Values jump from 1 to 202, so ordinal() differs from the value; the value is not stored
		 * and cannot be read back.
		 */
		TGBleUnexpectedEvent(0), TGBleTestingEvent(1),

		// Maintains Seagull original enum values
		TGBleHistoryCorruptErased(202);

		TGBleExceptionEvent(int value) {
		}
	};

	/** 设备连接事件枚举 */
	public enum TGConnectEvent {
		// Encrypted bonding is not in place
		Connect_Event_FailedSecurityNotInPlace(0), Connect_Event_Connected(1), Connect_Event_Bonded(2);

		TGConnectEvent(int value) {
		}
	};

	/** 历史数据同步结果枚举 */
	public enum TGsyncResult {

		TGsyncResultNormal(0), TGsyncResultError(1), TGsyncResultDisconnect(2),

		// The history record format in firmware and library do not match
		TGsyncResultErrorFirmwareNotCompatible(3),

		TGsyncResultErrorTimeOut(4), TGsyncResultErrorBlankData(5), TGsyncResultErrorDataLost(6), TGsyncResultErrorFlashCorrupt(7),

		TGsyncResultAbort(8);

		TGsyncResult(int value) {
		}
	};

	/** 阶段报告结果枚举 */
	public enum TGsendResult {
		/**
		 * Values match SeagullEnumInfo.TGsendResult, but the two are distinct types.
		 */
		TGSendUnexpectedEvent(0), TGSendSuccess(1), TGSendFailedNoAcknowledgement(2), TGSendFailedDisconnected(3), TGSendSuccessTEST(4);

		TGsendResult(int value) {
		}
	};

	/** 固件升级结果枚举 */
	public enum TGdownResult {

		/**
		 * The last constant is named ErrorImproperImageFile here but ErrorInvalidImageFile in
		 * SeagullEnumInfo, so name-based mapping between the two fails for value 8.
		 */
		TGdownResultNormal(0), TGdownResultError(1), TGdownResultDisconnect(2), TGdownResultNoFileFound(3),

		TGdownResultBatteryTooLowForDownload(4),

		// Download interrupted while in the middle of writing or waiting for a write acknowledgment
		TGdownResultDisconnectWriteFailed(5),

		// Download failed missed write acknowledgement
		TGdownResultWriteFailed(6),

		// Download progress has not updated within the timeout
		TGdownResultWriteTimeOut(7), TGdownResultErrorImproperImageFile(8);

		TGdownResult(int value) {
		}
	};

	/** 历史数据擦除结果枚举 */
	public enum TGeraseResult {
		TGeraseResultNormal(0), TGeraseResultError(1);

		TGeraseResult(int value) {
		}
	};

	/**
	 * 心率检测结果枚举
	 */
	public enum TGecgResult {
		TGecgTerminatedNormally(0), TGecgTerminatedNoData(1), TGecgTerminatedDataStopped(2), TGecgTerminatedLostConnection(3), TGecgTerminatedAbort(4);

		TGecgResult(int value) {
		}
	}
}
