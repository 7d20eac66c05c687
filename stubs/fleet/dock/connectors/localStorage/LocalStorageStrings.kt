// Stand-in for fleet.dock.connectors.localStorage: strings kept in local storage as UTF-8.
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey

fun LocalStorage.getString(key: LocalStorageKey): String? = get(key)?.decodeToString()

fun LocalStorage.putString(key: LocalStorageKey, value: String) = put(key, value.encodeToByteArray())
