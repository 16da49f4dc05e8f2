// Stand-in for the host server's REST API types of text custom fields.
package jetbrains.charisma.customfields.simple.text.api

interface TextProjectCustomField

interface TextIssueCustomField {
    val id: String
    val value: TextFieldValue?
}

interface TextFieldValue {
    val id: String
    val text: String?
    val markdownText: String?
}
