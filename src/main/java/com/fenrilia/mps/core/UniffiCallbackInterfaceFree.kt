/*
 * Vtable entry native code calls to drop one handle of a Kotlin callback object.
 */
package com.fenrilia.mps.core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long)
}
