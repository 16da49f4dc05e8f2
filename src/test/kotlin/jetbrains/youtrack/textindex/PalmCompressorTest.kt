/*
 * Tests PalmCompressor on 4096-byte clusters by writing each one through onWrite and reading it
 * back through onRead. The first stored byte shows how the cluster was kept: 1 when compressed and
 * 0 when raw.
 */
package jetbrains.youtrack.textindex

import jetbrains.exodus.ArrayByteIterable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class PalmCompressorTest {
    private val compressor = PalmCompressor(4096)

    /**
     * Checks that the bytes read back equal the input, and returns the stored form so the caller
     * can check it.
     */
    private fun roundTrip(cluster: ByteArray): ByteArray {
        val stored = compressor.onWrite(ArrayByteIterable(cluster, cluster.size))
        val read = compressor.onRead(stored)
        assertArrayEquals(cluster, read.bytesUnsafe.copyOf(read.length))
        return stored.bytesUnsafe.copyOf(stored.length)
    }

    @Test
    fun `a repetitive cluster is stored compressed and read back the same`() {
        val stored = roundTrip(ByteArray(4096) { (it % 50).toByte() })
        assertEquals(1.toByte(), stored[0])
        // A 50-byte repeating pattern must shrink to less than a quarter of the cluster.
        assertTrue(stored.size < 4096 / 4)
    }

    @Test
    fun `a cluster that does not shrink, with bytes of the escape range, is stored raw`() {
        val cluster = Random(42).nextBytes(4096)
        val stored = roundTrip(cluster)
        assertEquals(0.toByte(), stored[0])
        // Random bytes don't shrink, so the stored form is the marker byte plus all 4096 raw
        // bytes.
        assertEquals(4097, stored.size)
        // runs longer than one length byte and escaped literals round-trip as well
        roundTrip(ByteArray(4000) { if (it % 1000 < 600) 0xFE.toByte() else (it % 7).toByte() })
    }
}
