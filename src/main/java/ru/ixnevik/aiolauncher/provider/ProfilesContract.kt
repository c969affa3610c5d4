/*
 * Holds the constants that a content provider for profile records and its clients share: the
 * authority, the column keys of a profile row, a parameter key, the action URIs and the MIME
 * types. Every URI is built from AUTHORITY and CONTENT_PATH, so changing either moves all of them.
 */
package ru.ixnevik.aiolauncher.provider

import android.net.Uri

class ProfilesContract {
    companion object {
        /**
         * This authority differs from the one in ScriptsContract, so profile URIs and script URIs
         * go to separate providers.
         */
        const val AUTHORITY = "ru.ixnevik.aiolauncher.profiles"
        const val CONTENT_PATH = "profiles"

        const val FILE_NAME = "fileName"
        const val LABEL = "label"
        const val IS_ENABLED = "isEnabled"
        const val VERSION = "version"
        const val AUTHOR = "author"
        const val DESCRIPTION = "description"
        const val CONTENTS = "contents"

        const val ENABLE = "enable"
        const val ALL_ITEMS = -2

        /**
         * This is the bare collection path; each action URI below adds one more path segment to
         * it.
         */
        val QUERY_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH")
        val INSTALL_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/install")
        val ENABLE_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/enable")
        val REMOVE_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/remove")
        val DUMP_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH/dump")

        /**
         * These follow Android's cursor MIME convention: the dir subtype marks a result of many
         * rows and the item subtype a single row. Being internal, they are visible only inside
         * this module.
         */
        internal const val MULTIPLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.dir/vnd.app.aiolauncher.profile"
        internal const val SINGLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.item/vnd.app.aiolauncher.profile"
    }
}
