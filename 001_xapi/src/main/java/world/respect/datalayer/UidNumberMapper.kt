/*
 * Turns string identifiers into Long keys. The SHA-256 mapper hashes the string's UTF-8 bytes and
 * reads the first eight digest bytes as one big-endian Long.
 */
package world.respect.datalayer

import java.nio.ByteBuffer
import java.security.MessageDigest

fun interface UidNumberMapper {
    operator fun invoke(uid: String): Long
}

data class AuthenticatedUserPrincipalId(val guid: String)

/** The first 8 bytes of the string's SHA-256. */
class Sha256UidNumberMapper : UidNumberMapper {
    override fun invoke(uid: String) = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())).long
}
