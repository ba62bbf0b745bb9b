/*
 * Background loop for a bonded Pelican device that, every 2 seconds while the BLE manager is free,
 * counts polls in the shared static pollCount and queues a battery task every tenth poll. The
 * first time the device is not ready, it marks the device ready and queues a record-time task,
 * then a time update. It loops without end.
 */
package com.obrozo.blecommunication;

import com.obrozo.blecommunication.base.TGBusyStatus;

final class DeviceMonitorThread extends java.lang.Thread {
	private PelicanDevice device;

	DeviceMonitorThread(PelicanDevice device) {
		this.device = device;
	}

	@Override
	public final void run() {
		for (;;) {

			// No wait once the counter has reached 60
			if(PelicanDevice.pollCount != 60)
			{
				try {
					Thread.sleep(2000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (device.isBond()
					&& device.bleManager.getBusyStatus() == TGBusyStatus.BUSY_STATUS_FREE) {
				// At count 60 the loop skips the sleep above, sends commandBytes[4] and restarts
				// at 0, which at once triggers a battery task. For example, 59 becomes 60, then 0,
				// then 1.
				if (PelicanDevice.pollCount == 60) {
					device.sendCommand(device.commandBytes[4]);
					PelicanDevice.pollCount = 0;
				}
				if ((PelicanDevice.pollCount % 10) == 0) {
					device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_BATTERY);
					PelicanDevice.BatteryTask battery = device.new BatteryTask();
					device.bleManager.submitTask(battery);
				}

				PelicanDevice.pollCount = PelicanDevice.pollCount + 1;
				if (!device.ready) {
					device.ready = true;
					device.bleManager.setBusyStatus(TGBusyStatus.BUSY_STATUS_PROFILE);
					PelicanDevice.SetEcgRecordTimeTask setTime = device.new SetEcgRecordTimeTask(
							device.prefs.mode * 30, false);
					device.bleManager.submitTask(setTime);
					try {
						Thread.sleep(2000l);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}

					PelicanDevice.TimeUpdateTask sendTime = device.new TimeUpdateTask(
							device.ecgDataCharacteristic);
					device.bleManager.submitTask(sendTime);
				}
			}
		}
	}
}
