/*
 * Names the native library to load for a component: the system property
 * uniffi.component.<name>.libraryOverride when set, else the component name itself, which JNA
 * looks up as libmps_agent.so on jna.library.path and the usual library paths.
 */
package com.fenrilia.mps.core

@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return componentName
}
