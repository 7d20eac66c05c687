// Stand-in for fleet.net.HttpClientApi: where the dock's parts get their HTTP client.
package fleet.net

import io.ktor.client.HttpClient

fun interface HttpClientApi {
  suspend fun httpClient(): HttpClient
}
