/*
 * Holds a persona's form input as plain strings, with nullable photo bitmap, media names and URIs,
 * plus a consent flag.
 */
package com.selbeza.memory.ui.screens

import android.graphics.Bitmap

data class PersonaDraft(
    val name: String,
    val relationship: String,
    val years: String,
    val hometown: String,
    val tone: String,
    val catchphrase: String,
    val addressAs: String,
    val photo: Bitmap?,
    val photoName: String?,
    val videoName: String?,
    val videoUri: String?,
    val audioName: String?,
    val audioUri: String?,
    val consent: Boolean,
)
