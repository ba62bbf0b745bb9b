/*
 * Timer task that ends the manager's scan by calling stopScan on the timer's thread.
 */
package com.obrozo.blecommunication;

import java.util.TimerTask;

final class ScanStopTask extends TimerTask {
    private TGBleManager manager;

    ScanStopTask(TGBleManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.stopScan();
    }
}
