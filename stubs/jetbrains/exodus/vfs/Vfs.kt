// Stand-in for the maker's embedded database library (virtual file system): the cluster
// converter and cancelling-policy interfaces that the module implements.
package jetbrains.exodus.vfs

import jetbrains.exodus.ByteIterable

interface ClusterConverter {
    fun onRead(raw: ByteIterable): ByteIterable
    fun onWrite(source: ByteIterable): ByteIterable
}

/** Asked during long reads whether to stop; [doCancel] then ends the read with an exception. */
interface IOCancellingPolicy {
    fun needToCancel(): Boolean
    fun doCancel()
}

interface IOCancellingPolicyProvider {
    fun getPolicy(): IOCancellingPolicy
}
