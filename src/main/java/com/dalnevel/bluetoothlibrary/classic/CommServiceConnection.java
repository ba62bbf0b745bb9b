/*
 * Binds CommManager to the in-process SHC_BTService. On connect it unwraps the local binder,
 * stores the service on the manager and registers the manager's callback with it. When the service
 * goes away it clears that reference, which BluetoothEventReceiver checks before use.
 */
package com.dalnevel.bluetoothlibrary.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CommServiceConnection implements ServiceConnection {

    final CommManager commManager;

    CommServiceConnection(CommManager commManager) {
        this.commManager = commManager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SHC_BTService.LocalBinder binder = (SHC_BTService.LocalBinder)service;
        commManager.service = binder.getService();
        commManager.service.registerBluetoothCallback(commManager.callback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        commManager.service = null;
    }
}
