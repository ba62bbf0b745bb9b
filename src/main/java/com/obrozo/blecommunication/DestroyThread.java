/*
 * Destroys the manager's console log process, if there is one, and clears that shared static
 * field.
 */
package com.obrozo.blecommunication;

final class DestroyThread extends Thread {
    @Override
    public final void run() {
        if (TGBleManager.consoleLogProcess != null) {
            TGBleManager.consoleLogProcess.destroy();
            TGBleManager.consoleLogProcess = null;
        }

    }
}
