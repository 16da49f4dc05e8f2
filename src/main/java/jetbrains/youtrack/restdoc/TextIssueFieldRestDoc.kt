/*
 * Supplies REST API documentation for the text-type issue custom field and its value by passing a
 * builder lambda to RestDocProvider. The lambda has one entity block per type and one property
 * block per documented member.
 */
package jetbrains.youtrack.restdoc

import jetbrains.charisma.customfields.simple.text.api.TextFieldValue
import jetbrains.charisma.customfields.simple.text.api.TextIssueCustomField

// Simple Text Field
object TextIssueFieldRestDoc : RestDocProvider({
    entity<TextIssueCustomField> {
        doc { "Represents an issue custom field of the text type." }

        property(TextIssueCustomField::id) {
            doc { "The ID of the text-type issue custom field." }
        }

        property(TextIssueCustomField::value) {
            // Of the field's documented properties, only value is flagged primary; id is not.
            primary { true }
            doc {
                "The text in the custom field."
            }
        }
    }

    entity<TextFieldValue> {
        doc { "An individual value of an issue custom field." }

        property(TextFieldValue::id) {
            doc { "The ID of the value of a text-type custom field." }
        }

        property(TextFieldValue::text) {
            // In this entity both text and markdownText carry the primary flag, while id does not.
            primary { true }
            doc { "The original source text of the custom field." }
        }

        property(TextFieldValue::markdownText) {
            primary { true }
            doc { "The rendered markdown text of the custom field." }
        }
    }
})
