/*
 * Renders a picker for film and paper stocks next to a live preview of the editor's current photo.
 * FilmStockScreen reads stock lists and parameters from EditorViewModel, filters and orders the
 * films, and keeps only papers that StockCatalog allows for the current film. It passes these down
 * to StockPhotoPreview and StockFilterPanel as plain values plus callbacks, so the tab, filter and
 * comparison flags live only in this top composable and survive a switch between the two layouts.
 * Tapping a cell calls applyStock, and the highlighted cell is always derived from model.params
 * rather than from local state.
 */
package com.seldetix.android.feature.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.FilmFilter
import com.seldetix.android.R
import com.seldetix.android.engine.Stock
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.BeforeAfterPreview
import com.seldetix.android.ui.theme.TheiaShapes

@Composable
fun FilmStockScreen(vm: EditorViewModel, onBack: () -> Unit, startWithPaperGallery: Boolean = false) {
    // Saved across configuration changes; startWithPaperGallery only seeds the first composition,
    // so a later change to that argument does not switch tabs.
    var paperTab by rememberSaveable { mutableStateOf(startWithPaperGallery) }
    var filter by rememberSaveable { mutableStateOf(FilmFilter.All) }
    // Keyed on currentUri, so loading another photo discards the saved value and comparison starts
    // off again.
    var comparing by rememberSaveable(vm.currentUri) { mutableStateOf(false) }
    // Plain remember, so the credits dialog closes after a configuration change, unlike the saved
    // flags above.
    var showCredits by remember { mutableStateOf(false) }
    // Stock cells and the Apply button are disabled while any of these three operations is
    // running.
    val ready = !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // Not remembered, so it is recomputed on every recomposition and always follows the current
    // filmId; changing the film can shrink or grow the paper list.
    val availablePapers = vm.papers.filter { StockCatalog.canPrint(vm.params.filmId, it.id) }
    val baseFilms = vm.films
    // Recomputed only when the film list or the filter changes. sortedBy is stable, so films
    // absent from filmDisplayOrder keep their incoming order among themselves. Each comparison
    // calls indexOf, a linear scan of that list.
    val displayedFilms = remember(baseFilms, filter) {
        val filtered = baseFilms.filter { stock ->
            when (filter) {
                FilmFilter.All -> true
                // Negative is the remainder: not positive, not monochrome and not cinema, so a
                // cinema colour stock appears only under All and Cinema.
                FilmFilter.Negative -> stock.type != "positive" && !stock.monochrome && !stock.isCinema
                // A positive cinema stock would match both this case and Cinema, since cinema is
                // not excluded here.
                FilmFilter.Positive -> stock.type == "positive" && !stock.monochrome
                FilmFilter.Monochrome -> stock.monochrome
                FilmFilter.Cinema -> stock.isCinema
            }
        }
        // Stocks missing from the display order go last.
        filtered.sortedBy { filmDisplayOrder.indexOf(it.id).let { index -> if (index < 0) Int.MAX_VALUE else index } }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { BackIcon() }
            // Title text is a literal rather than a string resource, so it is not localised.
            Text("胶片与相纸", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleSmall)
            IconButton(onClick = { showCredits = true }) {
                InfoIcon()
            }
            // Apply calls the same onBack as the back arrow; stocks take effect when tapped, and
            // this button only closes the screen.
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "应用胶片与相纸" },
                enabled = ready,
            ) {
                TextWithIcon("Apply", Icons.Rounded.Check, MaterialTheme.colorScheme.primary)
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The side rail needs both a wide box and landscape shape. Example: 800×600 dp gives
            // the rail; 800×900 dp and 650×400 dp both stack vertically.
            val useSideRail = maxWidth >= 700.dp && maxWidth > maxHeight
            if (useSideRail) {
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    StockPhotoPreview(
                        model = vm, comparing = comparing, onCompare = { comparing = it },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // Fixed 340 dp panel that scrolls vertically on its own, while the preview
                    // takes the remaining width.
                    Column(
                        Modifier
                            .width(340.dp)
                            .fillMaxHeight()
                            .clip(TheiaShapes.panel)
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        StockFilterPanel(
                            model = vm, paperTab = paperTab, onPaperTab = { paperTab = it },
                            filter = filter, onFilter = { filter = it }, films = displayedFilms,
                            papers = availablePapers, enabled = ready,
                        )
                    }
                }
            } else {
                // Stacked layout: the preview takes the space left after the panel, which sizes to
                // its content.
                Column(Modifier.fillMaxSize()) {
                    StockPhotoPreview(
                        model = vm, comparing = comparing, onCompare = { comparing = it },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    StockFilterPanel(
                        model = vm, paperTab = paperTab, onPaperTab = { paperTab = it },
                        filter = filter, onFilter = { filter = it }, films = displayedFilms,
                        papers = availablePapers, enabled = ready,
                    )
                }
            }
        }
    }
    // Drawn after the Column so it sits on top; the lambda clears showCredits to close it.
    if (showCredits) StockImageCredits { showCredits = false }
}

