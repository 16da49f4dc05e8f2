/*
 * Registers a REST documentation entry for TextProjectCustomField, built by the container's
 * initializer block, carrying a one-sentence description.
 */
package jetbrains.youtrack.restdoc

import jetbrains.charisma.customfields.simple.text.api.TextProjectCustomField
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef

class TextFieldRestDoc: GapDocContainer({
  entities.add(GapEntityDocRef(TextProjectCustomField::class).apply { doc { "Represents project settings for the text field." } })
})
