/*
 * Supplies a Robolectric runner whose sandbox class loader for each test method keeps
 * Robolectric's default setup but leaves the org.apache.http package uninstrumented.
 */
package com.evvirio.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs every test in Robolectric, leaving httpclient's org.apache.http classes to the real jar:
 * android-all's own copies of a few of them clash with httpclient 4.5 inside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Wrapping the superclass result keeps every default rule, and the trailing dot limits the
        // exclusion to that package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
