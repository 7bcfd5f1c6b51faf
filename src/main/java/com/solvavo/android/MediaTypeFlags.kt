package com.solvavo.android

import android.os.Build

internal object MediaTypeFlags {
    fun toMediaFlags(mediaType: String): Int {
        var selectedMimeTypes = 0
        // Entries are matched exactly, with no trimming, so a space after a comma stops a match.
        // Unknown entries add nothing, and an empty string returns 0.
        mediaType.split(",").forEach { type ->
            when (type) {
                "image/*" -> {
                    selectedMimeTypes = selectedMimeTypes or 0x2000//showImages
                    // extra flag from API 34 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        selectedMimeTypes = selectedMimeTypes or 0x10000
                    }
                }

                "video/*" -> {
                    selectedMimeTypes = selectedMimeTypes or 0x4000//showVideo
                    // extra flag from API 34 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        selectedMimeTypes = selectedMimeTypes or 0x10000
                    }
                }

                "audio/*" -> {
                    selectedMimeTypes = selectedMimeTypes or 0x8000
                }
            }
        }
        return selectedMimeTypes
    }
}
