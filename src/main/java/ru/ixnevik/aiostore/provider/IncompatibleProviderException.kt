/*
 * Unchecked exception raised when the launcher package is absent or too old.
 */
package ru.ixnevik.aiostore.provider

class IncompatibleProviderException(message: String) : RuntimeException(message)
