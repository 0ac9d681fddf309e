/*
 * Marker passed to an object's constructor to build a fake one with no native handle, e.g. for
 * tests; any call on such an object fails.
 */
package com.fenrilia.mps.core

object NoHandle
