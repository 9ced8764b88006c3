package com.velvelio;

import com.velvelio.android.graphics.BitmapUtils;
import com.velvelio.math.MathUtils;
import com.velvelio.timing.FrameLimiter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The library's rules that the wallpaper and the crop screen rest on. */
public class RulesTest {
    @Test
    public void scaleCoversWithCropAndFitsWithout() {
        // Crop covers with the larger ratio, max(100/400, 100/200) = 0.5; fit uses the smaller,
        // 0.25.
        assertEquals(0.5, BitmapUtils.computeScale(400, 200, 100, 100, true), 1e-9);
        assertEquals(0.25, BitmapUtils.computeScale(400, 200, 100, 100, false), 1e-9);
    }

    @Test
    public void sampleSizeStopsAtSixteen() {
        assertEquals(1, BitmapUtils.calculateInSampleSize(500, 500, 400, 400));
        // The sample size is capped at 16 however large the picture is against the request.
        assertEquals(16, BitmapUtils.calculateInSampleSize(10, 10, 5000, 5000));
    }

    @Test
    public void textureSideIsAPowerOfTwo() {
        assertEquals(512, BitmapUtils.sampleLog2(470, 300));
        assertEquals(256, BitmapUtils.sampleLog2(100, 256));
        // -1 gives the sign bit, so sizes passed in must be positive.
        assertEquals(Integer.MIN_VALUE, MathUtils.nextPowerOfTwo(-1));
    }

    @Test
    public void lateFrameIsNotWaitedForAndIsMadeUpAtTheMaximumRate() throws Exception {
        // 20 frames a second, 10 to 30: 50 ms a frame, at most 100, at least 33.
        FrameLimiter limiter = new FrameLimiter(20, 10, 30);
        long delay = limiter.nextFrameDelay();
        assertEquals(50, delay, 10);
        Thread.sleep(delay + 120);
        assertEquals(0, limiter.nextFrameDelay());
        // After a late frame the next one is spaced at the maximum rate, 1000 / 30 = 33 ms.
        delay = limiter.nextFrameDelay();
        assertEquals(33, delay, 10);
        // A frame that took 42 ms, past the 33 ms floor but short of 50, while still in debt.
        Thread.sleep(delay + 42);
        assertEquals(0, limiter.nextFrameDelay());
    }
}
