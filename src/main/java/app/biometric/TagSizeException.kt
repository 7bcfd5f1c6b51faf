/*
 * Exception whose message reports the given tag memory size.
 */
package app.biometric

class TagSizeException(tagSize: Int) : Exception(String.format("Tag memory size exceeded. Tag size:%d.", tagSize))
