/*
 * Read-only token fields that AccessToken implements and compares in equals.
 */
package app.auth.token

/**
 * The token data.
 */
interface TokenData {

    val algorithm: String?
    val grantType: String?
    val refreshToken: String?
    val tokenType: String?
    val accessToken: String?
    val scopes: List<String>
    val issuedAt: Long
    val expiresIn: Long
}
