/*
 * Checks library classes through their kept public surface. Objects built by a.d and a.e are
 * acquired and released in turn, a JSON encoder built with b.a as its fallback is fed an
 * unregistered type, and ServiceProviders is asked for its single exception handler and main
 * dispatcher factory. Pooled wraps one c_2 and returns it from c(), which lets the test inspect
 * that holder after each release and acquire.
 */
package com.lorronia.notificationmanager

import android.os.Looper
import com.bumptech.glide.r.l.a
import com.bumptech.glide.r.l.c_2
import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.json.JsonDataEncoderBuilder
import com.google.firebase.encoders.json.b
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.MainDispatcherFactory
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ServiceProviders

/** The kept pools, the fallback JSON encoder and the fixed coroutine service providers. */
@RunWith(RobolectricTestRunner::class)
class KeptLibraryTest {
    class Pooled : a.f_2 {
        val holder = c_2()
        override fun c() = holder
    }

    /**
     * Reads the holder's private boolean field a by reflection. The test expects it to be true
     * after a release and false after the next acquire.
     */
    private fun released(p: Pooled) = c_2::class.java.getDeclaredField("a").apply { isAccessible = true }.getBoolean(p.holder)

    @Test
    fun poolsReuseFlagAndClearInstances() {
        var made = 0
        // The lambda counts every instance it makes, so made stays 1 only if the released instance
        // is handed back instead of a new one.
        val pool = a.d(1, a.d_2 { made++; Pooled() })
        val first = pool.acquire()!!
        assertTrue(pool.release(first))
        assertTrue(released(first))
        assertSame(first, pool.acquire())
        assertFalse(released(first))
        assertTrue(pool.release(first))
        // With first already released back and 1 passed at creation, a never-acquired Pooled is
        // refused.
        assertFalse(pool.release(Pooled()))
        assertEquals(1, made)
        val lists = a.e<String>()
        val list = lists.acquire()!!.apply { add("x") }
        lists.release(list)
        assertSame(list, lists.acquire())
        // The list from a.e comes back as the same instance but emptied, so "x" does not carry
        // into its next use.
        assertTrue(list.isEmpty())
    }

    @Test
    fun fallbackEncoderRefusesUnknownTypes() {
        val encoder = JsonDataEncoderBuilder().registerFallbackEncoder(b.a).build()
        val error = assertThrows(EncodingException::class.java) { encoder.encode(StringBuilder()) }
        // The error message names the class the encoder could not handle.
        assertEquals("Couldn't find encoder for type java.lang.StringBuilder", error.message)
    }

    @OptIn(InternalCoroutinesApi::class)
    @Test
    fun serviceProvidersGiveAndroidHandlerAndMainDispatcher() {
        // single() fails the test unless ServiceProviders yields exactly one entry.
        val handler = ServiceProviders.exceptionHandlers().asSequence().single()
        assertEquals("kotlinx.coroutines.android.AndroidExceptionPreHandler", handler!!.javaClass.name)
        val factory = ServiceProviders.dispatcherFactories().asSequence().single() as MainDispatcherFactory
        var ran = false
        factory.createDispatcher(listOf()).dispatch(EmptyCoroutineContext) { ran = true }
        // dispatch posts the block to the main looper rather than running it, so idling the looper
        // is what sets ran.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
    }
}
