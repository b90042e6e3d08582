/*
 * Keeps an ordered list of listeners and calls them in the order they were added on each dispatch.
 * Signal dispatches null, and ObservableValue dispatches only real changes.
 */
package rs.lib.mp.event

/**
 * Listeners are functions or [EventListener] objects; a listener added once is dropped before it
 * runs. Removal matches by equality, so bound function references remove what they added.
 */
open class EventSignal<T> {
    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>()

    fun add(listener: (T) -> Unit) {
        entries.add(Entry(listener, false))
    }

    fun add(listener: EventListener<T>) {
        entries.add(Entry(listener, false))
    }

    fun listen(listener: (T) -> Unit) = add(listener)

    fun addOnce(listener: (T) -> Unit) {
        entries.add(Entry(listener, true))
    }

    fun once(listener: (T) -> Unit) = addOnce(listener)

    /**
     * Drops every entry equal to the listener, so one added twice goes entirely. A separately
     * written lambda matches nothing.
     */
    fun remove(listener: Any) {
        entries.removeAll { it.listener == listener }
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T) {
        // Iterates a copy, so listeners added or removed during this dispatch don't change this
        // pass. A once entry is removed before it runs, so a dispatch from inside its own call
        // doesn't reach it again.
        for (entry in entries.toList()) {
            if (entry.once) entries.remove(entry)
            val listener = entry.listener
            if (listener is EventListener<*>) (listener as EventListener<T>).onEvent(value)
            else (listener as (T) -> Unit)(value)
        }
    }
}

open class Signal : EventSignal<Any?>() {
    fun dispatch() = dispatch(null)
}

typealias EventDispatcher = Signal

class ObservableValue<T>(private var value: T) {
    val onChange = EventSignal<T>()

    fun getValue(): T = value

    fun setValue(value: T) {
        // Setting a value equal by == dispatches nothing.
        if (this.value == value) return
        this.value = value
        onChange.dispatch(value)
    }
}
