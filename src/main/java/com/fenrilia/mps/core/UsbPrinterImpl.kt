/*
 * Wraps a native printer object, identified by a Long handle, and forwards each method to a JNA
 * native function. A call counter starts at 1 and keeps the native object alive. callWithHandle
 * raises the counter for the length of each call, and destroy drops the creation count. Whichever
 * decrement reaches zero runs the registered cleaner, which frees the handle. Each call passes a
 * cloned handle and a status buffer, then checks the status byte before lifting any result.
 * Objects built with NoHandle have handle 0 and no cleaner, and every method call on them fails.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class UsbPrinterImpl : Disposable, AutoCloseable, UsbPrinter {
    /**
     * Ensures only the first destroy drops the creation count, so repeated calls cannot push the
     * counter to zero while another call still holds it.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Counts one for the object itself plus one per call in progress; zero means cleanup has
     * started and no new call is admitted.
     */
    private val callCounter = AtomicLong(1L)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // No call is in flight, so the handle is freed now; otherwise the last call's
                // finally block reaches 0 and runs the cleaner instead.
                cleanable?.clean()
            }
        }
    }

    override fun close() {
        // Both close and destroy go through the same once-only release, so a use block and an
        // explicit destroy never double-free.
        synchronized(this) { this.destroy() }
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the last decrement already happened and the cleaner may have freed the
            // handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the counter from wrapping negative, which would defeat the zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiCloneHandle rather than the stored
            // handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Zero marks a NoHandle object.
     */
    protected val handle: Long
    /**
     * Null for NoHandle objects, so reaching zero then cleans nothing.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner also frees the handle if destroy is never called, once this object becomes
        // unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    fun uniffiCloneHandle(): Long {
        // NoHandle objects have nothing to clone, so every method routed through callWithHandle
        // fails here.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status: Pointer = UniffiRustCallStatusBuffer.get()
        val clonedHandle = UniffiLib.uniffi_mps_agent_fn_clone_usbprinter(handle, status)
        // Keeps this object reachable until the native clone returns, so the cleaner cannot free
        // the handle during the call.
        Reference.reachabilityFence(this)
        // A nonzero first status byte marks a failed native call; the failure is taken from the
        // buffer and raised.
        if (status.getByte(0) != 0.toByte()) {
            uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
        }
        return clonedHandle
    }

    /**
     * Arguments are lowered to native form; a failure reported through the status becomes a
     * PrinterException.
     */
    @Throws(PrinterException::class)
    override fun `writeJob`(`target`: kotlin.String, `printer`: kotlin.String?, `data`: kotlin.ByteArray) =
        callWithHandle {
            val _status: Pointer = UniffiRustCallStatusBuffer.get()
            UniffiLib.uniffi_mps_agent_fn_method_usbprinter_write_job(
                it,
                FfiConverterString.lower(`target`),
                FfiConverterOptionalString.lower(`printer`),
                FfiConverterByteArray.lower(`data`),
                _status
            )
            if (_status.getByte(0) != 0.toByte()) {
                uniffiHandleCallError(PrinterException, UniffiRustCallStatusBuffer.takeFailure(_status))
            }
        }
    /**
     * The native result is a serialized sequence that is lifted into a list in the let block,
     * after the call counter has been released.
     */
    override fun `listPrinters`(): List<MpsLocalPrinter> =
        callWithHandle {
            val _status: Pointer = UniffiRustCallStatusBuffer.get()
            val returnValue = UniffiLib.uniffi_mps_agent_fn_method_usbprinter_list_printers(
                it,
                _status
            )
            if (_status.getByte(0) != 0.toByte()) {
                uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
            }
            returnValue
        }.let {
            FfiConverterSequenceTypeMpsLocalPrinter.lift(it)
        }



    /**
     * Captures only the Long, so registering it with the cleaner does not keep the wrapper
     * reachable.
     */
    private class UniffiCleanAction(private val handle: Long): Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val status: Pointer = UniffiRustCallStatusBuffer.get()
            UniffiLib.uniffi_mps_agent_fn_free_usbprinter(handle, status)
            if (status.getByte(0) != 0.toByte()) {
                uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
            }
        }
    }

    companion object
}
