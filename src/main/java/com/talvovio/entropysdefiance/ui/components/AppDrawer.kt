/*
 * Renders a full-screen, searchable list of apps that can be opened, long-pressed for per-app
 * actions, or dismissed by gesture. Typing in the search field filters the AppInfo entries by
 * name, and a search that narrows the list to exactly one app launches it through onAppClick.
 * Scroll position drives the keyboard: near the top the search field takes focus, and after
 * scrolling far enough focus is cleared. Pulling down past the top of the list builds up
 * overscroll until it reaches a threshold and then calls onClose. A long press marks that row's
 * listKey as the one showing actions, and the uninstall and reset buttons set a target that opens
 * a confirmation dialog.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.AppInfo

/**
 * All state here is remembered across recompositions, and every outside effect goes through the
 * callbacks, which default to no-ops except onAppClick. Rows sit toward the end edge unless
 * startAligned is true.
 */
@Composable
fun AppDrawer(
    apps: List<AppInfo>,
    onAppClick: (AppInfo) -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    onAppLongPress: (AppInfo) -> Unit = {},
    onUninstall: (AppInfo) -> Unit = {},
    onReset: (AppInfo) -> Unit = {},
    startAligned: Boolean = false
) {
    // Search state
    var searchQuery by remember { mutableStateOf("") }
    // Attached to the search field below, and it must be attached before requestFocus is called on
    // it.
    val focusRequester = remember { FocusRequester() }
    // List state and gesture handler
    val listState = rememberLazyListState()
    // Remembered so the same handler instance is kept across recompositions.
    val gestureHandler = remember { GestureHandler() }
    // Compute top overscroll threshold
    val density = LocalDensity.current
    // Distance of downward overscroll that closes the drawer; at density 2.0 this is 144 px.
    val topPx = with(density) { 72.dp.toPx() }
    // The scroll connection below is remembered only by topPx, so it calls onClose through this
    // holder to reach the newest callback rather than the one from its first composition.
    val currentOnClose by rememberUpdatedState(onClose)
    // Closes the drawer once the list has been pulled down past the threshold at its top
    val topOverscrollHandler = remember(topPx) {
        object : NestedScrollConnection {
            /**
             * Running total of downward scroll the list could not consume, in pixels; it resets
             * when it trips the threshold or when a scroll has no downward remainder.
             */
            private var pulled = 0f

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // A positive available.y in post-scroll is drag left over after the list has
                // scrolled as far up as it can, so the total only grows while the list sits at its
                // top. For example, with topPx at 144, three leftover deltas of 50 px reach 150
                // and close the drawer.
                if (available.y > 0f) {
                    pulled += available.y
                    if (pulled >= topPx) {
                        pulled = 0f
                        currentOnClose()
                    }
                } else {
                    // Any scroll without a downward remainder, such as scrolling back up, starts
                    // the count over, so small separate pulls do not add up.
                    pulled = 0f
                }
                // Nothing is consumed here, so the remaining scroll is still offered to parent
                // connections.
                return Offset.Zero
            }
        }
    }
    // App action states
    val appShowingMenu = remember { mutableStateOf<String?>(null) }
    // These targets, when non-null, open the uninstall or reset confirmation dialog drawn after
    // the Box; every button and outside dismissal sets them back to null.
    val uninstallTarget = remember { mutableStateOf<AppInfo?>(null) }
    val resetTarget = remember { mutableStateOf<AppInfo?>(null) }

    // Used to clear focus, which dismisses the keyboard once the list scrolls away from the top.
    val focusManager = LocalFocusManager.current
    // Scroll thresholds in pixels
    val revealPx = with(density) { 160.dp.roundToPx() }
    // Collapse threshold
    val collapsePx = with(density) { 420.dp.roundToPx() }
    // Search keyboard open/close state; open by default
    var searchFocused by remember { mutableStateOf(true) }

    // Keep keyboard visible when at top; collapse when scrolling down far enough
    LaunchedEffect(listState) {
        // The two thresholds leave a gap: when the first item is visible and its offset lies
        // between revealPx and collapsePx, neither branch runs and searchFocused keeps its last
        // value. For example, at density 2.0 revealPx is 320 and collapsePx is 840, so an offset
        // of 500 changes nothing.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                if (index == 0 && offset <= revealPx) {
                    searchFocused = true
                } else if (index > 0 || offset >= collapsePx) {
                    searchFocused = false
                }
            }
    }

    // Show or hide the keyboard to match the search state
    LaunchedEffect(searchFocused) {
        // Runs each time searchFocused flips; requestFocus works here because effects run after
        // composition has attached focusRequester to the search field.
        if (searchFocused) {
            focusRequester.requestFocus()
        } else {
            focusManager.clearFocus()
        }
    }

    // Filter apps by the search query
    val filteredApps =
        if (searchQuery.isEmpty()) apps
        else apps.filter { it.appName.contains(searchQuery, ignoreCase = true) }

    // Open the app directly when the search leaves a single match
    LaunchedEffect(filteredApps) {
        // The non-empty check is needed because an empty query returns the full list, which would
        // launch an app whenever that list holds a single entry. LaunchedEffect compares keys by
        // equality, so typing more letters that keep the same single match does not launch it
        // again.
        if (searchQuery.isNotEmpty() && filteredApps.size == 1) {
            onAppClick(filteredApps.first())
        }
    }

    // The caller's modifier is combined with the handler's swipe modifier, which receives onClose
    // directly.
    Box(
        modifier = modifier
            .then(gestureHandler.createSwipeOnlyModifier(onClose)),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Transparent
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(100.dp))

                // The cursor brush is transparent, so no caret is drawn even while the field has
                // focus.
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = MaterialTheme.typography.displayMedium.copy(color = MaterialTheme.colorScheme.onBackground),
                    cursorBrush = SolidColor(Color.Transparent),
                    decorationBox = { innerTextField ->
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder shares a box with the inner field and appears
                                // only while the query is empty, so it disappears with the first
                                // typed character.
                                if (searchQuery.isEmpty()) {
                                    Text(
                                        text = "Search apps...",
                                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                                        style = MaterialTheme.typography.displayMedium
                                    )
                                }
                                innerTextField()
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // The underline is part of the decoration box, so it is drawn under
                            // the field whether or not any text is present.
                            HorizontalDivider(
                                thickness = 2.dp,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                            )
                        }
                    }
                )

                Spacer(modifier = Modifier.height(70.dp))

                // App list
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(topOverscrollHandler),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // LazyColumn keys must be unique within the list, or it throws. Actions are
                    // tracked by the same listKey, so only the pressed entry shows them.
                    items(filteredApps, key = { it.listKey }) { app ->
                        AppItem(
                            app = app,
                            onClick = OpenAppAction(onAppClick, app, appShowingMenu),
                            onLongPress = {
                                ToggleAppMenuAction(app, appShowingMenu)()
                                onAppLongPress(app)
                            },
                            showActions = appShowingMenu.value == app.listKey,
                            onUninstallClick = RequestUninstallAction(app, uninstallTarget, appShowingMenu),
                            onResetClick = RequestResetCounterAction(app, resetTarget, appShowingMenu),
                            startAligned = startAligned
                        )
                    }
                }
            }
        }
    }

    // Uninstall Dialog
    uninstallTarget.value?.let { app ->
        AlertDialog(
            onDismissRequest = { uninstallTarget.value = null },
            confirmButton = { TextButton(onClick = { onUninstall(app); uninstallTarget.value = null }) { Text("Uninstall") } },
            dismissButton = { TextButton(onClick = { uninstallTarget.value = null }) { Text("Cancel") } },
            title = { Text("Uninstall ${app.appName}?") },
            text = { Text("This will open the system uninstall dialog for ${app.appName}.") }
        )
    }

    // Reset Dialog
    resetTarget.value?.let { app ->
        AlertDialog(
            onDismissRequest = { resetTarget.value = null },
            confirmButton = { TextButton(onClick = { onReset(app); resetTarget.value = null }) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { resetTarget.value = null }) { Text("Cancel") } },
            title = { Text("Reset counter for ${app.appName}?") },
            text = { }
        )
    }
}

