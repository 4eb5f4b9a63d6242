/*
 * Tests that a delayed main-thread call from ThreadContainer reaches the native execute hook only
 * after its full delay on the paused main looper, and that resetting the container first drops it.
 * Natives.calls keeps each native call as text and is cleared before every test, so a test sees
 * only its own calls.
 */
package com.king.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.king.Natives;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.king.AppTestRunner;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.ThreadContainerNatives.class)
public class ThreadContainerTest {
    @Before
    public void clear() {
        Natives.calls.clear();
    }

    @Test
    public void executesOnMainThreadAfterDelay() {
        new ThreadContainer(42).invokeOnMainThread(500, "chain");
        // 499 ms is one short of the 500 ms delay, so nothing may have run yet; the next 1 ms
        // brings the clock to exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(Natives.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("execute(42, chain)"), Natives.calls);
    }

    @Test
    public void resetBeforeDelayCancels() {
        ThreadContainer container = new ThreadContainer(42);
        container.invokeOnMainThread(500, "chain");
        // The reset comes before any looper time passes, so the whole second of idling later must
        // find nothing to run.
        container.resetContainer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Natives.calls.isEmpty());
    }
}
