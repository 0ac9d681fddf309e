/*
 * Called from native code with the callbackData and a poll result byte.
 */
package com.fenrilia.mps.core

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long, `pollResult`: Byte)
}
