/*
 * Binds the mps_agent native library's exported functions to Kotlin through JNA direct mapping, so
 * each external declaration below calls straight into the native symbol of the same name. Native
 * objects cross the boundary as Long handles: constructors create them, clone functions return
 * more of them, free functions release them, and method functions take one as ptr. Structured
 * arguments and results cross as RustBuffer.ByValue. Almost every function takes a trailing
 * uniffi_out_err pointer where the native side writes a UniffiRustCallStatus, and the caller must
 * check it after the call because the return value alone cannot signal failure. Results delivered
 * later use the rust_future families, which are driven by poll, read by complete, released by
 * free, or dropped early by cancel.
 */
package com.fenrilia.mps.core

import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Kotlin initializes this object once, on first access of any member, so the init block always
 * runs before any external function here can be reached; if that block throws, the access fails
 * with ExceptionInInitializerError and later accesses fail with NoClassDefFoundError.
 */
internal object UniffiLib {
    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    init {
        // Native.register binds every external fun of this class to the library whose name
        // findLibraryName returns for mps_agent; it has to run first, because calling an unbound
        // external fun throws UnsatisfiedLinkError.
        Native.register(UniffiLib::class.java, findLibraryName("mps_agent"))
        // Runs only after binding, so anything it calls in the library is already linked.
        uniffiEnsureInitialized()
        // Runs last, once the library is bound and initialized;
        // uniffi_mps_agent_fn_init_callback_vtable_usbprinter below is the entry that takes a
        // UsbPrinter callback table.
        uniffiCallbackInterfaceUsbPrinter.register(this)
    }

    // Accessing this object runs the initializer above; nothing else to do here.
    internal fun ensureInitialized() {}

