// Stand-in for the host server's job framework: a group of which at most one job is pending; equal by name.
package jetbrains.youtrack.core.job

class JobExclusionGroup(val name: String) {
    override fun equals(other: Any?): Boolean = other is JobExclusionGroup && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
