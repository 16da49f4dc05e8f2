// Stand-in for the host server's issue entity: a plain entity wrapper with the fields the module
// and its text index metadata read.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.project.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", TransientStoreContainer) {
        val summaryFieldName = "summary"
        val descriptionFieldName = "description"
    }

    var summary by xdStringProp()
    var description by xdStringProp()
    var isDraft by xdBooleanProp()
    var project by xdLink0_1(XdProject)
    var created by xdLongProp()

    /** Set by the host whenever the issue changes. */
    var updated by xdLongProp()

    override fun constructor() {
        created = System.currentTimeMillis()
        updated = created
    }
}
