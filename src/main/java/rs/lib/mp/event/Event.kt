/*
 * A base event type, and a listener base whose onEvent may receive null.
 */
package rs.lib.mp.event

open class Event

abstract class EventListener<T> {
    abstract fun onEvent(event: T?)
}
