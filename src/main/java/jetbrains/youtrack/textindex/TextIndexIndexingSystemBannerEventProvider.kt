/*
 * Supplies a system banner with the text index build progress while many documents still wait to
 * be indexed, or null when there is nothing to show.
 */
package jetbrains.youtrack.textindex

import jetbrains.charisma.customfields.simple.text.Localization
import jetbrains.youtrack.api.textindex.TextIndexManager
import jetbrains.youtrack.config.SystemEventsBannerProvider
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.roughSize
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
open class TextIndexIndexingSystemBannerEventProvider : SystemEventsBannerProvider {

    @Autowired
    lateinit var textIndexManager: TextIndexManager

    override fun renderBanner(): String? {
        val pendingDocs = textIndexManager.pendingDocs()
        // At 100 or fewer pending documents no banner is shown, whatever the percentage.
        if (pendingDocs > 100) {
            val issuesCount = XdIssue.all().roughSize()
            // The larger of the pending and issue counts is the total, so the percentage stays
            // within 0 to 100. With 500 pending and 2000 issues: 1500 indexed, 75 percent, banner
            // shown.
            val totalCount = if (pendingDocs > issuesCount) pendingDocs else issuesCount
            val indexedDocs = totalCount - pendingDocs
            val percentage = (indexedDocs * 100) / totalCount
            if (percentage < 96) {
                return Localization.textIndexBuildingInProgress(percentage)
            }
        }
        return null
    }
}
