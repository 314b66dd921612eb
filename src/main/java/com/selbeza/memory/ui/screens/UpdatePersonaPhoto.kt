/*
 * Sets a member's persona photo by first making sure a persona exists, then reading the chosen
 * image and decoding it into a preview. It uploads the raw bytes as a photo asset and refetches
 * the persona into the form states.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePersonaPhoto(
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    onPersonaChanged: () -> Unit,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    context: Context,
    uri: Uri,
    portraitPreview: MutableState<ImageBitmap?>
) {
    // The upload below needs current.id, so this must finish before any image work starts.
    val current = ensurePersona(
        api, session, member, onPersonaChanged, persona, loading, message,
        personaName, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes
    )
    // Reading runs on the IO dispatcher and decoding on Default, off the caller's thread.
    val bytes = withContext(Dispatchers.IO) { readUriBytes(context, uri) }
    val bitmap = withContext(Dispatchers.Default) { decodePortrait(bytes) }
    // The preview is set before uploading, so it stays visible even if the upload throws.
    portraitPreview.value = bitmap
    api.uploadDigitalAsset(
        session,
        member.genealogyId,
        current.id,
        "photo",
        bytes,
        "portrait.jpg",
        "image/jpeg"
    )
    // Refetching after the upload fills the form states with the persona as the server now returns
    // it.
    applyPersona(
        persona, personaName, member, relationshipLabel, personality, speechStyle, lifeSummary,
        transcript, notes, api.getPersona(session, member.genealogyId, current.id)
    )
}
