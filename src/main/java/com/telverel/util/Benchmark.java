/*
 * Collects per-frame durations in milliseconds and turns them into frame rates: call setInit, then
 * setStartTime, then setValue once per frame, then setEndTime, which computes the results the
 * getters return.
 */
package com.telverel.util;

public class Benchmark {
	int avg = 0;
	long max = 0, min = 0, startTime = 0, endTime = 0, total = 0;
	int num_Frame = 0;
	long lastDuration = 0;
	float lastMinFPS = 0, lastMaxFPS = 0, lastAvgFPS = 0;

	public void setInit() {
		avg = 0;
		max = 0;
		min = 0;
		total = 0;
		num_Frame = 0;
	}

	public void setStartTime(long st) {
		startTime = st;
	}

	public void setEndTime(long et) {
		endTime = et;
		lastDuration = endTime - startTime;
		// The slowest frame gives the lowest rate: max 50 ms gives 1/(0.05) = 20 fps.
		lastMinFPS = (max == 0) ? 0 : (1 / (max / 1000f));
		lastMaxFPS = (min == 0) ? 0 : (1 / (min / 1000f));
		lastAvgFPS = (num_Frame == 0) ? 0
				: (1 / (total / 1000f / num_Frame));
	}

	public void setValue(long val) {
		// Zero stands for "no sample yet", so a 0 sample is replaced by the next value.
		if (min == 0)
			min = val;
		else if (min > val)
			min = val;
		if (max == 0)
			max = val;
		else if (max < val)
			max = val;
		total += val;
		num_Frame++;
	}

	public float getAvg() {
		return lastAvgFPS;
	}

	public float getMax() {
		return lastMaxFPS;
	}

	public float getMin() {
		return lastMinFPS;
	}

	public long getDuration() {
		return lastDuration;
	}
}
