/*
 * Converts a Map<String, MpsLabel>: a 4-byte entry count, then each key (a string) followed by
 * its value as FfiConverterTypeMpsLabel writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterMapStringTypeMpsLabel: FfiConverterRustBuffer<Map<kotlin.String, MpsLabel>> {
    override fun read(buf: ByteBuffer): Map<kotlin.String, MpsLabel> {
        val len = buf.getInt()
        return buildMap<kotlin.String, MpsLabel>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterTypeMpsLabel.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<kotlin.String, MpsLabel>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) +
            FfiConverterTypeMpsLabel.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<kotlin.String, MpsLabel>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` make this the Map.Entry destructuring, not the two-argument
        // forEach that older Android versions lack.
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeMpsLabel.write(v, buf)
        }
    }
}
