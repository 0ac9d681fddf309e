/*
 * Wraps the native print agent, reached through a handle: status gives a snapshot of its
 * connection, pairing, counters and events, and stop ends it. The companion's start builds one
 * from a config and the app's UsbPrinter. Handle lifetime works as in MpsLocalPrint: a call
 * counter shared by calls in flight and destroy, with the cleaner freeing the handle at zero.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer
import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MpsAgent :
    Disposable,
    AutoCloseable
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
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
    private val callCounter: AtomicLong = AtomicLong(1L)

    /**
     * @suppress
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status: Pointer = UniffiRustCallStatusBuffer.get()
            UniffiLib.uniffi_mps_agent_fn_free_mpsagent(handle, status)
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
        this.destroy()
    }

    /**
     * @suppress
     */
    internal inline fun <T> callWithHandle(block: (handle: Long) -> T): T {
        while (true) {
            val c = callCounter.get()
            check(c != 0L) { "${javaClass.simpleName} object has already been destroyed" }
            check(c != Long.MAX_VALUE) { "${javaClass.simpleName} call counter would overflow" }
            if (callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }
        try {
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
        val result = UniffiLib.uniffi_mps_agent_fn_clone_mpsagent(handle, status)
        Reference.reachabilityFence(this)
        if (status.getByte(0L) != 0.toByte()) {
            uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
        }
        return result
    }

    
    fun `status`(): MpsStatus
    {val _retval = callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_method_mpsagent_status(
                 it, _status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    _result
    }
    return FfiConverterTypeMpsStatus.lift(_retval)
    }
    
    fun `stop`()
    {callWithHandle {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    UniffiLib.uniffi_mps_agent_fn_method_mpsagent_stop(
                 it, _status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    }
    }
    
    

    companion object {
    
    /**
     * Starts the agent with the app's printer, which the engine calls back from its own
     * threads; a failure to start surfaces as MpsException.
     */
    @Throws(MpsException::class)fun `start`(`config`: MpsConfig, `printer`: UsbPrinter): MpsAgent
    {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_constructor_mpsagent_start(
        FfiConverterTypeMpsConfig.lower(`config`),
        FfiConverterTypeUsbPrinter.lower(`printer`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(MpsException.ErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterTypeMpsAgent.lift(_result)
    }
    
}

}
