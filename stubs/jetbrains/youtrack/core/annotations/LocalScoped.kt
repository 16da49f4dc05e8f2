// Stand-in for the host server's marker of beans of its local scope (a plain marker here).
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
