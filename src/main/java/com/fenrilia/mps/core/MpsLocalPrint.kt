/*
 * Wraps a native print-agent object that is reached through a handle and JNA calls, and exposes
 * job submission, outcome lookup, printer listing, recent records and stop. The companion's start
 * builds an instance from a config and a USB printer. Each method borrows the handle through
 * callWithHandle, makes the native call, checks the status buffer's first byte and lifts the
 * returned value. A call counter starting at 1 lets in-flight calls and destroy share the object's
 * lifetime: whichever drops the counter to zero triggers the cleaner, which frees the handle.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer
import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MpsLocalPrint :
    Disposable,
    AutoCloseable,
    MpsLocalPrintInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Registering with the cleaner frees the native handle even if the wrapper becomes
        // unreachable without destroy being called.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(
            this, UniffiCleanAction(handle)
        )
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: uniffiCloneHandle throws on it and the clean action
        // skips the free.
        this.handle = 0
        this.cleanable = null
    }
    /**
     * @suppress
     */
    protected val handle: Long
    /**
     * @suppress
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Holds 1 for the owning reference plus 1 for each call in flight; once it reaches 0, later
    // calls fail the check in callWithHandle.
    private val callCounter: AtomicLong = AtomicLong(1L)

    /**
     * @suppress
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // Captures only the handle value, never the wrapper itself, so it can run after the wrapper is
    // gone.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status: Pointer = UniffiRustCallStatusBuffer.get()
            UniffiLib.uniffi_mps_agent_fn_free_mpslocalprint(handle, status)
            // A failed free is decoded by the null-status handler from the failure taken out of
            // the status buffer.
            if (status.getByte(0L) != 0.toByte()) {
                uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
            }
        }
    }

    /**
     * @suppress
     * Idempotent.
     */
    override fun destroy() {
        // compareAndSet lets only the first destroy drop the owning count. For example, a counter
        // of 3 with two calls in flight drops to 2, and the last of those calls to finish frees
        // the handle.
        if (wasDestroyed.compareAndSet(false, true)) {
            // Drop the initial count of 1; if no call is in flight, the handle
            // is freed right away.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * @suppress
     */
    @Synchronized
    override fun close() {
        // close only delegates to destroy, so use blocks and explicit destroy calls release the
        // handle the same way.
        this.destroy()
    }

    /**
     * @suppress
     */
    internal inline fun <T> callWithHandle(block: (handle: Long) -> T): T {
        // Retrying compareAndSet makes the zero check and the increment one atomic step against a
        // concurrent destroy or other calls.
        while (true) {
            val c = callCounter.get()
            // Zero means destroy has run and no call still holds the handle, so the handle may
            // already be freed.
            check(c != 0L) { "${javaClass.simpleName} object has already been destroyed" }
            check(c != Long.MAX_VALUE) { "${javaClass.simpleName} call counter would overflow" }
            if (callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }
        try {
            // The block receives a fresh clone of the handle, not the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // Undo the increment above. If we hit zero then `destroy` has been
            // called and the handle is freed through `cleanable`.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status: Pointer = UniffiRustCallStatusBuffer.get()
        val result = UniffiLib.uniffi_mps_agent_fn_clone_mpslocalprint(handle, status)
        // Keeps this object reachable until the native clone returns, so the cleaner cannot free
        // the handle during the call.
        Reference.reachabilityFence(this)
        // A non-zero first byte of the call status marks a failed call.
        if (status.getByte(0L) != 0.toByte()) {
            uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
        }
        return result
    }

    
    override fun `outcome`(`key`: kotlin.String): MpsLocalJobState?
    {val _retval = callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_method_mpslocalprint_outcome(
                 it, 
        FfiConverterString.lower(`key`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    _result
    }
    // A null result comes from lifting an empty optional, meaning the key had no state to report.
    return FfiConverterOptionalTypeMpsLocalJobState.lift(_retval)
    }
    
    override fun `printers`(): List<MpsLocalPrinter>
    {val _retval = callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_method_mpslocalprint_printers(
                 it, _status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    _result
    }
    return FfiConverterSequenceTypeMpsLocalPrinter.lift(_retval)
    }
    
    // The limit crosses the boundary as an unsigned int through FfiConverterUInt.
    override fun `recent`(`limit`: kotlin.UInt): List<MpsLocalRecord>
    {val _retval = callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_method_mpslocalprint_recent(
                 it, 
        FfiConverterUInt.lower(`limit`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    _result
    }
    return FfiConverterSequenceTypeMpsLocalRecord.lift(_retval)
    }
    
    // Returns nothing, so only the status check decides whether the call succeeded.
    override fun `stop`()
    {callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    UniffiLib.uniffi_mps_agent_fn_method_mpslocalprint_stop(
                 it, _status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    }
    }
    
    @Throws(MpsSubmitException::class)override fun `submit`(`job`: MpsLocalJob): MpsSubmit
    {val _retval = callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_method_mpslocalprint_submit(
                 it, 
        FfiConverterTypeMpsLocalJob.lower(`job`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        // Submission failures are decoded with MpsSubmitException's handler, so callers get that
        // exception rather than the generic one.
        uniffiHandleCallError(MpsSubmitException.ErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    _result
    }
    return FfiConverterTypeMpsSubmit.lift(_retval)
    }
    
    

    companion object {
    
    /**
     * Needs no existing handle: the native constructor returns a new one, failures surface as
     * MpsException, and the result is lifted into a new wrapper.
     */
    @Throws(MpsException::class)fun `start`(`config`: MpsLocalConfig, `printer`: UsbPrinter): MpsLocalPrint
    {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_constructor_mpslocalprint_start(
        FfiConverterTypeMpsLocalConfig.lower(`config`),
        FfiConverterTypeUsbPrinter.lower(`printer`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(MpsException.ErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterTypeMpsLocalPrint.lift(_result)
    }
    
}

}
