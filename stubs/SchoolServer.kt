// Stand-in for the school server, which is not part of this code: on loopback, it takes the POST of a school's
// database to api/school/testing/senddb, writes it to a new file in the given folder and answers 200.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*

fun startSchoolServer(port: Int, folder: File): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/api/school/testing/senddb") {
        val file = File(folder.apply { mkdirs() }, "school-${System.nanoTime()}.db").apply { writeBytes(it.requestBody.readBytes()) }
        println("Received $file")
        it.sendResponseHeaders(200, -1)
        it.close()
    }
    start()
}

fun main(args: Array<String>) {
    startSchoolServer(args[0].toInt(), File(args[1]))
}
