package core

/** The state of a request that the user may retry: [retryAction] is what Retry does. */
class RetryController(val retryAction: () -> Unit) {
    var isError = false
        private set
    var isDisposed = false
        private set

    fun onError() {
        isError = true
    }

    fun onSuccess() {
        isError = false
    }

    fun dispose() {
        isDisposed = true
    }
}
