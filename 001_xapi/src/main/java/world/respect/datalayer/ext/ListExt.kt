/*
 * Returns list followed by other, or list alone when other is null.
 */
package world.respect.datalayer.ext

fun <T> appendIfNotNull(list: List<T>, other: List<T>?) = list + other.orEmpty()
