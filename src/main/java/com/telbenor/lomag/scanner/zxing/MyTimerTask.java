package com.telbenor.lomag.scanner.zxing;

import com.telbenor.lomag.scanner.ScanningActivity;

import java.util.TimerTask;

/**
 * Starts the scanner's next scan once the scan gap has passed. The activity can be swapped for a
 * recreated one before the task runs.
 */
public class MyTimerTask extends TimerTask {
	private ScanningActivity activity;

	public MyTimerTask(ScanningActivity activity) {
		this.activity = activity;
	}

	public void setAvtivity(ScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		cancel();
		activity.startNextScan();
	}
}
