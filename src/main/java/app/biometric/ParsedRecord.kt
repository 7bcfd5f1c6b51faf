/*
 * Holds one parsed NDEF record: a numeric type code, the payload value and an optional MIME type.
 */
package app.biometric

data class ParsedRecord(val dataType: Int, val data: Any, val mimeType: String? = null)
