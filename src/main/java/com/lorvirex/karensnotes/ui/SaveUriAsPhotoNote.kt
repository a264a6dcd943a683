/*
 * Copies the shared Uri into app-private storage, then saves a photo note with that copied path;
 * if the copy fails, it reports the failure and saves nothing.
 */
package com.lorvirex.karensnotes.ui

import android.net.Uri

internal suspend fun saveUriAsPhotoNote(
    viewModel: NoteViewModel,
    uri: Uri,
    caption: String,
    onSaveSuccess: () -> Unit
) {

    val savedPath =
        viewModel.copyUriToPrivateStorage(uri)

    if (savedPath == null) {

        viewModel.reportSaveFailure(
            "That note did NOT save."
        )

        return
    }

    viewModel.savePhotoNote(
        caption,
        savedPath
    ) { onSaveSuccess() }
}
