package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * Body of a 501 answer to a forwarded URL: whether the running instance agrees to be told to quit.
 */
@Serializable
data class HandleUrlNotImplementedResponse(val consentToShutdown: Boolean)
