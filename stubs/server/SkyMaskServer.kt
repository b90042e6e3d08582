// Stand-in for the sky-mask inference server: a loopback HTTP server that takes a photo by POST and
// answers with a PNG mask of the same size, sky 0xFF and ground 0, from the pixels' colours.
package server

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class SkyMaskServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    var requests = 0
        private set

    val url: String get() = "http://localhost:${server.address.port}/sky-mask"

    init {
        server.createContext("/sky-mask") { exchange ->
            requests++
            val photo = ImageIO.read(exchange.requestBody)
            val body = if (photo == null) null else mask(photo)
            exchange.sendResponseHeaders(if (body == null) 400 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Sky is a bright pixel whose blue is its strongest channel. */
    private fun mask(photo: BufferedImage): ByteArray {
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until photo.height) for (x in 0 until photo.width) {
            val rgb = photo.getRGB(x, y)
            val r = rgb shr 16 and 0xFF
            val g = rgb shr 8 and 0xFF
            val b = rgb and 0xFF
            val sky = b >= r && b >= g && r + g + b > 300
            mask.raster.setSample(x, y, 0, if (sky) 0xFF else 0)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(mask, "png", out)
        return out.toByteArray()
    }
}

/** Runs the stand-in on the given port (8765 by default) until stopped. */
fun main(args: Array<String>) {
    val server = SkyMaskServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Sky mask server at ${server.url}")
}
