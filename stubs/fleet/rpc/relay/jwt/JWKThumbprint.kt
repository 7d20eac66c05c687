// Stand-in for fleet.rpc.relay.jwt: the thumbprint that names a lobby session.
package fleet.rpc.relay.jwt

data class JWKThumbprint(val value: String)
