/*
 * Splits a Uuid into its most and least significant 64-bit halves, as (hi, lo).
 */
package world.respect.datalayer.db.school.ext

import kotlin.uuid.Uuid

fun Uuid.toLongPair(): Pair<Long, Long> = toLongs(::Pair)
