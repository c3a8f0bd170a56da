/*
 * Builds an outgoing message as little-endian bytes. The message type and a length slot come
 * first, chained write calls append fields, and toByteArray fills that slot with the total size.
 */
package com.dornerex.aibot

import java.io.ByteArrayOutputStream

class PacketOut(msgType: Int) {
    private val out = ByteArrayOutputStream(256)

    init {
        writeInt32(msgType)
        writeInt32(0) // placeholder for length
    }

    fun writeInt32(x: Int): PacketOut {
        out.write(x and 0xFF)
        out.write((x ushr 8) and 0xFF)
        out.write((x ushr 16) and 0xFF)
        out.write((x ushr 24) and 0xFF)
        return this
    }

    fun writeStringLengthFirst(s: String): PacketOut {
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeInt32(bytes.size)
        out.write(bytes, 0, bytes.size)
        return this
    }

    fun toByteArray(): ByteArray {
        val arr = out.toByteArray()
        val len = arr.size
        // patch length at offset 4
        arr[4] = (len and 0xFF).toByte()
        arr[5] = ((len ushr 8) and 0xFF).toByte()
        arr[6] = ((len ushr 16) and 0xFF).toByte()
        arr[7] = ((len ushr 24) and 0xFF).toByte()
        return arr
    }
}
