// Stand-in for the host server's text custom fields: the project-side field entity and its texts.
package jetbrains.charisma.customfields.simple.text

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.project.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

class XdTextProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTextProjectCustomField>("TextProjectCustomField", TransientStoreContainer)

    var project by xdLink0_1(XdProject)
}

object Localization {
    fun textIndexBuildingInProgress(percent: Int) = "Text index is being built: $percent% done"
}
