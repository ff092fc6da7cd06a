/*
 * Shows the race list in one dialog, plus an edit dialog and a delete dialog driven by two
 * remembered states. Tapping a row reports that race's id through onSelectRace. Both states are
 * handed to RaceSelectorRowContent for each row, and whenever one of them holds a race the
 * matching dialog is composed. Save and Eliminar call back and then clear their state. Cancel and
 * dismiss only clear it, so nothing is reported.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.model.RaceEntity

/**
 * Lists the races (a row click selects one), with the edit form and the delete confirmation that
 * the rows' actions open.
 */
@Composable
fun RaceSelectorDialog(
    races: List<RaceEntity>,
    selectedRaceId: Long?,
    onSelectRace: (Long) -> Unit,
    onUpdateRace: (Long, String, String, String, Double) -> Unit,
    onDeleteRace: (RaceEntity, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Non-null means the edit dialog is open for that race. This composable owns the state, and
    // the row content and the dialog buttons write to it.
    val raceToEdit = remember { mutableStateOf<RaceEntity?>(null) }
    val raceToDelete = remember { mutableStateOf<RaceEntity?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Circuitos") },
        text = {
            LazyColumn {
                // Item keys and content types come from RaceSelectorItemKey and
                // RaceSelectorItemContentType, both built over the race list. The key lambda reads
                // each race's id.
                items(
                    races.size,
                    key = RaceSelectorItemKey({ (it as RaceEntity).id }, races),
                    contentType = RaceSelectorItemContentType(RaceSelectorNullContentType, races)
                ) { index ->
                    val race = races[index]
                    // Selection goes by id, and the row highlight compares that same id with
                    // selectedRaceId.
                    Box(Modifier.fillMaxWidth().clickable { onSelectRace(race.id) }) {
                        // The result of RaceSelectorRowContent is invoked at once by the trailing
                        // (). It receives both state holders so its actions can open the edit or
                        // delete dialog.
                        RaceSelectorRowContent(race, race.id == selectedRaceId, onUpdateRace, raceToEdit, raceToDelete)()
                    }
                }
            }
        }
    )

    // Composed only while raceToEdit holds a race. Setting it back to null removes the dialog.
    raceToEdit.value?.let { race ->
        var name by remember(race) { mutableStateOf(race.name) }
        // These fields are keyed on race. Opening the dialog for a different race reloads all four
        // from that race, while recompositions keep what was typed.
        var description by remember(race) { mutableStateOf(race.description) }
        var date by remember(race) { mutableStateOf(race.date) }
        // Distance is edited as text, so 42.195 starts as "42.195".
        var distance by remember(race) { mutableStateOf(race.totalDistanceKm.toString()) }
        AlertDialog(
            onDismissRequest = { raceToEdit.value = null },
            title = { Text("Editar circuito") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Nombre") })
                    OutlinedTextField(description, { description = it }, label = { Text("Descripción") })
                    OutlinedTextField(date, { date = it }, label = { Text("Fecha") })
                    // On save, a comma is accepted as the decimal mark, so "42,2" becomes 42.2.
                    // Text that does not parse, such as "abc" or "", keeps the old distance.
                    OutlinedTextField(distance, { distance = it }, label = { Text("Distancia (km)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onUpdateRace(race.id, name, description, date, distance.replace(',', '.').toDoubleOrNull() ?: race.totalDistanceKm)
                    raceToEdit.value = null
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { raceToEdit.value = null }) { Text("Cancelar") } }
        )
    }

    // The delete dialog deletes nothing itself. It only passes the race and the checkbox choice to
    // onDeleteRace.
    raceToDelete.value?.let { race ->
        var alsoOnServer by remember(race) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { raceToDelete.value = null },
            title = { Text("¿Eliminar '${race.name}'?") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Starts unchecked each time a different race is opened for deletion.
                    Checkbox(alsoOnServer, { alsoOnServer = it })
                    Text("Eliminar también del servidor")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteRace(race, alsoOnServer)
                    raceToDelete.value = null
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { raceToDelete.value = null }) { Text("Cancelar") } }
        )
    }
}
