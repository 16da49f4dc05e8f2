// Stand-in for the host server's REST documentation: texts for entity classes and their
// properties, some properties marked primary.
package jetbrains.youtrack.restdoc

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

open class RestDocProvider(init: RestDocProvider.() -> Unit) {
    val entities = LinkedHashMap<KClass<*>, EntityDoc<*>>()

    init {
        init()
    }

    inline fun <reified T : Any> entity(init: EntityDoc<T>.() -> Unit) {
        entities[T::class] = EntityDoc<T>().apply(init)
    }

    open class Doc {
        var text: String? = null
            private set

        fun doc(text: () -> String) {
            this.text = text()
        }
    }

    class EntityDoc<T> : Doc() {
        val properties = LinkedHashMap<String, PropertyDoc>()

        fun property(property: KProperty1<T, *>, init: PropertyDoc.() -> Unit) {
            properties[property.name] = PropertyDoc().apply(init)
        }
    }

    class PropertyDoc : Doc() {
        var isPrimary = false
            private set

        fun primary(primary: () -> Boolean) {
            isPrimary = primary()
        }
    }
}
