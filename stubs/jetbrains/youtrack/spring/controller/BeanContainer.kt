// Stand-in for the host server's container of local beans (a thread carries one; equal by identity).
package jetbrains.youtrack.spring.controller

class BeanContainer
