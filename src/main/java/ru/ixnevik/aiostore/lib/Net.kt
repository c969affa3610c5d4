/*
 * Reports connectivity from the active network's info; having no active network counts as not
 * connected.
 */
package ru.ixnevik.aiostore.lib

import android.content.Context
import android.net.ConnectivityManager

class Net(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
