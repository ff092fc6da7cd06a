/*
 * Holds the selected race's id as the key for everything the screens show, and keeps app settings,
 * the login session and per-race share data in SharedPreferences. Route, layers, items and crew
 * positions are StateFlows derived from _selectedRaceId with flatMapLatest or transformLatest, so
 * changing the id cancels the old race's streams and starts the new one's. Each local edit writes
 * through the repository or a DAO, then calls scheduleDebounceAutoSync, which marks unsaved
 * changes and may later save the race to the server. Sync, share-link and pull results are written
 * back in one database transaction by applySyncResult, and pulls end by calling selectRace. A GPS
 * listener posts this device's position, and a polling flow fetches the crew's positions, both
 * only while a race and a server URL are set.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.example.data.local.AppDatabase
import com.example.data.model.AppUpdateInfo
import com.example.data.model.AuthUser
import com.example.data.model.ItemStatus
import com.example.data.model.LatLng
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.LiveCrewMember
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity
import com.example.data.model.UserRole
import com.example.data.model.UserSession
import com.example.data.repository.RaceRepository
import com.example.service.gpx.GpxService
import com.example.service.gpx.KmlKmzService
import com.example.service.gpx.ParsedGpxResult
import com.example.service.gpx.ShareService
import com.example.service.image.ImageStorageHelper
import com.example.service.sync.AuthResult
import com.example.service.sync.RemoteSyncEngine
import com.example.service.sync.RoutePointSequenceComparator
import com.example.service.sync.ShareLinkResult
import com.example.service.sync.SyncResult
import com.example.service.updater.AppUpdateManager
import com.example.ui.map.MapInteractionMode
import com.example.ui.map.MapMath
import com.example.ui.map.MapViewportState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's hub: the selected race with its route, layers and items as flows, every edit of them,
 * and the settings, account, sync, sharing, live crew and update jobs. Public methods launch their
 * work in viewModelScope; the helper classes and extension functions beside this file are their
 * bodies.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RaceViewModel(
    application: Application,
    val database: AppDatabase,
    val repository: RaceRepository,
    val prefs: SharedPreferences
) : AndroidViewModel(application) {

    /**
     * Restored from the stored JSON when the view model is constructed; storeSession keeps the
     * flow and the stored copy in step.
     */
    val _userSession = MutableStateFlow(loadSession())
    /**
     * A missing preference becomes the empty string; authToken falls back to this key when nobody
     * is logged in.
     */
    val _apiKey = MutableStateFlow(prefs.getString(KEY_API_KEY, "") ?: "")
    /**
     * A blank URL turns off auto-sync scheduling, crew polling and live position posting.
     */
    val _customBaseUrl = MutableStateFlow(prefs.getString(KEY_SERVER_URL, "") ?: "")
    /**
     * The share token of the selected race, reloaded by selectRace from the share_token_<id>
     * preference; empty when the race was not opened through a share.
     */
    val _activeShareToken = MutableStateFlow("")
    /**
     * Defaults to true; selectRace reloads it per race from the share_can_edit_<id> preference,
     * which pullRemoteRace writes.
     */
    val _userCanEdit = MutableStateFlow(true)
    /**
     * Null means no race is selected; it is the key for currentRace, routePoints, layers,
     * layerItems and crewMembers.
     */
    val _selectedRaceId = MutableStateFlow<Long?>(null)
    /**
     * Cleared when another race is selected and when the selected item itself is deleted.
     */
    val _selectedItem = MutableStateFlow<LayerItemEntity?>(null)
    val _interactionMode = MutableStateFlow(MapInteractionMode.VIEW)
    val _syncStatusMessage = MutableStateFlow("")
    val _isSyncing = MutableStateFlow(false)
    /**
     * Set to true by every edit that goes through scheduleDebounceAutoSync, even when no save gets
     * scheduled.
     */
    val _hasUnsavedLocalChanges = MutableStateFlow(false)
    /**
     * Zero until a sync succeeds; syncCurrentRace sends it to the server and then replaces it with
     * the server's time.
     */
    val _lastSyncTimestamp = MutableStateFlow(0L)
    val _autoSyncEnabled = MutableStateFlow(prefs.getBoolean(KEY_AUTO_SYNC, true))
    val _remoteRaces = MutableStateFlow<List<RaceEntity>>(emptyList())
    val _isLiveLocationSharingEnabled = MutableStateFlow(prefs.getBoolean(KEY_LIVE_LOCATION, false))
    val _updateDownloadProgress = MutableStateFlow(0f)
    val _updateDownloadBytes = MutableStateFlow(0L to 0L)
    val _isDownloadingAppUpdate = MutableStateFlow(false)
    val _dashboardFilter = MutableStateFlow(DashboardStatusFilter.TODOS)
    /**
     * The map's starting viewport; selectRace moves only its centre to the race's first route
     * point and keeps its other fields.
     */
    val viewport = MutableStateFlow(MapViewportState(-34.6037, -58.3816, 14.0))

    /** This install's id for live crew positions, kept in the preferences. */
    val deviceId: String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * Eagerly starts collecting when the view model is built, so value is current even before any
     * screen observes it.
     */
    val races: StateFlow<List<RaceEntity>> =
        repository.allRaces.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * flatMapLatest hands every id, null included, to raceFlow and drops the previous race's flow
     * on each change.
     */
    val currentRace: StateFlow<RaceEntity?> =
        _selectedRaceId.flatMapLatest { raceFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val routePoints: StateFlow<List<RoutePointEntity>> =
        _selectedRaceId.flatMapLatest { routePointsFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * transformLatest runs the layer transform with this flow's collector and the new id,
     * cancelling the previous run on each change; the unchecked cast fixes the element type for
     * stateIn.
     */
    @Suppress("UNCHECKED_CAST")
    val layers: StateFlow<List<LayerEntity>> =
        (_selectedRaceId.transformLatest { LayersTransform(this@RaceViewModel)(this, it) } as Flow<List<LayerEntity>>)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Built the same way as layers, but for the race's items.
     */
    @Suppress("UNCHECKED_CAST")
    val layerItems: StateFlow<List<LayerItemEntity>> =
        (_selectedRaceId.transformLatest { LayerItemsTransform(this@RaceViewModel)(this, it) } as Flow<List<LayerItemEntity>>)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Items of the visible layers: what the map draws. */
    val visibleItems: StateFlow<List<LayerItemEntity>> = combine(layers, layerItems) { layerList, items ->
        val visibleIds = layerList.filter { it.isVisible }.map { it.id }.toSet()
        // Only items whose layer is in the list and visible remain; with layer 1 visible and layer
        // 2 hidden, items on layers 1, 2 and 3 reduce to those on layer 1.
        items.filter { it.layerId in visibleIds }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts from an empty LogisticsSummary() until the summary flow derived from layerItems
     * emits.
     */
    val logisticsSummary: StateFlow<LogisticsSummary> =
        LogisticsSummaryFlow(layerItems).stateIn(viewModelScope, SharingStarted.Eagerly, LogisticsSummary())

    /** The selected race's items that pass the dashboard's status filter. */
    val dashboardItems: StateFlow<List<LayerItemEntity>> = combine(layerItems, _dashboardFilter) { items, filter ->
        items.filter {
            // COLOCADAS and FALTANTES_RETIRO use the same test, so both show exactly the items
            // whose status is COLOCADA.
            when (filter) {
                DashboardStatusFilter.TODOS -> true
                DashboardStatusFilter.PENDIENTES -> it.status == ItemStatus.PENDIENTE
                DashboardStatusFilter.COLOCADAS, DashboardStatusFilter.FALTANTES_RETIRO -> it.status == ItemStatus.COLOCADA
                DashboardStatusFilter.RETIRADAS -> it.status == ItemStatus.RETIRADA
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Live crew positions of the selected race, polled while a server is set. */
    val crewMembers: StateFlow<List<LiveCrewMember>> =
        combine(_selectedRaceId, _customBaseUrl, _activeShareToken) { id, url, token -> Triple(id, url, token) }
            .flatMapLatest { (raceId, url, token) ->
                if (raceId == null || url.isBlank()) flowOf(emptyList()) else flow {
                    // The loop ends only when flatMapLatest cancels it, which happens when the
                    // race, the URL or the share token changes; the first fetch runs at once, then
                    // one follows every CREW_POLL_INTERVAL_MS.
                    while (true) {
                        // authToken() is read again on every poll, so a login or logout takes
                        // effect at the next poll without restarting the flow.
                        emit(RemoteSyncEngine.fetchCrewLocations(token, url, raceId, deviceId, authToken()))
                        delay(CREW_POLL_INTERVAL_MS)
                    }
                }
            }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Serializes the read, change and write of a route, so two quick edits cannot both start from
     * the same old point list and overwrite each other.
     */
    private val routeMutex = Mutex()
    /**
     * The pending debounced save; each new edit cancels it and replaces it.
     */
    private var autoSyncJob: Job? = null
    /**
     * True only while GPS updates are registered; the init block collects it.
     */
    private val liveLocationRunning = MutableStateFlow(false)
    /**
     * Registered with the main looper; only a new position leads to any action, and the other
     * callbacks do nothing.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = postLiveLocation(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Property initializers and this block run in text order, so locationListener and
     * liveLocationRunning already exist when the stored live-location setting is applied.
     */
    init {
        if (_isLiveLocationSharingEnabled.value) setLiveLocationSharing(true)
        // The collectors run in viewModelScope and stop when the view model is cleared.
        viewModelScope.launch { liveLocationRunning.collect(RaceViewModelLiveLocationCollector(this@RaceViewModel)) }
        // The connectivity flow registers its network callback when collection starts here and
        // unregisters it when the scope ends.
        viewModelScope.launch { connectivity().collect(RaceViewModelNetworkCollector(this@RaceViewModel)) }
    }

    // ---------------------------------------------------------------- races

    fun selectRace(id: Long) {
        // The id changes first, so every derived flow switches to the new race before the per-race
        // settings below are loaded.
        _selectedRaceId.value = id
        _selectedItem.value = null
        // Per-race keys append the id, for example share_token_42 for race 42; a race never opened
        // by share reads back as empty.
        _activeShareToken.value = prefs.getString(KEY_SHARE_TOKEN + id, "") ?: ""
        _userCanEdit.value = prefs.getBoolean(KEY_SHARE_CAN_EDIT + id, true)
        // Stored so selectStartRace can reopen this race on the next start.
        prefs.edit().putLong(KEY_SELECTED_RACE, id).apply()
        viewModelScope.launch {
            // A race with no route points leaves the viewport where it was.
            repository.getRoutePointsList(id).firstOrNull()?.let {
                viewport.value = viewport.value.copy(centerLat = it.latitude, centerLon = it.longitude)
            }
        }
    }

    /** Selects the race selected last time, else the default race, else the newest. */
    suspend fun selectStartRace() {
        // first() reads the current race list once instead of keeping the collection open.
        val all = repository.allRaces.first()
        // -1 is the value used when no race was ever selected.
        val lastId = prefs.getLong(KEY_SELECTED_RACE, -1L)
        (all.find { it.id == lastId } ?: all.find { it.isDefault } ?: all.firstOrNull())?.let { selectRace(it.id) }
    }

    fun createNewRace(name: String, description: String, date: String, distanceKm: Double, onResult: ((Boolean, String) -> Unit)? = null) {
        // The call runs inside a coroutine; onResult, when given, receives its outcome.
        viewModelScope.launch { RaceViewModelCreateNewRace(name, description, date, distanceKm, this@RaceViewModel, onResult)() }
    }

    fun updateRace(id: Long, name: String, description: String, date: String, distanceKm: Double) {
        viewModelScope.launch {
            // Returns without saving or scheduling a sync when the race no longer exists;
            // updatedAt is stamped with the current time.
            val race = repository.getRaceDirect(id) ?: return@launch
            repository.updateRace(
                race.copy(name = name, description = description, date = date, totalDistanceKm = distanceKm, updatedAt = System.currentTimeMillis())
            )
            scheduleDebounceAutoSync()
        }
    }

    fun deleteRace(race: RaceEntity, deleteFromServer: Boolean, onResult: ((Boolean, String) -> Unit)? = null) {
        // The helper deletes the race and picks another one; deleteFromServer decides whether the
        // server copy is removed too.
        viewModelScope.launch { deleteRaceAndReselect(race, deleteFromServer, onResult) }
    }

    // ---------------------------------------------------------------- route

    fun setInteractionMode(mode: MapInteractionMode) {
        _interactionMode.value = mode
    }

    fun setViewport(state: MapViewportState) {
        viewport.value = state
    }

    /**
     * Each route edit works on the full stored list of positions, which editRoute then rewrites as
     * a whole.
     */
    fun appendRoutePoint(latLng: LatLng) = editRoute { it.add(latLng) }

    /**
     * The index is clamped into 0..size, so on a 3-point route index 10 appends at 3 and index -2
     * inserts at 0.
     */
    fun insertRoutePoint(index: Int, latLng: LatLng) = editRoute { it.add(index.coerceIn(0, it.size), latLng) }

    /**
     * An index outside the list leaves the points unchanged, but the route is still rewritten and
     * an auto-sync is still scheduled.
     */
    fun moveRoutePoint(index: Int, latLng: LatLng) = editRoute { if (index in it.indices) it[index] = latLng }

    fun removeRoutePoint(index: Int) = editRoute { if (index in it.indices) it.removeAt(index) }

    /**
     * Storing an empty list sets the race distance to 0.
     */
    fun clearRoute() = editRoute { it.clear() }

    private fun editRoute(change: (MutableList<LatLng>) -> Unit) {
        // The race id is taken before launching, so the edit applies to the race that was selected
        // when the edit was called.
        val raceId = _selectedRaceId.value ?: return
        viewModelScope.launch {
            routeMutex.withLock {
                // Rebuilding from the stored rows inside the lock means each edit sees the
                // previous edit's result, and the splits are recomputed from scratch.
                val points = repository.getRoutePointsList(raceId).map { LatLng(it.latitude, it.longitude) }.toMutableList()
                change(points)
                storeRoute(raceId, points)
            }
            // Scheduled after the lock is released, so a pending save never holds up the next
            // route edit.
            scheduleDebounceAutoSync()
        }
    }

    /** Stores the race's whole route with its splits, and its total as the race distance. */
    private suspend fun storeRoute(raceId: Long, points: List<LatLng>) {
        // Sequence numbers and cumulative splits come from the new order, so an insert or a
        // removal renumbers every later point.
        val (entities, totalKm) = recalculateRouteSplits(raceId, points)
        // The whole list goes to the repository at once rather than one point at a time.
        repository.saveRoutePoints(raceId, entities)
        // The route total overwrites the race's distance, including any value typed in the race
        // form.
        repository.getRaceDirect(raceId)?.let {
            repository.updateRace(it.copy(totalDistanceKm = totalKm, updatedAt = System.currentTimeMillis()))
        }
    }

    /** Route points in order (sequence 0..n-1) with the cumulative great-circle distance as splitKm, and the total. */
    fun recalculateRouteSplits(raceId: Long, points: List<LatLng>): Pair<List<RoutePointEntity>, Double> {
        // Example: three points with legs of 1.2 km and 0.8 km give splitKm 0.0, 1.2, 2.0 and a
        // total of 2.0; one point gives 0.0; no points give an empty list and 0.0.
        var totalKm = 0.0
        val entities = points.mapIndexed { i, point ->
            if (i > 0) totalKm += MapMath.calculateTotalDistanceKm(listOf(points[i - 1], point))
            RoutePointEntity(raceId = raceId, sequence = i, latitude = point.latitude, longitude = point.longitude, splitKm = totalKm)
        }
        return entities to totalKm
    }

    // ---------------------------------------------------------------- layers and items

    fun createCustomLayer(name: String, iconKey: String, colorHex: Long) {
        val raceId = _selectedRaceId.value ?: return
        // Does nothing when no race is selected; otherwise the layer is created under the race
        // selected at call time.
        viewModelScope.launch { RaceViewModelCreateCustomLayer(name, this@RaceViewModel, raceId, iconKey, colorHex)() }
    }

    fun toggleLayerVisibility(layer: LayerEntity) {
        viewModelScope.launch {
            // Flips the flag of the snapshot passed in, so it acts on the visibility the caller
            // last saw.
            repository.updateLayer(layer.copy(isVisible = !layer.isVisible))
            scheduleDebounceAutoSync()
        }
    }

    fun deleteLayer(layer: LayerEntity) {
        viewModelScope.launch {
            // The layer's items are deleted before the layer itself, so no items are left pointing
            // at a removed layer id.
            database.layerItemDao().deleteItemsByLayer(layer.raceId, layer.id)
            repository.deleteLayer(layer)
            scheduleDebounceAutoSync()
        }
    }

    fun createItem(
        layerId: Long,
        title: String,
        latitude: Double,
        longitude: Double,
        quantity: Int = 1,
        unit: String = "",
        description: String = "",
        notes: String = "",
        photoUri: String? = null,
        photoData: String? = null
    ) {
        // Without a selected race the call returns quietly and nothing is created.
        val raceId = _selectedRaceId.value ?: return
        viewModelScope.launch {
            RaceViewModelCreateItem(
                title, quantity, unit, raceId, layerId, description, latitude, longitude, notes, photoUri, photoData, this@RaceViewModel
            )()
        }
    }

    fun updateItem(item: LayerItemEntity) {
        // The update runs through the shared update coroutine, which is also used when a photo is
        // attached.
        viewModelScope.launch { UpdateItemCoroutine(item, this@RaceViewModel).run() }
    }

    fun toggleItemStatus(item: LayerItemEntity) {
        viewModelScope.launch { ToggleItemStatusCoroutine(item, this@RaceViewModel).run() }
    }

    fun moveItem(item: LayerItemEntity, latLng: LatLng) {
        viewModelScope.launch {
            // Only the coordinates change, addressed by the item's id; the rest of the item is
            // untouched.
            repository.updateItemLocation(item.id, latLng.latitude, latLng.longitude)
            scheduleDebounceAutoSync()
        }
    }

    fun deleteItem(item: LayerItemEntity) {
        viewModelScope.launch {
            repository.deleteItem(item)
            // The selection is cleared only when the deleted item is the one selected.
            if (_selectedItem.value?.id == item.id) _selectedItem.value = null
            scheduleDebounceAutoSync()
        }
    }

    /**
     * The bulk edits send one repository call for all ids and schedule a single auto-sync
     * afterwards.
     */
    fun bulkUpdateItemsStatus(itemIds: List<Long>, status: ItemStatus) = bulkEdit { repository.bulkUpdateItemsStatus(itemIds, status) }

    fun bulkMoveItemsToLayer(itemIds: List<Long>, layerId: Long) = bulkEdit { repository.bulkUpdateItemsLayer(itemIds, layerId) }

    fun bulkDeleteItems(itemIds: List<Long>) = bulkEdit { repository.bulkDeleteItems(itemIds) }

    /**
     * Runs a suspend edit, then schedules the debounced save once it finishes.
     */
    private fun bulkEdit(edit: suspend () -> Unit) {
        viewModelScope.launch {
            edit()
            scheduleDebounceAutoSync()
        }
    }

    fun selectItem(item: LayerItemEntity?) {
        _selectedItem.value = item
    }

    fun setDashboardFilter(filter: DashboardStatusFilter) {
        _dashboardFilter.value = filter
    }

    /** Stores a picked or captured photo (optimized) as the item's photoUri, and its Base64 as photoData for sync. */
    fun attachItemPhoto(item: LayerItemEntity, sourceUri: Uri) {
        // The application context is used because the work runs in a coroutine that can outlive
        // the calling screen.
        val context = getApplication<Application>()
        viewModelScope.launch {
            // Copying, shrinking and encoding the image are file operations, so they run on the IO
            // dispatcher.
            val (savedUri, data) = withContext(Dispatchers.IO) {
                val saved = ImageStorageHelper.saveAndOptimizeImage(context, sourceUri)
                saved to ImageStorageHelper.imageUriToBase64(context, saved)
            }
            // When the image could not be saved, the item is left as it was.
            if (savedUri != null) UpdateItemCoroutine(item.copy(photoUri = savedUri, photoData = data), this@RaceViewModel).run()
        }
    }

    // ---------------------------------------------------------------- import, export, share

    fun executeImportWithOptions(
        uri: Uri?,
        rawContent: String?,
        mode: ImportTargetMode,
        isNewRace: Boolean,
        newRaceName: String = "",
        targetLayerName: String = "",
        itemPrefix: String = "",
        quantity: Int = 1,
        appendItems: Boolean = true,
        onResult: (Boolean, String) -> Unit
    ) {
        // The importer is built at once with the race selected at call time and then run in
        // viewModelScope.
        val importer = RaceViewModelExecuteImportWithOptions(
            uri, mode, getApplication(), targetLayerName, itemPrefix, rawContent, newRaceName, onResult,
            isNewRace, _selectedRaceId.value, this, appendItems, quantity
        )
        viewModelScope.launch { importer.invoke() }
    }

    fun importGpxContent(gpxContent: String) {
        viewModelScope.launch { importGpxContentAndApply(gpxContent) }
    }

    /** A new race from a parsed file: its route, and its waypoints in layers named after their layerName. */
    suspend fun applyParsedGeoResult(result: ParsedGpxResult, description: String) {
        // The race starts at 0 km; storeRoute then writes the route and replaces the distance with
        // the route's total.
        val raceId = repository.insertRace(RaceEntity(name = result.name, description = description, date = today(), totalDistanceKm = 0.0))
        storeRoute(raceId, result.routePoints)
        // Layers are keyed by lowercased name, so waypoints in 'Water' and 'water' share one
        // layer, named with the spelling that came first.
        val layersByName = mutableMapOf<String, LayerEntity>()
        val items = result.waypoints.map { wp ->
            val layer = layersByName.getOrPut(wp.layerName.lowercase()) {
                // Each new layer gets the pin icon and the same colour; orderIndex is the count of
                // layers made so far, so they are numbered 0, 1, 2 in order of first use.
                val newLayer = LayerEntity(raceId = raceId, name = wp.layerName, iconKey = "pin", colorHex = 0xFF10B981, orderIndex = layersByName.size)
                // The id returned by the insert goes into the cached layer, so items built later
                // point at the stored row.
                newLayer.copy(id = repository.insertLayer(newLayer))
            }
            LayerItemEntity(
                raceId = raceId, layerId = layer.id, title = wp.title, description = wp.description,
                latitude = wp.latitude, longitude = wp.longitude, status = wp.status
            )
        }
        // All items are inserted in one call, after every layer they need already exists.
        database.layerItemDao().insertItems(items)
        // Selected last, so the screens switch to a race that is already complete.
        selectRace(raceId)
    }

    /**
     * Each share format is a function with the same four inputs, passed by reference to
     * shareCurrentRace.
     */
    fun shareGpx() = shareCurrentRace("GPX", GpxService::exportToGpx)

    fun shareKml() = shareCurrentRace("KML", KmlKmzService::exportToKml)

    fun shareMySqlScript() = shareCurrentRace("MySQL", ShareService::generateMySqlScript)

    /**
     * The link carries the whole race as a payload, and the configured server URL is passed to the
     * link builder.
     */
    fun shareDirectLink() = shareCurrentRace("Enlace") { race, points, layerList, items ->
        ShareService.generateDirectLink(ShareService.createSharePayload(race, points, layerList, items), _customBaseUrl.value)
    }

    /** Builds a text of the selected race's stored data and hands it to the share sheet. */
    private fun shareCurrentRace(
        kind: String,
        build: (RaceEntity, List<RoutePointEntity>, List<LayerEntity>, List<LayerItemEntity>) -> String
    ) {
        // Returns quietly with no race selected; the id is fixed before the coroutine starts.
        val raceId = _selectedRaceId.value ?: return
        viewModelScope.launch {
            val race = repository.getRaceDirect(raceId) ?: return@launch
            // Reads straight from the repository rather than from the StateFlows, so the text
            // reflects the stored state at the time of the call.
            val text = build(race, repository.getRoutePointsList(raceId), repository.getLayersList(raceId), repository.getLayerItemsList(raceId))
            // The share title is the format label followed by the race name, for example 'GPX:
            // Race name'.
            ShareService.shareText(getApplication(), "$kind: ${race.name}", text)
        }
    }

    fun importSharePayload(tokenOrUrl: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // Parsing happens right away, so an invalid link or code is reported before any coroutine
        // starts.
        val data = ShareService.parseSharePayload(tokenOrUrl)
        if (data == null) {
            onResult?.invoke(false, "El enlace o código compartido no es válido")
            return
        }
        viewModelScope.launch {
            runImportSharePayload(data)
            // The success message is sent after the import finishes.
            onResult?.invoke(true, "Circuito '${data.name}' importado")
        }
    }

    // ---------------------------------------------------------------- settings and account

    fun setServerUrl(url: String) {
        // The trimmed URL goes both into the flow, which restarts crew polling, and into the
        // preferences.
        _customBaseUrl.value = url.trim()
        prefs.edit().putString(KEY_SERVER_URL, url.trim()).apply()
    }

    fun setApiKey(key: String) {
        _apiKey.value = key.trim()
        prefs.edit().putString(KEY_API_KEY, key.trim()).apply()
    }

    fun setAutoSyncEnabled(enabled: Boolean) {
        _autoSyncEnabled.value = enabled
        prefs.edit().putBoolean(KEY_AUTO_SYNC, enabled).apply()
    }

    fun login(email: String, password: String, onResult: (Boolean, String) -> Unit) {
        val serverUrl = _customBaseUrl.value
        // The server URL is read before the coroutine starts, and that same value is the one
        // stored in the session.
        viewModelScope.launch { applyAuthResult(serverUrl, RemoteSyncEngine.login(serverUrl, email, password), onResult) }
    }

    fun register(name: String, email: String, password: String, role: UserRole, onResult: (Boolean, String) -> Unit) {
        val serverUrl = _customBaseUrl.value
        viewModelScope.launch { applyAuthResult(serverUrl, RemoteSyncEngine.register(serverUrl, name, email, password, role.name), onResult) }
    }

    fun logout() {
        // An empty session is stored with a null JSON, which removes the stored session.
        storeSession(UserSession())
        _remoteRaces.value = emptyList()
    }

    private fun applyAuthResult(serverUrl: String, result: AuthResult, onResult: (Boolean, String) -> Unit) {
        if (result.success) {
            // The session is stored before the remote race list is fetched, so that fetch sees the
            // logged-in session.
            storeSession(UserSession(true, result.accessToken, serverUrl, result.user))
            fetchRemoteRaces()
        }
        // The callback runs on both success and failure, with the server's message.
        onResult(result.success, result.message)
    }

    private fun storeSession(session: UserSession) {
        _userSession.value = session
        val user = session.user
        // JSON is written only for a logged-in session that has a user; anything else stores null,
        // which removes the key.
        val json = if (session.isLoggedIn && user != null) {
            JSONObject().put("token", session.accessToken).put("server", session.serverUrl).put("id", user.id)
                .put("name", user.name).put("email", user.email).put("role", user.role).toString()
        } else null
        prefs.edit().putString(KEY_SESSION, json).apply()
    }

    /**
     * Any stored JSON is read back as a logged-in session; without it the default UserSession is
     * used.
     */
    private fun loadSession(): UserSession = prefs.getString(KEY_SESSION, null)?.let {
        val json = JSONObject(it)
        UserSession(
            true, json.getString("token"), json.getString("server"),
            AuthUser(json.getLong("id"), json.getString("name"), json.getString("email"), json.getString("role"))
        )
    } ?: UserSession()

    /** The logged-in session's token, else the API key. */
    private fun authToken(): String = _userSession.value.let { if (it.isLoggedIn) it.accessToken else _apiKey.value }

    /**
     * The stored role string is matched to an enum name; no user or an unknown name gives
     * FIELD_CREW.
     */
    private fun userRole(): UserRole =
        UserRole.entries.find { it.name == _userSession.value.user?.role } ?: UserRole.FIELD_CREW

    /**
     * The user's name labels this device's crew position and its syncs; 'Cuadrilla' is used when
     * no user is logged in.
     */
    private fun crewName(): String = _userSession.value.user?.name ?: "Cuadrilla"

    // ---------------------------------------------------------------- save and sync

    /** Marks unsaved changes and, with auto-sync on and a server set, saves silently after a quiet time. */
    fun scheduleDebounceAutoSync() {
        // The flag is raised before the checks, so edits count as unsaved even when no save will
        // be scheduled.
        _hasUnsavedLocalChanges.value = true
        if (!_autoSyncEnabled.value || _customBaseUrl.value.isBlank()) return
        // Cancelling the previous job makes this a debounce: edits at 0 s, 1 s and 2 s lead to a
        // single save at about 4.5 s.
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            delay(AUTO_SYNC_DELAY_MS)
            // A silent save, started by the timer rather than by the user.
            saveCurrentRaceToServer(true)
        }
    }

    fun saveCurrentRaceToServer(silent: Boolean = false, onResult: ((Boolean, String) -> Unit)? = null) {
        // 0L is passed when no race is selected.
        viewModelScope.launch { runSaveCurrentRaceToServer(silent, _selectedRaceId.value ?: 0L, onResult) }
    }

    fun fetchRemoteRaces() {
        val session = _userSession.value
        // Does nothing unless someone is logged in.
        if (session.isLoggedIn) viewModelScope.launch { fetchRemoteRacesInto(session) }
    }

    /** Pushes the selected race's items and applies the server's answer; forcePull replaces local with the server's copy. */
    fun syncCurrentRace(forcePull: Boolean = false, onResult: ((Boolean, String) -> Unit)? = null) {
        val raceId = _selectedRaceId.value ?: return
        viewModelScope.launch {
            _isSyncing.value = true
            // Sends the local items together with the last sync time; forcePull asks for the
            // server's full copy.
            val result = RemoteSyncEngine.syncWithPhpBackend(
                _customBaseUrl.value, raceId, authToken(), _activeShareToken.value, userRole(), crewName(),
                _lastSyncTimestamp.value, forcePull, repository.getLayerItemsList(raceId)
            )
            if (result.success) {
                // Local data is updated before the timestamp moves on, so the next sync continues
                // from the state just applied.
                applySyncResult(raceId, result, forcePull)
                _lastSyncTimestamp.value = result.serverTime
                _syncStatusMessage.value = "🟢 ${result.message}"
            } else {
                // A race the server reports as deleted gets a warning instead of an error mark.
                _syncStatusMessage.value = if (result.isDeleted) "⚠️ ${result.message}" else "❌ ${result.message}"
            }
            // Reset on both paths, before the callback runs.
            _isSyncing.value = false
            onResult?.invoke(result.success, result.message)
        }
    }

    /**
     * Runs in one Room transaction, so the race, layers, route and items either all change or none
     * do.
     */
    private suspend fun applySyncResult(raceId: Long, result: SyncResult, replaceLocal: Boolean) = database.withTransaction {
        // Only name, description, date and distance come from the server, and only when both the
        // server race and a local race exist.
        result.serverRace?.let { server ->
            repository.getRaceDirect(raceId)?.let {
                repository.updateRace(
                    it.copy(name = server.name, description = server.description, date = server.date, totalDistanceKm = server.totalDistanceKm)
                )
            }
        }
        // Replacing deletes items before layers, then inserts everything sent by the server.
        if (replaceLocal) {
            database.layerItemDao().deleteItemsForRace(raceId)
            database.layerDao().deleteLayersForRace(raceId)
        }
        // raceId is rewritten to the local id, because the local race can have a different id from
        // the one the server used, such as 0 for a shared race.
        database.layerDao().insertLayers(result.serverLayers.map { it.copy(raceId = raceId) })
        // A normal sync with no route points from the server keeps the local route; a replace
        // always rewrites it, clearing it when the server sent none.
        if (replaceLocal || result.serverRoutePoints.isNotEmpty()) {
            val points = result.serverRoutePoints.sortedWith(RoutePointSequenceComparator())
            repository.saveRoutePoints(raceId, points.map { it.copy(raceId = raceId) })
        }
        database.layerItemDao().insertItems(result.serverItems.map { it.copy(raceId = raceId) })
    }

    /** Asks the server for a VIEW or EDIT share token of the selected race. */
    fun createShareLink(permission: String, onResult: (ShareLinkResult) -> Unit) {
        // Returns quietly when no race is selected.
        val raceId = _selectedRaceId.value ?: return
        viewModelScope.launch { onResult(RemoteSyncEngine.createShareLink(_customBaseUrl.value, authToken(), raceId, permission)) }
    }

    /** Pulls the race behind a share token (or a link holding share_token=) into a new local race. */
    fun openSharedRace(tokenOrUrl: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // A value like a?share_token=abc&v=2 gives abc; a bare abc stays abc, because
        // substringAfter returns the whole text when the marker is missing.
        val token = tokenOrUrl.substringAfter("share_token=").substringBefore("&").trim()
        viewModelScope.launch {
            val info = RemoteSyncEngine.getShareInfo(_customBaseUrl.value, token)
            // Only an EDIT permission opens the race as editable; the server copy is pulled under
            // id 0.
            if (info.success) pullRemoteRace(0L, token, info.permission == "EDIT", onResult) else onResult?.invoke(false, info.message)
        }
    }

    /** Pulls one of the user's server races (from the my-races list) into the local race of the same id. */
    fun openRemoteRace(race: RaceEntity, onResult: ((Boolean, String) -> Unit)? = null) {
        // The user's own races are opened as editable and without a share token.
        viewModelScope.launch { pullRemoteRace(race.id, "", true, onResult) }
    }

    private suspend fun pullRemoteRace(raceId: Long, shareToken: String, canEdit: Boolean, onResult: ((Boolean, String) -> Unit)?) {
        // Since time 0, forcePull and no local items make this a full download of the race.
        val result = RemoteSyncEngine.syncWithPhpBackend(
            _customBaseUrl.value, raceId, authToken(), shareToken, userRole(), crewName(), 0L, true, emptyList()
        )
        if (!result.success) {
            onResult?.invoke(false, result.message)
            return
        }
        // An existing local race with that id is reused; otherwise the id returned by insertRace
        // becomes the local id.
        val localId = repository.getRaceDirect(raceId)?.id
            ?: repository.insertRace(RaceEntity(id = raceId, name = "", description = "", date = today(), totalDistanceKm = 0.0))
        applySyncResult(localId, result, true)
        // Saved under the local id so selectRace can restore the share token and edit flag for
        // this race.
        prefs.edit().putString(KEY_SHARE_TOKEN + localId, shareToken).putBoolean(KEY_SHARE_CAN_EDIT + localId, canEdit).apply()
        _lastSyncTimestamp.value = result.serverTime
        // Runs after the preferences are written, so selectRace reads the new token and flag.
        selectRace(localId)
        onResult?.invoke(true, result.message)
    }

    // ---------------------------------------------------------------- live crew positions

    /** Starts or stops posting this device's position for the selected race. */
    fun setLiveLocationSharing(enabled: Boolean) {
        val locationManager = getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!enabled) {
            // Removing the listener and lowering the flag happen right away; no permission is
            // needed to stop.
            locationManager.removeUpdates(locationListener)
            liveLocationRunning.value = false
            return
        }
        // requestLocationUpdates throws SecurityException without location permission; the flag
        // then stays false and the message is shown as the sync status.
        liveLocationRunning.value = try {
            // Asks for a GPS fix at most every 5000 ms and 5 m, delivered on the main thread.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 5f, locationListener, Looper.getMainLooper()
            )
            true
        } catch (e: SecurityException) {
            _syncStatusMessage.value = "Permiso de ubicación no concedido"
            false
        }
    }

    private fun postLiveLocation(location: Location) {
        val raceId = _selectedRaceId.value ?: return
        // Positions are dropped when no race is selected or no server is set.
        val serverUrl = _customBaseUrl.value.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            RemoteSyncEngine.postCrewLocation(
                serverUrl, authToken(), _activeShareToken.value, raceId, deviceId, crewName(), userRole(),
                location.latitude, location.longitude, location.accuracy
            )
        }
    }

    /** The device's connectivity, from the ConnectivityManager's default-network callback. */
    private fun connectivity(): Flow<Boolean> = callbackFlow {
        val connectivityManager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // trySend is used because network callbacks are not suspending and must not block.
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // awaitClose keeps the flow open and unregisters the callback when collection ends.
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    // ---------------------------------------------------------------- app update

    fun checkForAppUpdate(onResult: (AppUpdateInfo?) -> Unit) {
        viewModelScope.launch { onResult(AppUpdateManager.checkForUpdate(_customBaseUrl.value)) }
    }

    fun downloadAppUpdate(context: Context, update: AppUpdateInfo, onError: (String) -> Unit) {
        // The flag is set before the coroutine starts, so the screen shows the download as running
        // at once.
        _isDownloadingAppUpdate.value = true
        viewModelScope.launch { downloadAndReportAppUpdate(context, update, onError) }
    }

    /**
     * GPS updates must stop with the view model, because the listener calls back into it.
     */
    override fun onCleared() {
        (getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
    }

    /**
     * Locale.US keeps ASCII digits whatever the device language, for example 2024-03-07.
     */
    internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    companion object {
        const val PREFS_NAME = "rutalog_prefs"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_TILE_SERVER = "tile_server_url"
        const val KEY_API_KEY = "api_key"
        const val KEY_AUTO_SYNC = "auto_sync_enabled"
        const val KEY_LIVE_LOCATION = "live_location_enabled"
        const val KEY_SELECTED_RACE = "selected_race_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_SESSION = "user_session"
        // Joined with a race id to form a per-race key, such as share_token_7.
        private const val KEY_SHARE_TOKEN = "share_token_"
        private const val KEY_SHARE_CAN_EDIT = "share_can_edit_"
        // The quiet time after the last edit before an automatic save.
        const val AUTO_SYNC_DELAY_MS = 2500L
        // Pause between crew position fetches.
        const val CREW_POLL_INTERVAL_MS = 10_000L
        private const val LOCATION_INTERVAL_MS = 5000L
    }
}
