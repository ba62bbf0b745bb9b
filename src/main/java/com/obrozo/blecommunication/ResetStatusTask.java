/*
 * Timer callback that frees the BLE manager's busy status after an erase and, when a handler is
 * set, sends it message 128 with a normal erase result.
 */
package com.obrozo.blecommunication;

import com.obrozo.blecommunication.base.PelicanEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;

import java.util.TimerTask;

final class ResetStatusTask extends TimerTask {
	private PelicanDevice.EraseTask owner;

	ResetStatusTask(PelicanDevice.EraseTask task) {
		this.owner = task;
	}

	@Override
	public final void run() {
		this.owner.owner.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
		if (this.owner.owner.handler != null)
			this.owner.owner.handler.obtainMessage(
					128,
					PelicanEnumInfo.TGeraseResult.TGeraseResultNormal)
					.sendToTarget();
	}
}
