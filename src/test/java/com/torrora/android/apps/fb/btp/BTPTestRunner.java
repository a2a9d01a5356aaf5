package com.torrora.android.apps.fb.btp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner of every test: httpclient 4.5's org.apache.http classes stay outside the
 * sandbox, so android-all's older copies of some of them do not win; so does StandIn, so that all
 * sandboxes share the one stand-in server it runs.
 */
public class BTPTestRunner extends RobolectricTestRunner {

    public BTPTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(StandIn.class.getName())
                .build();
    }
}
