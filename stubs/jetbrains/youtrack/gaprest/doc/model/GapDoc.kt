// Stand-in for the host server's REST documentation model: documented entity classes.
package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass

class GapEntityDocRef(val entityClass: KClass<*>) {
    var text: String? = null
        private set

    fun doc(text: () -> String) {
        this.text = text()
    }
}

open class GapDocContainer(init: GapDocContainer.() -> Unit) {
    val entities = mutableListOf<GapEntityDocRef>()

    init {
        init()
    }
}
