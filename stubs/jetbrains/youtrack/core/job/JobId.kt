// Stand-in for the host server's job framework: the identity of a job, equal by name.
package jetbrains.youtrack.core.job

class JobId(val name: String) {
    override fun equals(other: Any?): Boolean = other is JobId && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
