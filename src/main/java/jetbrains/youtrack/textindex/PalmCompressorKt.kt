/*
 * Compresses and restores byte arrays by prediction: a 997-slot table maps a hash of the two
 * previous bytes to the byte that last followed them. compress writes bytes the table fails to
 * predict as literals and replaces runs of correctly predicted bytes with a length code.
 * decompress rebuilds the same table from the literals it reads and so predicts the same bytes for
 * each run. Both start from an empty table and the context (0, 0) and must update the table
 * identically, or the output diverges.
 */
@file:JvmName("PalmCompressorKt")

package jetbrains.youtrack.textindex

private fun Byte.toUnsigned(): Int = toInt() and 0xff

/**
 * chainIndex folds each pair of previous bytes into 0..996, so distinct pairs can share a slot and
 * overwrite each other's prediction.
 */
private const val CHAIN_CAPACITY = 997

/**
 * Bytes 0xFC..0xFF are reserved as codes: 0xFC..0xFE mean runs of 2..4 predicted bytes and 0xFF
 * escapes the next byte, while literals below 0xFC take one byte.
 */
private const val SINGLE_BYTE_LENGTH_LOW_BOUND = 0x100 - 4

@PalmCompressionDsl
private fun chainIndex(ppb: Byte, pb: Byte): Int = ((ppb.toUnsigned() * 191 + pb.toUnsigned()) % CHAIN_CAPACITY)

@PalmCompressionDsl
private fun createChain(): ByteArray = ByteArray(CHAIN_CAPACITY)

@PalmCompressionDsl
private fun update(chain: ByteArray, ppb: Byte, pb: Byte, b: Byte) {
    chain[chainIndex(ppb, pb)] = b
}

@PalmCompressionDsl
private fun predicts(chain: ByteArray, ppb: Byte, pb: Byte, b: Byte): Boolean {
    return prediction(chain, ppb, pb) == b
}

@PalmCompressionDsl
private fun prediction(chain: ByteArray, ppb: Byte, pb: Byte): Byte = chain[chainIndex(ppb, pb)]

/**
 * A literal of 0xFC or higher is written as 0xFF followed by the byte; its value of 0xFC or above
 * tells the decoder it is a literal, not a length.
 */
@PalmCompressionDsl
private fun encodeByte(b: Byte, dest: ByteArray, destOffset: Int): Int {
    if (b.toUnsigned() < SINGLE_BYTE_LENGTH_LOW_BOUND) {
        dest[destOffset] = b
        return 1
    }
    dest[destOffset] = (SINGLE_BYTE_LENGTH_LOW_BOUND + 3).toByte()
    dest[destOffset + 1] = b
    return 2
}

/**
 * Runs of 2..4 become one byte 0xFC..0xFE, and runs of 5..256 become 0xFF plus len - 5, which
 * lands in 0..251; for example, 100 gives 0xFF, 95.
 */
@PalmCompressionDsl
private fun encodeLen(len: Int, dest: ByteArray, destOffset: Int): Int {
    return if (len < 5) {
        dest[destOffset] = (SINGLE_BYTE_LENGTH_LOW_BOUND + len - 2).toByte()
        1
    } else {
        dest[destOffset] = (SINGLE_BYTE_LENGTH_LOW_BOUND + 3).toByte()
        dest[destOffset + 1] = (len - 257 + SINGLE_BYTE_LENGTH_LOW_BOUND).toByte()
        2
    }
}

/**
 * Reads source[0] unconditionally, so it expects at least one byte. The first byte is always
 * written literally and registered under the context (0, 0), which matches decompress's starting
 * context. Writing past dest's end throws ArrayIndexOutOfBoundsException, which
 * PalmCompressor.onWrite catches to store the cluster raw.
 */
@Suppress("NAME_SHADOWING")
internal fun compress(source: ByteArray, sourceLen: Int, dest: ByteArray, destOffset: Int): Int {
    val chain = createChain()
    var ppb = 0.toByte()
    var pb = source[0]
    update(chain, 0, 0, pb)
    var formatted = encodeByte(pb, dest, destOffset)
    var runLen = 0
    for (i in (1 until sourceLen)) {
        val b = source[i]
        if (predicts(chain, ppb, pb, b)) {
            ++runLen
            // 256 is the longest run encodeLen can express, so a full run is flushed and counting
            // restarts.
            if (runLen == 0x100) {
                formatted += encodeLen(runLen, dest, destOffset + formatted)
                runLen = 0
            }
        } else {
            formatted += when (runLen) {
                in 2..256 -> encodeLen(runLen, dest, destOffset + formatted)
                // A run of one is written as the literal pb, its only byte, because no run code
                // exists for length one.
                1 -> encodeByte(pb, dest, destOffset + formatted)
                else -> 0
            }
            formatted += encodeByte(b, dest, destOffset + formatted)
            runLen = 0
        }
        // For a predicted byte this rewrites the value already stored, so the table stays
        // identical to the decoder's, which updates only on literals.
        update(chain, ppb, pb, b)
        ppb = pb
        pb = b
    }
    // A run still open at the end of the input is flushed the same way.
    formatted += when (runLen) {
        in 2..256 -> encodeLen(runLen, dest, destOffset + formatted)
        1 -> encodeByte(pb, dest, destOffset + formatted)
        else -> 0
    }
    // Returns the end position in dest, not the count written; onWrite uses it as the length
    // because the data starts at offset 1.
    return destOffset + formatted
}

@Suppress("NAME_SHADOWING")
internal fun decompress(source: ByteArray, sourceOffset: Int, sourceLen: Int, dest: ByteArray): Int {
    val chain = createChain()
    var ppb = 0.toByte()
    var pb = 0.toByte()
    var result = 0
    var i = sourceOffset
    while (i < sourceOffset + sourceLen) {
        val b = source[i++]
        val bi = b.toUnsigned()
        when {
            // 0 <= bi && bi < SINGLE_BYTE_LENGTH_LOW_BOUND -> single byte
            // bi == 0xff -> next byte
            bi == 0xff -> {
                val len = source[i++].toUnsigned()
                // A following byte below 0xFC is a run length minus 5, so 95 gives 100 predicted
                // bytes; otherwise it is the escaped literal.
                if (len < SINGLE_BYTE_LENGTH_LOW_BOUND) {
                    (0 until len + 257 - SINGLE_BYTE_LENGTH_LOW_BOUND).forEach {
                        val predicted = prediction(chain, ppb, pb)
                        dest[result++] = predicted
                        ppb = pb
                        pb = predicted
                    }
                } else {
                    dest[result++] = len.toByte()
                    update(chain, ppb, pb, len.toByte())
                    ppb = pb
                    pb = len.toByte()
                }
            }
            bi < SINGLE_BYTE_LENGTH_LOW_BOUND -> {
                dest[result++] = b
                update(chain, ppb, pb, b)
                ppb = pb
                pb = b
            }
            else -> /* bi >= SINGLE_BYTE_LENGTH_LOW_BOUND --> bi < SINGLE_BYTE_LENGTH_LOW_BOUND + 3 */ {
                (0 until 2 + bi - SINGLE_BYTE_LENGTH_LOW_BOUND).forEach {
                    // Bytes 0xFC..0xFE give runs of 2..4. Predicted bytes come from the table
                    // without updating it, matching compress, where those updates change nothing.
                    val predicted = prediction(chain, ppb, pb)
                    dest[result++] = predicted
                    ppb = pb
                    pb = predicted
                }
            }
        }
    }
    return result
}
