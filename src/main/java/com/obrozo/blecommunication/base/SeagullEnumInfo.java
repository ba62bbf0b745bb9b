package com.obrozo.blecommunication.base;

public class SeagullEnumInfo
{

	/** 绑定状态枚举 */
	public enum TGbondResult
	{
		/**
		 * Same values as PelicanEnumInfo.TGbondResult; the constructor discards them, so ordinal()
		 * is the only numeric handle.
		 */
		TGbondResultTokenAccepted(0), TGbondResultError(1), TGbondResultErrorBondedNoMatch(2), TGbondResultErrorBadTokenFormat(3),
		TGbondResultErrorTimeOut(4), TGbondResultErrorNoConnection(5), TGbondResultErrorReadTimeOut(6),
		// Returned if after reading initial persistent bonds TimeOut exceeded do
		// not find match
		TGbondResultErrorReadBackTimeOut(7), TGbondResultErrorWriteFail(8), TGbondResultErrorTargetIsAlreadyBonded(9), TGbondAppErrorNoPotentialBondDelegate(10),
		TGbondResultTokenReleased(11), TGbondResultErrorUnSupportedHardware(12),
		// Written SN and/or Odometer values to not agree [maintains Seagull
		// original enum values (through...13)]
		TGbondResultErrorTargetHasWrongSN(13);

		TGbondResult(int value)
		{
		}
	};

	/** 阶段报告结果枚举 */
	public enum TGsendResult
	{
		TGSendUnexpectedEvent(0), TGSendSuccess(1), TGSendFailedNoAcknowledgement(2), TGSendFailedDisconnected(3), TGSendSuccessTEST(4);

		TGsendResult(int value)
		{
		}
	};

	/** 睡眠初始化原因枚举 */
	public enum TGsleepInitReason
	{
		TGsleepWakeButton(0), TGsleepSleepButton(1), TGsleepDailyReset(2), TGsleepErase(3), TGsleepInitialized(4);

		TGsleepInitReason(int value)
		{
		}
	};

	/** 阶段枚举 */
	public enum TGsleepPhaseType
	{
		/**
		 * The gap-free order from 0 to 4 keeps ordinal() equal to the declared value; keep new
		 * entries at the end.
		 */
		TG_ACT_MOT_SLEEP_PHASE_UNKNOWN(0), TG_ACT_MOT_SLEEP_PHASE_RESTLESS(1), TG_ACT_MOT_SLEEP_PHASE_LIGHT(2), TG_ACT_MOT_SLEEP_PHASE_DEEP(3), TG_ACT_MOT_SLEEP_PHASE_WALK_AFTER_ONSET(4);

		TGsleepPhaseType(int value)
		{
		}
	};

	/** 活动枚举 */
	public enum TGpedometryActivityType
	{
		/**
		 * The last entry is 7 while its ordinal is 3, so ordinal() cannot stand in for the
		 * declared value.
		 */
		TG_ACT_MOT_MVT_TYPE_UNKNOWN(0), TG_ACT_MOT_MVT_TYPE_WALKING(1), TG_ACT_MOT_MVT_TYPE_RUNNING(2), TG_ACT_MOT_MVT_TYPE_SEDENTARY(7);

		TGpedometryActivityType(int value)
		{
		}
	};

	/** 运行中系统异常事件枚举 */
	public enum TGBleExceptionEvent
	{
		/**
		 * Sparse values (4, 6, 107, 202, 301, 302) are dropped by the constructor; ordinal()
		 * differs from every value above 1.
		 */
		TGBleUnexpectedEvent(0), TGBleTestingEvent(1), TGBleUserBirthDateRejected_AgeOutOfRange(4), TGBleStepGoalRejected_OutOfRange(6), TGBleCurrentCountRequestTimedOut(107), TGBleHistoryCorruptErased(202), TGBleReInitializedNeedAlarmAndGoalCheck(301), TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration(302);

		TGBleExceptionEvent(int value)
		{
		}
	};

	/** 历史数据同步结果枚举 */
	public enum TGsyncResult
	{
		TGsyncResultNormal(0), TGsyncResultError(1), TGsyncResultDisconnect(2),
		// The history record format in firmware and library do not match
		TGsyncResultErrorFirmwareNotCompatible(3), TGsyncResultErrorTimeOut(4), TGsyncResultErrorBlankData(5), TGsyncResultErrorDataLost(6), TGsyncResultErrorFlashCorrupt(7), TGsyncResultAbort(8);

		TGsyncResult(int value)
		{
		}
	};

	/** 历史数据擦除结果枚举 */
	public enum TGeraseResult
	{
		TGeraseResultNormal(0), TGeraseResultError(1);

		TGeraseResult(int value)
		{
		}
	};

	/** 固件升级结果枚举 */
	public enum TGdownResult
	{
		/**
		 * Value 8 is named ErrorInvalidImageFile here, unlike the Pelican variant.
		 */
		TGdownResultNormal(0), TGdownResultError(1), TGdownResultDisconnect(2), TGdownResultNoFileFound(3),
		TGdownResultBatteryTooLowForDownload(4),
		// Download interrupted while in the middle of writing or waiting for a
		// write acknowledgment
		TGdownResultDisconnectWriteFailed(5),
		// Download failed missed write acknowledgement
		TGdownResultWriteFailed(6),
		// Download progress has not updated within the timeout
		TGdownResultWriteTimeOut(7), TGdownResultErrorInvalidImageFile(8);

		TGdownResult(int value)
		{
		}
	};

	/**
	 * 心率检测结果枚举
	 */
	public enum TGecgResult
	{
		TGecgTerminatedNormally(0), TGecgTerminatedNoData(1), TGecgTerminatedDataStopped(2), TGecgTerminatedLostConnection(3), TGecgTerminatedAbort(4);

		TGecgResult(int value)
		{
		}
	}
}
