package util

/** Global debug switch: debug-only logging and tools. */
object Debug {
    var enabled = false
}
