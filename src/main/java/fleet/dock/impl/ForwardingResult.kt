package fleet.dock.impl

/**
 * What the running instance did with a forwarded request.
 */
enum class ForwardingResult {
  RequestSent, RequestedShutdown
}
