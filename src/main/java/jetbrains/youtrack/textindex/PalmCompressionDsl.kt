/*
 * Groups the compressor's helper functions under one DSL scope; it applies to properties and
 * functions and is kept at runtime.
 */
package jetbrains.youtrack.textindex

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Target
import kotlin.DslMarker

@DslMarker
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class PalmCompressionDsl