/**
 * Individual app item with click, long-press, and action buttons
 */
@Composable
private fun AppItem(
    app: AppInfo,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    showActions: Boolean = false,
    onUninstallClick: () -> Unit = {},
    onResetClick: () -> Unit = {},
    onHideClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    startAligned: Boolean = false
) {
    // Row layout mirrors startAligned: the name and the action buttons sit on the start side when
    // it is true and on the end side otherwise.
    // The gesture detector below starts once, so it reads the latest callbacks through these.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // Main app name row
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = if (startAligned) Alignment.CenterStart else Alignment.CenterEnd
        ) {
            // Limited to one line with an ellipsis, so long names are cut off instead of wrapping
            // onto extra lines.
            Text(
                text = app.appName,
                style = MaterialTheme.typography.displayMedium,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = if (startAligned) TextAlign.Start else TextAlign.End,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .pointerInput(Unit) {
                        // Because the key is Unit, this detector is set up once per row and kept
                        // across recompositions. A held press fires only onLongPress and a short
                        // one only onTap; onPress does nothing.
                        detectTapGestures(
                            onLongPress = { currentOnLongPress() },
                            onPress = { },
                            onTap = { currentOnClick() }
                        )
                    },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // Action buttons (shown on long press)
        if (showActions) {
            // Shown only for the row whose listKey matches the drawer's selection, so at most one
            // row's actions are visible at a time.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp),
                horizontalArrangement = if (startAligned) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Uninstall button
                IconButton(
                    onClick = onUninstallClick,
                    modifier = Modifier.size(40.dp)
                ) {
                    // The contentDescription gives this icon-only button a label for accessibility
                    // services.
                    Icon(Icons.Default.Delete, contentDescription = "Uninstall")
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Reset button
                IconButton(
                    onClick = onResetClick,
                    modifier = Modifier.size(40.dp)
                ) {
                    // Refresh icon labelled for accessibility as resetting the counter; clicking
                    // it hands the app to onResetClick.
                    Icon(Icons.Default.Refresh, contentDescription = "Reset counter")
                }

                // Keeps the same 8 dp gap before the last button as between the first two.
                Spacer(modifier = Modifier.width(8.dp))

                // Hide button
                IconButton(
                    onClick = onHideClick,
                    modifier = Modifier.size(40.dp)
                ) {
                }
            }
        }
    }
}
