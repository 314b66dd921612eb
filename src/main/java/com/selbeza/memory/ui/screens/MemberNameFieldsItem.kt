/*
 * Declared on LazyItemScope, so it can only be called inside a lazy list item block. It places the
 * name inputs inside DetailCard and adds no logic of its own.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item wrapping the name-related fields in a detail card.
@Composable
internal fun LazyItemScope.MemberNameFieldsItem(
    formerName: MutableState<String>,
    courtesyName: MutableState<String>,
    generationChar: MutableState<String>,
    ethnicity: MutableState<String>,
    maritalStatus: MutableState<String>,
    adoptedBy: MutableState<String>
) {
    DetailCard {
        // The state objects themselves are passed through, not their current values, so edits made
        // in the inner fields land in the caller's states.
        MemberNameFieldsContent(
            formerName = formerName,
            courtesyName = courtesyName,
            generationChar = generationChar,
            ethnicity = ethnicity,
            maritalStatus = maritalStatus,
            adoptedBy = adoptedBy,
        )
    }
}
