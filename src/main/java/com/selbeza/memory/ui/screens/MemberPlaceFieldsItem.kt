/*
 * A lazy-list item that places the three place inputs inside DetailCard and passes the caller's
 * states through unchanged, so edits reach the caller's form state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item wrapping the place-related fields in a detail card.
@Composable
internal fun LazyItemScope.MemberPlaceFieldsItem(
    ancestralHometown: MutableState<String>,
    birthPlace: MutableState<String>,
    burialPlace: MutableState<String>
) {
    DetailCard {
        MemberPlaceFieldsContent(
            ancestralHometown = ancestralHometown,
            birthPlace = birthPlace,
            burialPlace = burialPlace,
        )
    }
}
