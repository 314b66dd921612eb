/*
 * Logs in by posting the trimmed username and the unchanged password to the auth endpoint. Builds
 * a GenealogySession from the returned token and user, keeping the normalized base URL.
 */
package com.selbeza.memory.domain

import org.json.JSONObject

internal fun loginSession(
    client: GenealogyApiClient,
    baseUrl: String,
    username: String,
    password: String
): GenealogySession {
    val normalizedBaseUrl = GenealogyApiClient.normalizeBaseUrl(baseUrl)
    val response = client.request(
        baseUrl = normalizedBaseUrl,
        method = "POST",
        path = "/api/auth/login",
        body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
    )
    // getJSONObject, getString and getInt throw when user, token or id is missing. The opt calls
    // fall back to an empty string, or to "user" for role.
    val user = response.getJSONObject("user")
    return GenealogySession(
        baseUrl = normalizedBaseUrl,
        token = response.getString("token"),
        userId = user.getInt("id"),
        username = user.optString("username"),
        nickname = user.optString("nickname"),
        role = user.optString("role", "user")
    )
}
