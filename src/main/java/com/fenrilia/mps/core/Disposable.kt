/*
 * An object holding a native handle that destroy releases.
 */
package com.fenrilia.mps.core

interface Disposable {
    fun destroy()
}
