package app.biometric

/**
 * A record whose type or content the NFC code cannot convert.
 */
class UnsupportedRecordException : Exception("Unsupported data type")
