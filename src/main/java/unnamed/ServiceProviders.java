/*
 * Builds the Android coroutine exception pre-handler and main dispatcher factory directly and
 * returns each in a one-element iterator. Each call makes a new instance, and any failure during
 * construction is rethrown as a ServiceConfigurationError.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

/**
 * Supplies fixed service provider lists in place of a ServiceLoader lookup.
 */
public final class ServiceProviders {
    public static Iterator exceptionHandlers() {
        try {
            AndroidExceptionPreHandler preHandler = new AndroidExceptionPreHandler();
            // The list is fixed-size, so calling remove on this iterator throws
            // UnsupportedOperationException.
            return Arrays.asList(new CoroutineExceptionHandler[]{
                preHandler
            }).iterator();
        } catch (Throwable e) {
            // The original Throwable stays attached as the cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator dispatcherFactories() {
        try {
            AndroidDispatcherFactory handlerFactory = new AndroidDispatcherFactory();
            return Arrays.asList(new MainDispatcherFactory[]{
                handlerFactory
            }).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
