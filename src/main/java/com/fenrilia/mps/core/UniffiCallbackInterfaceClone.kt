/*
 * Vtable entry native code calls to get a second handle to the same Kotlin callback object.
 */
package com.fenrilia.mps.core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceClone : Callback {
    fun callback(`handle`: Long): Long
}
