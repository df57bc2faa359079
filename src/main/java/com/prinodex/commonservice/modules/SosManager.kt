package com.prinodex.commonservice.modules

/**
 * Tells whoever registered that an SOS call has ended.
 */
object SosManager {
    private val observers = mutableListOf<() -> Unit>()

    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    fun notifyObservers() {
        observers.toList().forEach { it() }
    }
}
