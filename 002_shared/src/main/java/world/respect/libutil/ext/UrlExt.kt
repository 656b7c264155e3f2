package world.respect.libutil.ext

import io.ktor.http.Url
import io.ktor.http.hostWithPortIfSpecified

/** protocol://host[:port]/ of an http(s) link, else null. */
fun Url.schoolUrlOrNull(): Url? =
    if (protocol.name in listOf("http", "https")) Url("${protocol.name}://$hostWithPortIfSpecified/") else null
