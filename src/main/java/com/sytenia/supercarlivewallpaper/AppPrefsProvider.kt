/*
 * Uses double-checked locking. The volatile field allows a read without the lock once it is set,
 * and the synchronized block makes sure only one creator result is ever stored when threads race.
 */
package com.sytenia.supercarlivewallpaper

/**
 * Holds one instance per process. The first getInstance call builds it with the creator, and every
 * later call hands back that same instance, whatever its argument.
 */
open class AppPrefsProvider<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}
