/*
 * Blocking HTTP GET helpers on OkHttpClient. Both getters go through getBody, which throws
 * IOException on a non-success code or a null body, then read the whole body as text or bytes.
 * Also splits names of the form repo:file.
 */
package ru.ixnevik.aiostore.provider

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

fun OkHttpClient.getTextFile(url: String) =
        getBody(url).string()

fun OkHttpClient.getFile(url: String) =
        getBody(url).bytes()

private fun OkHttpClient.getBody(url: String): ResponseBody {
    val resp = newCall(Request.Builder().url(url).build()).execute()
    return if (resp.isSuccessful) {
        if (resp.body != null) resp.body!!
        else throw IOException("Empty").also { resp.close() }
    } else throw IOException("Return code is: ${resp.code}").also { resp.close() }
}

/**
 * Splits only at the first colon, so "a:b:c" gives repo "a" and file "b:c"; with no colon the repo
 * is empty.
 */
fun parseFileName(name: String): RepoAndFile {
    val parts = name.split(":", limit = 2)
    return when (parts.size) {
        1 -> RepoAndFile(repo = "", file = name)
        2 -> RepoAndFile(repo = parts[0], file = parts[1])
        else -> throw IllegalStateException()
    }
}
