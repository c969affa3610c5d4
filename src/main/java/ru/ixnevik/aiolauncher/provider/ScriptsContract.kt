/*
 * Defines the constants that a content provider for scripts and its clients must agree on: the
 * authority, the column names of a script row, parameter keys, the action URIs and the MIME types.
 * All four URIs are built from AUTHORITY and CONTENT_PATH. Unlike the profiles contract, it has no
 * dump URI.
 */
package ru.ixnevik.aiolauncher.provider

import android.net.Uri

class ScriptsContract {
    companion object {
        /**
         * This string is a prefix of the profiles authority but is its own authority, so each
         * contract's URIs must be used only with that contract.
         */
        const val AUTHORITY = "ru.ixnevik.aiolauncher"
        const val CONTENT_PATH = "scripts"

        const val FILE_NAME = "fileName"

        const val TEXT = "text"
        const val IS_ENABLED = "isEnabled"
        const val IS_EXTERNAL = "isExternal"
        const val VERSION = "version"
        const val AUTHOR = "author"
        const val DESCRIPTION = "description"
        const val LABEL = "label"
        const val PREFIX = "prefix"
        const val LANG = "lang"
        const val TYPE = "type"
        const val CONTENTS = "contents"

        const val ENABLE = "enable"
        const val ALL_ITEMS = -2
        const val ERROR_FILE_NAME = "ERROR"

        /**
         * The install, enable and remove URIs each append one action segment to this collection
         * path.
         */
        val QUERY_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH")
        val INSTALL_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/install")
        val ENABLE_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/enable")
        val REMOVE_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/remove")

        /**
         * The many-row subtype ends in "scripts" and the single-row subtype ends in "script", so
         * each string must be used exactly as written.
         */
        internal const val MULTIPLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.dir/vnd.app.aiolauncher.scripts"
        internal const val SINGLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.item/vnd.app.aiolauncher.script"
    }
}
