/*
 * Called by UniffiLib once the library is bound. The library exports no contract-version or
 * checksum functions, so there is nothing to check here.
 */
package com.fenrilia.mps.core

internal fun uniffiEnsureInitialized() {
}
