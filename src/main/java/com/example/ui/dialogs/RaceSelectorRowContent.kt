/*
 * Draws one race as a Compose row: a weighted text column with the name and a distance-and-date
 * line, followed by a trailing group holding a selection check and edit and delete buttons. The
 * isSelected flag picks the text colours and decides whether the check mark shows. The buttons
 * never change data themselves. Each one writes the tapped race into the shared raceToEdit or
 * raceToDelete state for other code to act on.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.RaceEntity

import java.util.Locale

// One race row in the selector: name and distance/date on the left, selection mark and edit/delete actions on the right.
internal class RaceSelectorRowContent(
    private val race: RaceEntity,
    private val isSelected: Boolean,
    private val onUpdateRace: ((Long, String, String, String, Double) -> Unit)?,
    private val raceToEdit: MutableState<RaceEntity?>,
    private val raceToDelete: MutableState<RaceEntity?>
) {
    
    /**
     * Called as a composable function; each call redraws the row from the constructor values, so a
     * changed selection or race needs a new instance or recomposition with new values.
     */
    @Composable
    operator fun invoke() {
        // SpaceBetween together with the weighted column keeps the action buttons pinned to the
        // right edge.
        Row(
            modifier = Modifier
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all leftover width, so a long name shrinks the text
            // area instead of pushing the buttons out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // When the row is selected, both text lines switch to primary-family colours;
                // otherwise they use the muted surface and outline colours.
                Text(
                    text = race.name,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Locale.US fixes the decimal separator as a dot, so a distance of 10.456 always
                // shows as "10.46 km • " followed by the date string as stored.
                Text(
                    text = String.format(Locale.US, "%.2f", race.totalDistanceKm) + " km • " + race.date,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                    fontSize = 12.sp
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The check mark appears only on the selected race, and its end padding keeps it
                // apart from the buttons.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Editing is only offered when the caller can handle updates.
                if (onUpdateRace != null) {
                    // remember(race) reuses the same click lambda across recompositions and builds
                    // a new one only when the race changes, so the lambda always captures the
                    // current race.
                    IconButton(
                        onClick = remember(race) { 
                            { raceToEdit.value = race } 
                        },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit race",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
                // Delete is offered whether or not onUpdateRace is set; tapping it only records
                // the race in raceToDelete and removes nothing here.
                IconButton(
                    onClick = remember(race) { 
                        { raceToDelete.value = race } 
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete race",
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}
