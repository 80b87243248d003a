/*
 * Provides small Compose input pieces: an underlined single-line text field and two clickable word
 * labels that show selection through colour and weight. None of them holds state. The caller owns
 * the text and the selected flag and gets changes back through `onValueChange` or `onClick`, so
 * each recomposition shows whatever the caller passes in.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A borderless text field over a thin accent line. The placeholder shows in [hintColor] while
 * [value] is empty.
 */
@Composable
fun UnderlinedInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accent: Color,
    textColor: Color,
    hintColor: Color,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    modifier: Modifier = Modifier
) {
    // The outer Column always fills the width, while the caller's `modifier` goes only to the text
    // field. Modifiers such as a focus requester or test tag therefore reach the editable field
    // and not the underline below it.
    Column(Modifier.fillMaxWidth()) {
        // `singleLine = true` keeps the field to one line, so the underline always sits directly
        // under a single row of text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            textStyle = textStyle.copy(color = textColor),
            singleLine = true,
            cursorBrush = SolidColor(accent),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            decorationBox = { field ->
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // The placeholder is drawn only while `value` is empty. Once the first
                    // character is typed it disappears on the next recomposition.
                    if (value.isEmpty()) {
                        // The `color` argument overrides the colour inside `textStyle`, so the
                        // hint uses `hintColor`. It shares the field's font and size, so the hint
                        // lines up with the text that replaces it.
                        Text(placeholder, Modifier.fillMaxWidth(), color = hintColor, style = textStyle)
                    }
                    // This call draws the editable text and cursor. It comes after the placeholder
                    // in the same Box, so the field sits on top of the hint at the same position.
                    // If it is left out, nothing typed would be shown.
                    field()
                }
            }
        )
        // The underline is a 1dp strip in the accent colour at 60% opacity, drawn below the
        // field's 8dp vertical padding.
        Box(Modifier.fillMaxWidth().height(1.dp).background(accent.copy(alpha = 0.6f)))
    }
}

/** A mode choice shown as a word: the selected one in [accent], the other in [dimmed]. */
@Composable
fun ModeLabel(text: String, selected: Boolean, accent: Color, dimmed: Color, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the 8dp padding is part of the touch target and not
    // just blank space around it.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
        color = if (selected) accent else dimmed,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Light,
        style = MaterialTheme.typography.titleMedium
    )
}

/** One choice of a list shown as a line of text, in the primary colour while selected. */
@Composable
fun SelectableTextRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // An unselected row uses `onBackground` at half opacity and light weight. A selected row
    // switches to `primary` and medium weight, so selection shows both as colour and as weight.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        color = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Light,
        style = MaterialTheme.typography.titleMedium
    )
}
