// Stand-in for the script and profile repository: the static files in stubs/repo, served over HTTP
// on 127.0.0.1 by the JDK's HttpServer. The app reaches it only through its repo_url setting.
package host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class Repository(private val root: File = File("stubs/repo")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val host: String get() = server.address.address.hostAddress
    val url: String get() = "http://$host:${server.address.port}"

    /** Paths that were asked for, in order. */
    val requests = mutableListOf<String>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            synchronized(requests) { requests += path }
            val file = File(root, path)
            val found = path.isNotEmpty() && file.isFile && file.canonicalPath.startsWith(root.canonicalPath + File.separator)
            val body = if (found) file.readBytes() else "Not found".toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
