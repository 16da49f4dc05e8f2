package jetbrains.youtrack.textindex

import jetbrains.exodus.ArrayByteIterable
import jetbrains.exodus.ByteIterable
import jetbrains.exodus.vfs.ClusterConverter

/**
 * Cluster converter compressing clusters by byte prediction.
 * The first byte of a stored cluster is 1 for compressed data and 0 for raw data.
 */
class PalmCompressor(private val maxClusterSize: Int) : ClusterConverter {

    override fun onRead(raw: ByteIterable): ByteIterable {
        val source = raw.bytesUnsafe
        val sourceLength = raw.length
        // Flag byte 0 means the cluster was stored raw, so only the flag is skipped.
        if (source[0].toInt() == 0) {
            val it = raw.iterator()
            it.next()
            return ArrayByteIterable(it)
        }
        // The decoded length must stay within maxClusterSize + 8, or writing into dest throws.
        val dest = ByteArray(maxClusterSize + 8)
        val cursor = decompress(source, 1, sourceLength - 1, dest)
        return ArrayByteIterable(dest, cursor)
    }

    override fun onWrite(source: ByteIterable): ByteIterable {
        val sourceLength = source.length
        // Output may take at most 15/16 of the input, e.g. 4096 bytes allow 3840. Clusters that
        // don't shrink enough overflow and are stored raw, and so are empty or one-byte ones,
        // which get a zero-length buffer.
        val dest = ByteArray(sourceLength * 15 shr 4)
        return try {
            dest[0] = 1.toByte()
            ArrayByteIterable(dest, compress(source.bytesUnsafe, sourceLength, dest, 1))
        } catch (e: ArrayIndexOutOfBoundsException) {
            // compressed data doesn't fit into the buffer, store it raw
            ArrayByteIterable(0.toByte(), source)
        }
    }
}
