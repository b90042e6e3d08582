package rs.lib.mp.ui

/** A piece of UI logic with a lifetime. */
abstract class Controller {
    var isDisposed = false
        private set

    protected abstract fun onDispose()

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }
}
