/*
 * One named field of a trace label, as a name and its value.
 */
package com.fenrilia.mps.core

data class MpsLabelField (
    var `name`: kotlin.String, 
    var `value`: kotlin.String
) {
    
    companion object
}
