/*
 * Timer callback that completes an erase. It switches off notifications on the history
 * characteristic, stops and drops the device's erase timer, and frees the busy status. If a
 * handler is set, it then posts message 128 with a normal erase result.
 */
package com.obrozo.blecommunication;

import android.util.Log;

import com.obrozo.blecommunication.base.SeagullEnumInfo;
import com.obrozo.blecommunication.base.TGBusyStatus;

import java.util.TimerTask;

final class EraseTimerTask extends TimerTask {
    private SeagullDevice.EraseTask task;

    EraseTimerTask(SeagullDevice.EraseTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.device.setNotification(this.task.device.historyCharacteristic, false);
        if (this.task.device.eraseTimer != null) {
            // Timer.cancel may be called from inside its own task; this run finishes and no later
            // run starts.
            this.task.device.eraseTimer.cancel();
            this.task.device.eraseTimer = null;
        }

        this.task.device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_FREE);
        if (this.task.device.handler != null) {
            this.task.device.handler.obtainMessage(128, SeagullEnumInfo.TGeraseResult.TGeraseResultNormal).sendToTarget();
        }

        if (this.task.device.debugEnabled) {
            Log.d(SeagullDevice.TAG, "MSG_DATA_ERASED sent in timer");
        }

    }
}
