/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package util

object Clock {
    fun now(): Long = System.currentTimeMillis()
}
