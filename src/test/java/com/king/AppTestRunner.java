package com.king;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.acra.ACRA;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Robolectric creates the manifest's AcraApp for every test, but ACRA allows one init per
 * process: after each test its static state is cleared, as a new process would have it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            try {
                for (String name : new String[] {"mApplication", "errorReporterSingleton", "configProxy"}) {
                    Field field = ACRA.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(method);
        }
    }
}
