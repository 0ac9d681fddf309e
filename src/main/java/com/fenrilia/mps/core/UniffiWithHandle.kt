/*
 * Stateless singleton with no members; only its identity can be used.
 */
package com.fenrilia.mps.core

object UniffiWithHandle
