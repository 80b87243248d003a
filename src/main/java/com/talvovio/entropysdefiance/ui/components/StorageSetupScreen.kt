/*
 * Shows a full-screen black setup prompt that asks the user to pick a storage folder, with a
 * heading, an explanation and one button. The button does no picking itself: it calls
 * onChooseFolder, so the caller handles choosing the folder and whatever follows. containerColor
 * only tints that button. Gaps between the blocks come from the private Spacer overload at the
 * end, which takes a plain Int of dp.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; every visible value is fixed except the button tint passed in as
 * containerColor.
 */
@Composable
fun StorageSetupScreen(
    containerColor: Color,
    onChooseFolder: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black
    ) {
        // The Column fills the whole Box, so the Column's Center arrangement, not the Box's
        // TopStart alignment, decides where the content sits.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The 36 dp side padding narrows the text area, so long body lines wrap before
            // reaching the screen edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Choose where tasks live",
                    color = Color.White,
                    fontWeight = FontWeight.W100,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 34.sp,
                        letterSpacing = (-0.5).sp,
                        lineHeight = 42.sp
                    )
                )

                // An Int argument matches only the private Spacer(Int) below, not the foundation
                // Spacer, so this gives a 28 dp gap.
                Spacer(28)

                // At 72% alpha the body text reads dimmer than the heading above it.
                Text(
                    text = "Your tasks are stored in a single plain-text JSON file that you own. " +
                        "Pick a folder — put it in a Syncthing directory to keep every device in " +
                        "step. A tasks.json file is created there for you.",
                    color = Color.White.copy(alpha = 0.72f),
                    fontWeight = FontWeight.W400,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 17.sp,
                        lineHeight = 28.sp
                    )
                )

                Spacer(64)

                // A 56 dp height with a 28 dp corner radius makes both ends fully round; widthIn
                // keeps the button at least 200 dp wide and lets it grow for a longer label.
                Button(
                    onClick = onChooseFolder,
                    modifier = Modifier
                        .height(56.dp)
                        .widthIn(min = 200.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = containerColor,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = "Choose Folder",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W400,
                        letterSpacing = 0.2.sp
                    )
                }
            }
        }
    }
}

// Vertical gap of the given height in dp.
@Composable
private fun Spacer(height: Int) {
    // Passing a Modifier selects the foundation Spacer overload, so this call does not recurse
    // into itself.
    Spacer(Modifier.height(height.dp))
}
