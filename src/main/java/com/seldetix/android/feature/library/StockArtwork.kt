/*
 * Maps stable artwork id strings to bundled drawable resources, and renders that art from a bitmap
 * cache. `stockArtworkResource` is the only lookup. Several ids can share one drawable, and any
 * unknown id gives null. `StockArtwork` resolves the id, starts from a cached bitmap in
 * `StockArtworkImages` if there is one, and otherwise loads it in a producer keyed on the resource
 * and `Resources`. `StockImageCredits` is a separate dialog that shows attribution text.
 */
package com.seldetix.android.feature.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

/** Stable art id -> bundled drawable. Unknown ids map to null. */
fun stockArtworkResource(id: String): Int? = when (id) {
    // Kodak
    "kodak_portra_400" -> R.drawable.stock_kodak_portra_400
    "kodak_portra_160" -> R.drawable.stock_kodak_portra_160
    "kodak_portra_800", "kodak_portra_800_push1", "kodak_portra_800_push2" ->
        R.drawable.stock_kodak_portra_800
    "kodak_gold_200" -> R.drawable.stock_kodak_gold_200
    "kodak_ultramax_400" -> R.drawable.stock_kodak_ultramax_400
    "cinestill_800t" -> R.drawable.stock_cinestill_800t
    "kodak_2383" -> R.drawable.stock_kodak_2383
    "kodak_2393" -> R.drawable.stock_kodak_2393
    "kodak_vision3_50d" -> R.drawable.stock_kodak_vision3_50d
    "kodak_vision3_200t" -> R.drawable.stock_kodak_vision3_200t
    "kodak_vision3_250d" -> R.drawable.stock_kodak_vision3_250d
    "kodak_vision3_500t" -> R.drawable.stock_kodak_vision3_500t
    "kodak_ektar_100" -> R.drawable.stock_kodak_ektar_100
    "kodak_ektachrome_100" -> R.drawable.stock_kodak_ektachrome_100
    "kodak_kodachrome_64" -> R.drawable.stock_kodak_kodachrome_64
    "kodak_tri_x_400" -> R.drawable.stock_kodak_tri_x_400
    "kodak_tmax_100" -> R.drawable.stock_kodak_tmax_100
    "kodak_portra_endura" -> R.drawable.stock_kodak_portra_endura
    "kodak_ultra_endura" -> R.drawable.stock_kodak_ultra_endura
    "kodak_endura_premier" -> R.drawable.stock_kodak_endura_premier
    "kodak_supra_endura" -> R.drawable.stock_kodak_supra_endura
    "kodak_ektacolor_edge" -> R.drawable.stock_kodak_ektacolor_edge
    "kodak_verita_200d" -> R.drawable.stock_kodak_verita_200d
    // Fujifilm
    "fujifilm_pro_400h" -> R.drawable.stock_fujifilm_pro_400h
    "fujifilm_velvia_100" -> R.drawable.stock_fujifilm_velvia_100
    "fujifilm_provia_100f" -> R.drawable.stock_fujifilm_provia_100f
    "fujifilm_c200" -> R.drawable.stock_fujifilm_c200
    "fujifilm_xtra_400" -> R.drawable.stock_fujifilm_xtra_400
    "fujifilm_neopan_acros_100_ii" -> R.drawable.stock_fujifilm_neopan_acros_100_ii
    "fujifilm_crystal_archive_typeii" -> R.drawable.stock_fujifilm_crystal_archive_typeii
    // Ilford
    "ilford_multigrade_iv_rc" -> R.drawable.stock_ilford_multigrade_iv_rc
    "ilford_hp5_plus_400" -> R.drawable.stock_ilford_hp5_plus_400
    else -> null
}

/**
 * Known film-stock artwork, scaled to fit the given frame. The bitmap is taken from
 * [StockArtworkImages]'s cache when present and loaded through it otherwise.
 * Renders nothing when the id has no bundled art.
 */
@Composable
fun StockArtwork(
    id: String,
    modifier: Modifier = Modifier,
) {
    // Null for an unknown id, so nothing is drawn. "kodak_portra_800_push2" resolves to the same
    // drawable as "kodak_portra_800".
    val resource = stockArtworkResource(id)
    // Passed as a producer key, so a new `Resources` instance restarts the producer and the bitmap
    // is looked up again.
    val resources = LocalContext.current.resources
    // Start from the cache when possible, so a cached bitmap shows without waiting for the effect.
    val bitmap by produceState(
        initialValue = resource?.let(StockArtworkImages::cached),
        resource, resources,
    ) {
        // The produced state survives key changes, so this first replaces any bitmap left from the
        // previous id with the new id's cached bitmap, or null, before any load.
        value = resource?.let(StockArtworkImages::cached)
        // Loads only for a known resource whose bitmap is not cached. A null resource leaves the
        // value null.
        if (resource != null && value == null) {
            // Assigning the loaded bitmap recomposes the Box below, which then draws it.
            value = StockArtworkImages.load(resources, resource)
        }
    }
    // The Box applies the caller's modifier whether or not a bitmap exists, so any size the
    // modifier sets holds while the art is missing or loading.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        bitmap?.let {
            // The image fills the frame and is scaled uniformly to fit inside it. A 200x100 bitmap
            // in a 100x100 frame draws at 100x50, centred vertically by `Image`'s default
            // alignment.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Attribution dialog for the bundled stock images. */
@Composable
fun StockImageCredits(onDismiss: () -> Unit) {
    // Both an outside dismiss and the OK button call `onDismiss`, so the caller owns whether the
    // dialog is shown. The body scrolls so that long attribution text stays readable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
        },
        title = { Text(stringResource(R.string.credits_images_title)) },
        text = {
            Text(
                text = stringResource(R.string.credits_images_body),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
    )
}
