package com.selbeza.memory.domain

import java.net.URI

/** Parses member deep links of the form selbeza://member/{id} into the decoded member id. */
object GenealogyDeepLink {
    private const val PREFIX = "selbeza://member/"

    fun parse(raw: String?): String? {
        // Case-insensitive prefix check rejects other links before URI parsing.
        if (raw.isNullOrBlank() || !raw.startsWith(PREFIX, ignoreCase = true)) return null
        return try {
            val uri = URI(raw)
            if (!"selbeza".equals(uri.scheme, ignoreCase = true)) return null
            if (!"member".equals(uri.host, ignoreCase = true)) return null
            // The id must be one non-blank path segment of at most 96 characters. URI has decoded
            // the path already, so '%25' and '%2B' give '%' and '+'.
            uri.path.orEmpty().trimStart('/')
                .takeIf { it.isNotBlank() && it.length <= 96 && !it.contains("/") }
        } catch (e: Exception) {
            // Malformed URIs yield null instead of throwing.
            null
        }
    }
}