@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.back), tint = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun InfoIcon() {
    Icon(Icons.Outlined.Info, contentDescription = stringResource(R.string.credits_images_title), tint = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun TextWithIcon(text: String, icon: ImageVector, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(4.dp))
        Text(text, color = color)
    }
}

@Composable
private fun StockPhotoPreview(model: EditorViewModel, comparing: Boolean, onCompare: (Boolean) -> Unit, modifier: Modifier) {
    val source = model.sourceBitmap
    val processed = model.rendered
    // Both bitmaps must exist and the model must report a photo before comparison or the hold
    // gesture is offered.
    val comparisonReady = source != null && processed != null && model.hasPhoto
    val layered = comparing && comparisonReady
    // Reset when the photo or the source bitmap changes, so a stale pressed state cannot carry
    // over to a new image.
    var temporarilyOriginal by remember(model.currentUri, source) { mutableStateOf(false) }
    // Hold-to-reveal is turned off while the split view is on, since the split already shows the
    // source.
    val canRevealOriginal = comparisonReady && !layered
    val showingOriginal = canRevealOriginal && temporarilyOriginal
    // Falls back to source when nothing is rendered yet; displayed is null only when both bitmaps
    // are null, which leads to the placeholder text.
    val displayed = when {
        showingOriginal -> source
        processed != null -> processed
        else -> source
    }
    val photoDescription = stringResource(R.string.stock_photo_preview)
    val originalState = stringResource(R.string.stock_original)
    val processedState = stringResource(R.string.stock_printed)
    val comparisonState = stringResource(R.string.stock_split_comparison)
    Box(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp).semantics {
            contentDescription = photoDescription
            // Priority matches the drawing below: split view first, then the held original,
            // otherwise the processed image.
            stateDescription = when {
                layered -> comparisonState
                showingOriginal -> originalState
                else -> processedState
            }
        },
    ) {
        if (displayed != null) {
            // canRevealOriginal is a key, so the gesture block restarts when it flips; when it is
            // false the block returns at once and presses are ignored.
            Box(
                Modifier.fillMaxSize().pointerInput(model.currentUri, source, canRevealOriginal) {
                    // Holding the photo shows the original until release.
                    if (canRevealOriginal) {
                        // tryAwaitRelease returns on release or on cancel, so the flag is cleared
                        // after either outcome.
                        detectTapGestures(onPress = {
                            temporarilyOriginal = true
                            tryAwaitRelease()
                            temporarilyOriginal = false
                        })
                    }
                },
            ) {
                if (layered) {
                    // The non-null assertions hold because layered requires comparisonReady, which
                    // checked both bitmaps.
                    BeforeAfterPreview(source!!, processed!!, Modifier.fillMaxSize())
                } else {
                    Image(bitmap = displayed.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            // Reports the new checked value to the caller; stays disabled until both bitmaps are
            // ready, so it cannot turn on a split view that would not draw.
            IconToggleButton(
                checked = layered,
                onCheckedChange = onCompare,
                enabled = comparisonReady,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = .9f), TheiaShapes.control),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Compare,
                    contentDescription = if (layered) {
                        stringResource(R.string.stock_close_comparison)
                    } else {
                        stringResource(R.string.stock_compare)
                    },
                    modifier = Modifier.size(21.dp),
                    tint = if (layered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
            // The hint appears only when holding works, and its text switches while the press
            // lasts.
            if (canRevealOriginal) {
                Text(
                    if (showingOriginal) {
                        stringResource(R.string.stock_original_release)
                    } else {
                        stringResource(R.string.stock_hold_original)
                    },
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(10.dp)
                        .background(MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = .92f), TheiaShapes.badge)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Text(
                stringResource(R.string.stock_preview_empty),
                Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun StockFilterPanel(
    model: EditorViewModel,
    paperTab: Boolean,
    onPaperTab: (Boolean) -> Unit,
    filter: FilmFilter,
    onFilter: (FilmFilter) -> Unit,
    films: List<Stock>,
    papers: List<Stock>,
    enabled: Boolean,
) {
    val displayedStocks = if (paperTab) papers else films
    val selectedId = if (paperTab) model.params.paperId else model.params.filmId
    // Looks up the selection in the unfiltered model lists, so its name still shows when the
    // current filter or paper compatibility hides its cell.
    val selected = (if (paperTab) model.papers else model.films).firstOrNull { it.id == selectedId }
    // Two states are kept at all times so each tab remembers its own scroll position when the user
    // switches back.
    val filmListState = rememberLazyListState()
    val paperListState = rememberLazyListState()
    val listState = if (paperTab) paperListState else filmListState
    // The id list is a key, so the effect reruns when the list contents change, not only on
    // selection or tab. If the selected id is absent, indexOfFirst gives -1, which is coerced to 0
    // and targets the first item. It scrolls only when that item is off screen. Example: selection
    // at index 12 with items 0–4 visible animates to 12; at index 3 it does nothing.
    LaunchedEffect(paperTab, filter, selectedId, displayedStocks.map { it.id }) {
        val selectedIndex = displayedStocks.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        val selectedKey = displayedStocks.getOrNull(selectedIndex)?.id
        // Visible item keys are stock ids because the LazyRow below keys items by id.
        if (selectedKey != null && listState.layoutInfo.visibleItemsInfo.none { it.key == selectedKey }) {
            listState.animateScrollToItem(selectedIndex.coerceAtLeast(0))
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.sheet)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(bottom = 8.dp),
    ) {
        HorizontalDivider(thickness = .5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .4f))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Boolean in each pair is the paperTab value that the tab selects.
            listOf(false to "胶片库", true to "相纸").forEach { (tab, label) ->
                val tabSelected = paperTab == tab
                Column(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clip(TheiaShapes.control)
                        .selectable(
                            selected = tabSelected,
                            role = Role.Tab,
                            onClick = { onPaperTab(tab) },
                        )
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        label,
                        color = if (tabSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = if (tabSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Counts are of the lists actually shown, after filtering or compatibility checks.
            Text(
                if (paperTab) "${papers.size} 款兼容材料" else "${films.size} 款胶片",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Filter chips exist only on the films tab; the paper list is narrowed by compatibility
        // with the current film instead.
        if (!paperTab) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .selectableGroup()
                    .semantics { contentDescription = "胶片分类" },
                verticalAlignment = Alignment.Top,
            ) {
                // Chips appear in enum declaration order, and each tap replaces the single active
                // filter.
                FilmFilter.entries.forEach { option ->
                    val active = filter == option
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(TheiaShapes.control)
                            .selectable(
                                selected = active,
                                role = Role.Tab,
                                onClick = { onFilter(option) },
                            )
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            option.label,
                            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }

        // The same loading text appears whenever the shown list is empty, including a filter with
        // no matches or a film with no compatible paper.
        if (displayedStocks.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { Text("正在载入材料…", style = MaterialTheme.typography.bodySmall) }
        } else {
            LazyRow(
                Modifier
                    .fillMaxWidth()
                    .selectableGroup()
                    .semantics { contentDescription = if (paperTab) "相纸列表" else "胶片列表" },
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by id so scroll position and item state follow the stock when
                // the list is reordered; ids must be unique within the list, as lazy list keys
                // require.
                items(displayedStocks.size, key = { index -> displayedStocks[index].id }) { index ->
                    val item = displayedStocks[index]
                    // The tab flag tells applyStock which kind of stock the item is.
                    StockFilterItem(item, item.id == selectedId, enabled) { applyStock(item, paperTab, model) }
                }
            }
        }
        Text(
            selected?.name ?: "选择材料",
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun StockFilterItem(stock: Stock, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Widens cells with large text but caps the growth. Example: fontScale 1.5 is clamped to 1.25,
    // giving 95 dp; fontScale 0.85 is raised to 1, giving 76 dp.
    val itemWidth = 76.dp * LocalDensity.current.fontScale.coerceIn(1f, 1.25f)
    Column(
        Modifier
            .width(itemWidth)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { contentDescription = stock.name },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val shape = TheiaShapes.thumbnail
        val containerColor = if (selected) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent
        Box(
            Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(shape)
                .background(containerColor)
                .then(if (selected) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, shape) else Modifier),
        ) {
            StockArtwork(stock.id, Modifier.fillMaxSize())
            if (selected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(3.dp)
                        .size(13.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // minLines and maxLines are both 2, so every label takes the same height and the
        // thumbnails in the row stay aligned.
        Text(
            stripLabel(stock),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shortens names for the narrow cells. Each removePrefix acts once and only at the start, so the
 * longer prefix is tried before the bare brand word that begins it; replace acts anywhere in the
 * name. A name ending in the first push suffix ends in "+1" instead.
 */
private fun stripLabel(stock: Stock): String = stock.name
    .removePrefix("Kodak Professional ")
    .removePrefix("Kodak ")
    .removePrefix("Fujifilm ")
    .removePrefix("Ilford ")
    .replace("Professional ", "")
    .replace("Neopan 100 Acros II", "Acros II 100")
    .replace("(Push 1)", "+1")
    .replace("(Push 2)", "+2")

/**
 * Decided by id only: a shared id prefix plus two exact ids; a stock's type and monochrome flags
 * play no part.
 */
private val Stock.isCinema: Boolean
    get() = id.startsWith("kodak_vision3_") || id == "kodak_verita_200d" || id == "cinestill_800t"

/**
 * Sort order for films only; papers are shown in the order the model provides them.
 */
private val filmDisplayOrder = listOf(
    "kodak_portra_400", "kodak_gold_200", "fujifilm_pro_400h", "kodak_ektar_100",
    "kodak_portra_160", "kodak_portra_800", "kodak_ultramax_400", "fujifilm_c200",
    "fujifilm_xtra_400", "kodak_portra_800_push1", "kodak_portra_800_push2", "kodak_ektachrome_100",
    "fujifilm_provia_100f", "fujifilm_velvia_100", "kodak_kodachrome_64", "ilford_hp5_plus_400",
    "kodak_tri_x_400", "kodak_tmax_100", "fujifilm_neopan_acros_100_ii", "kodak_vision3_50d",
    "kodak_vision3_200t", "kodak_vision3_250d", "kodak_vision3_500t", "cinestill_800t",
    "kodak_verita_200d",
)
