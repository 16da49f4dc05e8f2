// Stand-in for the host server's text recognition API: listeners told when the text of an
// attachment has been recognised.
package jetbrains.youtrack.api.textrecognition

import jetbrains.exodus.entitystore.Entity

/** [obj] is the attachment whose text was recognised. */
class RecognitionResult(val obj: Entity)

interface TextRecognitionListener {
    val order: Int
    fun onRecognitionCompleted(result: RecognitionResult)
}
