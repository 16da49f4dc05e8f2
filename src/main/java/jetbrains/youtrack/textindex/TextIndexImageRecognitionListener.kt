/*
 * When text recognition finishes for an attachment, stamps the document that owns it with a fresh
 * text-updated timestamp, so the text index can see it as changed. Workflow issue listeners are
 * disabled while this runs.
 */
package jetbrains.youtrack.textindex

import jetbrains.charisma.persistent.textIndexManager
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.textrecognition.RecognitionResult
import jetbrains.youtrack.api.textrecognition.TextRecognitionListener
import jetbrains.youtrack.api.workflow.configuration.workflowIssueListener
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.tryFindById
import org.springframework.stereotype.Component

@Component
class TextIndexImageRecognitionListener : TextRecognitionListener {

    override val order = 100

    override fun onRecognitionCompleted(result: RecognitionResult) {
        runWith(workflowIssueListener.disabled) {
            transactional {
                // A missing attachment, or one with no document or entity, leaves nothing changed;
                // the lambda's return value is not used.
                tryFindById(XdBaseAttachment, result.obj.id)?.let { attachment ->
                    attachment.document?.entity?.setProperty(TextIndexManagerBase.TEXT_UPDATED_PROP, textIndexManager.incUpdatedTs())
                    attachment
                }
            }
        }
    }
}
