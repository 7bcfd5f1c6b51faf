/*
 * An exception whose message is always "Tag is read only"; it takes no cause.
 */
package app.biometric

class TagReadOnlyException : Exception("Tag is read only")
