package options

/** Debug-only features; off unless set. */
object DebugOptions {
    var enabled = false

    fun isEnabled() = enabled
}
