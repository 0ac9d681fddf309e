/*
 * JNA structure for bytes the Kotlin side owns, as a length and a data pointer, in that field
 * order; passed by value to ffi_mps_agent_rustbuffer_from_bytes.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
