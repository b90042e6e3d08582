/*
 * Pairs an error id with an optional cause, whose message toString shows.
 */
package rs.lib.mp

class RsError(val id: String, val cause: Throwable? = null) {
    override fun toString() = "RsError($id, ${cause?.message})"
}
