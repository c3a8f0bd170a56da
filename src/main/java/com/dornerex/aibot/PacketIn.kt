/*
 * Reads little-endian 32-bit integers and length-prefixed UTF-8 strings from a received message,
 * advancing one cursor, so calls must follow the order in which the sender wrote the fields.
 */
package com.dornerex.aibot

class PacketIn(private val buf: ByteArray, private var pos: Int = 0) {
    fun readInt32(): Int {
        require(pos + 4 <= buf.size) { "PacketIn: read past end of message." }
        val b0 = buf[pos].toInt() and 0xFF
        val b1 = buf[pos + 1].toInt() and 0xFF
        val b2 = buf[pos + 2].toInt() and 0xFF
        val b3 = buf[pos + 3].toInt() and 0xFF
        pos += 4
        // The first byte is the lowest, so the bytes 01 00 00 00 give 1.
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    fun readUInt32(): Int = readInt32()

    fun readStringLengthFirst(maxLen: Int = Protocol.MAX_STRING_LEN): String {
        val n = readInt32()
        require(n in 0..maxLen) { "PacketIn: bad string length $n." }
        require(pos + n <= buf.size) { "PacketIn: string runs past end of message." }
        val s = String(buf, pos, n, Charsets.UTF_8)
        pos += n
        return s
    }

    fun atEnd(): Boolean = pos >= buf.size
}
