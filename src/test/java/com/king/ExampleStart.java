package com.king;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.king.amp.ThreadContainer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.Config;

/**
 * The example start: plays the native engine's part under Robolectric and prints what happened.
 * Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.ThreadContainerNatives.class)
public class ExampleStart {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());

        new ThreadContainer(7).invokeOnMainThread(100, "example");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("ThreadContainer.execute called: " + Natives.calls);
    }
}
