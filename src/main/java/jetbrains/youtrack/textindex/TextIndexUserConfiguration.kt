/*
 * Provides the local-scoped "textIndexUser" bean: the first system user in the store, or a newly
 * created one if none exists.
 */
package jetbrains.youtrack.textindex

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdSystemUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class TextIndexUserConfiguration {

    @Bean("textIndexUser")
    @LocalScoped
    open fun getTextIndexUser(): XdUser {
        return XdSystemUser.all().firstOrNull() ?: XdSystemUser.new()
    }
}
