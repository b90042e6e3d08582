package core

/** The app's one logger; [verbose] turns on the debug lines. */
object Logger {
    var verbose = false

    fun debug(message: String) {
        if (verbose) println("D $message")
    }

    fun log(message: String) = debug(message)

    fun debug(tag: String, message: String) = debug("$tag: $message")

    fun info(tag: String, message: String) = println("I $tag: $message")

    fun warn(tag: String, message: String) = println("W $tag: $message")

    fun error(e: Throwable) = println("E $e")
}

typealias Log = Logger