    /**
     * Each clone takes an existing handle and returns another Long handle, and every handle,
     * whether from a clone or a constructor, needs its own later free call.
     */
    external fun uniffi_mps_agent_fn_clone_mpsagent(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_clone_mpslocalprint(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_clone_mpsvirtualprinter(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_clone_usbprinter(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    /**
     * Constructors take the config as a RustBuffer plus a Long handle named printer, or local for
     * start_shared, and return the new object's handle; on failure the status in uniffi_out_err is
     * set instead.
     */
    external fun uniffi_mps_agent_fn_constructor_mpsagent_start(`config`: RustBuffer.ByValue,`printer`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_constructor_mpsagent_start_shared(`config`: RustBuffer.ByValue,`local`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_constructor_mpslocalprint_start(`config`: RustBuffer.ByValue,`printer`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun uniffi_mps_agent_fn_constructor_mpsvirtualprinter_start(`config`: RustBuffer.ByValue,`printer`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    /**
     * Free functions return Unit, so the status written to uniffi_out_err is the only sign of
     * failure; a handle must not be used after it is freed.
     */
    external fun uniffi_mps_agent_fn_free_mpsagent(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_free_mpslocalprint(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_free_mpsvirtualprinter(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_free_usbprinter(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    /**
     * A returned RustBuffer holds native memory that stays allocated until it is passed to
     * ffi_mps_agent_rustbuffer_free, as UniffiNullRustCallStatusErrorHandler does with an error
     * buffer.
     */
    external fun uniffi_mps_agent_fn_func_announce_langs(`locale`: RustBuffer.ByValue,`local`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_func_device_public_key(`dataDir`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_func_known_printer_model(`deviceId`: RustBuffer.ByValue,`vid`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_func_label_test_bytes(`label`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    /**
     * Takes no arguments apart from the status pointer and returns a plain Int.
     */
    external fun uniffi_mps_agent_fn_func_max_usb_chunk(uniffi_out_err: Pointer, 
    ): Int
    external fun uniffi_mps_agent_fn_func_printer_label(`labels`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,`printerCount`: Int,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_func_test_page_bytes(`paperMm`: Byte,`cut`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    /**
     * Returns a single Byte rather than a Boolean, so the caller must convert the result itself.
     */
    external fun uniffi_mps_agent_fn_func_trace_code128_fits(`widthMm`: Byte,`payload`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): Byte
    /**
     * JNA releases a callback's native stub once its Kotlin object is garbage collected, so the
     * table and its callbacks must stay strongly reachable for as long as native code may call them.
     */
    external fun uniffi_mps_agent_fn_init_callback_vtable_usbprinter(`vtable`: UniffiVTableCallbackInterfaceUsbPrinter, 
    ): Unit
    /**
     * Method functions take the object's handle as ptr. For example, status returns a RustBuffer
     * that the caller owns, and stop returns Unit.
     */
    external fun uniffi_mps_agent_fn_method_mpsagent_status(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpsagent_stop(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_method_mpslocalprint_outcome(`ptr`: Long,`key`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpslocalprint_printers(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpslocalprint_recent(`ptr`: Long,`limit`: Int,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpslocalprint_stop(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_method_mpslocalprint_submit(`ptr`: Long,`job`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpsvirtualprinter_status(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun uniffi_mps_agent_fn_method_mpsvirtualprinter_stop(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    external fun uniffi_mps_agent_fn_method_usbprinter_list_printers(`ptr`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    /**
     * target, printer and data each arrive as a separate RustBuffer, and any failure shows only in
     * the status because the function returns Unit.
     */
    external fun uniffi_mps_agent_fn_method_usbprinter_write_job(`ptr`: Long,`target`: RustBuffer.ByValue,`printer`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): Unit
    /**
     * These four functions manage the RustBuffer memory that every RustBuffer parameter and result
     * above refers to.
     */
    external fun ffi_mps_agent_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun ffi_mps_agent_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun ffi_mps_agent_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: Pointer, 
    ): Unit
    /**
     * The caller must continue with the returned buffer and not the one it passed in, because the
     * input is passed by value and its memory may be moved to make room for additional bytes.
     */
    external fun ffi_mps_agent_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    /**
     * Each result type has the same four entry points: poll receives a continuation callback
     * together with callbackData, which the callback gets back as its data argument along with a
     * poll result byte.
     */
    external fun ffi_mps_agent_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_u8(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_u8(`handle`: Long, 
    ): Unit
    /**
     * The u8 result comes back as an Int, not a Byte.
     */
    external fun ffi_mps_agent_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Int
    external fun ffi_mps_agent_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_i8(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_i8(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Byte
    external fun ffi_mps_agent_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_u16(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_u16(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Int
    external fun ffi_mps_agent_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_i16(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_i16(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Short
    external fun ffi_mps_agent_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_u32(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_u32(`handle`: Long, 
    ): Unit
    /**
     * A u32 result comes back in a signed Int, so values above Int.MAX_VALUE read as negative;
     * toUInt() restores them, for example -1 becomes 4294967295.
     */
    external fun ffi_mps_agent_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Int
    external fun ffi_mps_agent_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_i32(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_i32(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Int
    external fun ffi_mps_agent_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_u64(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_u64(`handle`: Long, 
    ): Unit
    /**
     * A u64 result comes back in a signed Long; toULong() restores large values, for example -1L
     * becomes 18446744073709551615.
     */
    external fun ffi_mps_agent_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun ffi_mps_agent_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_i64(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_i64(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Long
    external fun ffi_mps_agent_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_f32(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_f32(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Float
    external fun ffi_mps_agent_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_f64(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_f64(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Double
    external fun ffi_mps_agent_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_rust_buffer(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_rust_buffer(`handle`: Long, 
    ): Unit
    /**
     * The completed buffer belongs to the caller and must eventually be freed with
     * ffi_mps_agent_rustbuffer_free.
     */
    external fun ffi_mps_agent_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): RustBuffer.ByValue
    external fun ffi_mps_agent_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_cancel_void(`handle`: Long, 
    ): Unit
    external fun ffi_mps_agent_rust_future_free_void(`handle`: Long, 
    ): Unit
    /**
     * A void future completes with Unit, so only uniffi_out_err shows whether it succeeded.
     */
    external fun ffi_mps_agent_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: Pointer, 
    ): Unit
    
}
