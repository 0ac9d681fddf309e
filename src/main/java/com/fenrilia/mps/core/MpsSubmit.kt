/*
 * The result of a submit is either accepted or a duplicate carrying an MpsLocalJobState.
 */
package com.fenrilia.mps.core

sealed class MpsSubmit {
    
     object Accepted : MpsSubmit() {
    }
    
    data class Duplicate(
        val `state`: MpsLocalJobState) : MpsSubmit() {
        
        companion object
    }
    
}
