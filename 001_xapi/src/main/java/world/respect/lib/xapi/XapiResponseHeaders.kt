/*
 * Response headers of a statements query: the latest stored time.
 */
package world.respect.lib.xapi

import kotlin.time.Instant

data class XapiResponseHeaders(val latestStored: Instant)
