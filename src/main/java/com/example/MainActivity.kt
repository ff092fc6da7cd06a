/*
 * Wires the app together at launch: onCreate builds a RaceViewModel through a custom factory that
 * opens the database and preferences. On a fresh start only, a coroutine then seeds data and picks
 * the starting race, in that order. The tile server is read from the same preferences to build a
 * file-backed tile provider, and both go to MainScreen. MainScreen observes the view model's race,
 * race list and interaction mode flows, draws a title bar with a race picker and a draw-mode
 * toggle above the map, and routes dialog actions back into the view model.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.data.local.AppDatabase
import com.example.data.local.InitialDataSeeder
import com.example.data.repository.RaceRepository
import com.example.ui.dialogs.RaceSelectorDialog
import com.example.ui.map.MapInteractionMode
import com.example.ui.map.MapTileProvider
import com.example.ui.map.RaceMap
import com.example.ui.viewmodel.RaceViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * The start: builds the database, repository and view model, seeds the first run, selects the
 * race of last time (or the default one) and shows the map under a bar with the race's name.
 */
class MainActivity : ComponentActivity() {
    /**
     * Readable from outside but assigned only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: RaceViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs only when this activity's ViewModelStore holds no RaceViewModel yet, so
        // the database and preferences are opened once and reused across configuration changes.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Uses applicationContext so the database keeps no reference to this activity.
                val database = AppDatabase.build(applicationContext)
                val prefs = getSharedPreferences(RaceViewModel.PREFS_NAME, MODE_PRIVATE)
                return RaceViewModel(application, database, RaceRepository(database), prefs) as T
            }
        })[RaceViewModel::class.java]
        // A recreated activity, for example after rotation, gets a non-null bundle and skips this,
        // so seeding and the start-race choice happen once per fresh launch.
        if (savedInstanceState == null) {
            // Seeding completes before selectStartRace runs, so the start race can be chosen from
            // seeded rows on first launch; the coroutine is cancelled with the activity's
            // lifecycle.
            lifecycleScope.launch {
                InitialDataSeeder.seedInitialData(viewModel.database)
                viewModel.selectStartRace()
            }
        }
        // Read once here, so a changed tile server setting only takes effect the next time
        // onCreate runs.
        val tileServer = viewModel.prefs.getString(RaceViewModel.KEY_TILE_SERVER, null) ?: MapTileProvider.DEFAULT_TILE_SERVER
        val tileProvider = MapTileProvider(File(cacheDir, "tiles"), tileServer)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorResource(R.color.purple_500),
                    secondary = colorResource(R.color.teal_200)
                )
            ) {
                MainScreen(viewModel, tileProvider)
            }
        }
    }
}

@Composable
private fun MainScreen(viewModel: RaceViewModel, tileProvider: MapTileProvider) {
    val race by viewModel.currentRace.collectAsState()
    val races by viewModel.races.collectAsState()
    val mode by viewModel._interactionMode.collectAsState()
    // Dialog visibility lives only in composition via remember, so it resets to closed when the
    // activity is recreated.
    var showSelector by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(colorResource(R.color.purple_500)).padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Falls back to the app name while no race is selected. weight(1f) gives the title the
            // free width so the two buttons stay at the right end, and a long name is cut with an
            // ellipsis on one line.
            Text(
                race?.name ?: stringResource(R.string.app_name),
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(onClick = { showSelector = true }) {
                Icon(Icons.Default.Menu, contentDescription = "Circuitos", tint = Color.White)
            }
            val drawing = mode == MapInteractionMode.DRAW_ROUTE
            // Any mode other than DRAW_ROUTE switches to DRAW_ROUTE, and DRAW_ROUTE switches back
            // to VIEW.
            IconButton(onClick = { viewModel.setInteractionMode(if (drawing) MapInteractionMode.VIEW else MapInteractionMode.DRAW_ROUTE) }) {
                Icon(
                    if (drawing) Icons.Default.Check else Icons.Default.Edit,
                    contentDescription = if (drawing) "Terminar trazado" else "Trazar recorrido",
                    tint = if (drawing) colorResource(R.color.teal_200) else Color.White
                )
            }
        }
        // Weight 1 gives the map all the height left under the bar.
        RaceMap(viewModel, tileProvider, Modifier.weight(1f))
    }

    if (showSelector) {
        // Choosing a race closes the dialog, while update and delete leave it open.
        RaceSelectorDialog(
            races = races,
            selectedRaceId = race?.id,
            onSelectRace = {
                viewModel.selectRace(it)
                showSelector = false
            },
            onUpdateRace = viewModel::updateRace,
            onDeleteRace = { toDelete, alsoOnServer -> viewModel.deleteRace(toDelete, alsoOnServer) },
            onDismiss = { showSelector = false }
        )
    }
}
