package com.king;

import com.king.amp.ThreadContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the native engine's side of the `native` callbacks: Robolectric cannot bind them, so
 * these shadows (used with instrumentedPackages = "com.king") record each call as
 * "method(arg, ...)".
 */
public class Natives {
    public static final List<String> calls = new ArrayList<>();

    static void record(String method, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(method + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implements(ThreadContainer.class)
    public static class ThreadContainerNatives {
        @Implementation
        protected static void execute(long containerAddr, String chainId) {
            record("execute", containerAddr, chainId);
        }
    }
}
