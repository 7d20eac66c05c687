/*
 * Bundles a real host, port and CSRF token into one value.
 */
package fleet.dock.impl

data class DockHttp(val realHost: String,
                    val realPort: Int,
                    val csrfToken: String)
