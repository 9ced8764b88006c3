/*
 * Computes how long to wait before each frame so frames arrive near the target rate. Each
 * nextFrameDelay call measures the time since the previous call's planned wake-up and keeps an
 * accumulator of time owed (negative) or saved (positive), capped at maxLag ms, which later calls
 * repay by shortening or lengthening the wait within the maxFps and minFps frame times. reset
 * restarts the clock and clears that balance.
 */
package com.velvelio.timing;

import com.velvelio.math.MathUtils;

/**
 * フレームレートの制限を行います
 */
public final class FrameLimiter {
	private int targetFps;
	private int minFps;
	private int maxFps;
	private long maxLag;
	private double targetPeriod;
	private double minPeriod;
	private double maxPeriod;
	private double accumulator;
	private long lastTime;
	private double fraction;
	public FrameLimiter(int targetFps, int minFps, int maxFps) {
		// Rejects a non-positive target or one outside minFps to maxFps.
		if (targetFps <= 0 || targetFps < minFps || maxFps < targetFps) {
			throw new IllegalArgumentException();
		}
		this.targetFps = targetFps;
		this.minFps = minFps;
		this.maxFps = maxFps;
		this.maxLag = 500;
		// Periods are milliseconds per frame, so minPeriod is the longest frame time and maxPeriod
		// the shortest; 60 fps gives 16.67.
		this.targetPeriod = 1000.0 / targetFps;
		this.minPeriod = 1000.0 / minFps;
		this.maxPeriod = 1000.0 / maxFps;
		this.accumulator = MathUtils.median(-this.maxLag, this.maxLag, this.accumulator);
		reset();
	}

	public final void reset() {
		this.lastTime = System.currentTimeMillis();
		this.fraction = 0;
		this.accumulator = 0;
	}

	/**
	 * 最小の次フレーム時間（秒）の逆数
	 * @return
	 */
	public final int getMaxFps() {
		return maxFps;
	}

	/**
	 * 次の描画時間を遅延させます。
	 * @return 次のフレーム描画ミリ秒まで必要な遅延ミリ秒
	 */
	public final long nextFrameDelay() {
		long now = System.currentTimeMillis();
		double delayTime = (now - this.lastTime) - this.fraction;
		double requireSleep = this.targetPeriod - delayTime;
		if (requireSleep < 0) {
			// 負荷が高くFPSを保てず遅延している場合、遅延時間をスリープし続けず0にします。
			this.accumulator = Math.max(this.accumulator + requireSleep, -this.maxLag);
			requireSleep = 0;
		} else if (this.minPeriod <= requireSleep) {
			this.accumulator = Math.min(this.accumulator + requireSleep - this.minPeriod, this.maxLag);
			requireSleep = this.minPeriod;
		} else if (this.accumulator < 0) {
			// A debt is paid back by shortening the sleep, but never below the maxPeriod frame
			// time, nor the sleep below zero.
			double advance = MathUtils.median(this.accumulator, 0, Math.max(this.maxPeriod - (delayTime + requireSleep), -requireSleep));
			// With target 60 and max 120 fps (16.67 and 8.33 ms), a 10 ms sleep and a -20 ms debt
			// give advance -8.33, so the sleep drops to 1.67 ms and the debt to -11.67.
			this.accumulator -= advance;
			requireSleep += advance;
		} else if (0 < this.accumulator) {
			// Saved time lengthens the wait, at most until the frame reaches the minFps frame
			// time.
			double advance = MathUtils.median(0, this.accumulator, this.minPeriod - (delayTime + requireSleep));
			this.accumulator -= advance;
			requireSleep += advance;
		}
		// lastTime becomes the moment the returned wait ends, and fraction carries the truncated
		// sub-millisecond part into the next measurement.
		this.lastTime = (long)requireSleep + now;
		this.fraction = requireSleep - (long)requireSleep;
		return (long)requireSleep;
	}
}
