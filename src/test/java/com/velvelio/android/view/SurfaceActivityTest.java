/*
 * Checks that SurfaceActivity shows a SurfaceView as its content and creates its renderer once
 * across a full pause-to-resume cycle. It also checks that the activity tracks the surface's
 * state. The test calls the registered holder callback directly, so it sets the order itself:
 * created, then changed, then destroyed.
 */
package com.velvelio.android.view;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurfaceActivityTest {
    public static class Subclass extends SurfaceActivity {
        /**
         * Counts createRenderer calls, so a renderer rebuilt on restart would show up.
         */
        int renderers;

        @Override
        protected SurfaceMarker createRenderer() {
            ++renderers;
            return new SurfaceMarker();
        }
    }

    @Test
    public void showsASurfaceAndFollowsItsState() {
        ActivityController<Subclass> controller = Robolectric.buildActivity(Subclass.class).setup();
        Subclass activity = controller.get();
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        controller.pause().stop().restart().start().resume();
        // Still 1 after stop and restart: the renderer is made once per activity.
        assertEquals(1, activity.renderers);

        SurfaceHolder holder = view.getHolder();
        // Takes the first callback registered on the fake holder, which must be SurfaceActivity's
        // own.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        // Creation alone is not enough. The surface becomes active only once surfaceChanged gives
        // it a size.
        assertFalse(activity.surfaceActive);
        callback.surfaceChanged(holder, 0, 320, 470);
        assertSame(holder, activity.holder);
        assertTrue(activity.surfaceReady && activity.surfaceActive);
        // Destruction must drop the holder and clear both flags.
        callback.surfaceDestroyed(holder);
        assertNull(activity.holder);
        assertFalse(activity.surfaceReady || activity.surfaceActive);
    }
}
