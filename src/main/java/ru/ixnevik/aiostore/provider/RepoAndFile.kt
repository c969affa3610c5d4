/*
 * Result of parseFileName: the repo prefix before the first colon, and the remaining file part.
 */
package ru.ixnevik.aiostore.provider

data class RepoAndFile(val repo: String, val file: String)
