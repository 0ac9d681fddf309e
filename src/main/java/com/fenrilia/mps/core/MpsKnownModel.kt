/*
 * Groups a brand, model and kind as mutable strings.
 */
package com.fenrilia.mps.core

data class MpsKnownModel (
    var brand: kotlin.String,
    var model: kotlin.String,
    var kind: kotlin.String
) {
    companion object
}
