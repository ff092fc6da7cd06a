/*
 * Implements AppDatabase on top of Room: it creates the tables races, route_points, layers and
 * layer_items, checks an existing file's layout against the expected schema, and hands out one
 * lazily built DAO per table. Room obtains the delegate from createOpenDelegate when it opens the
 * file. The delegate creates the tables on a fresh file, turns on foreign keys and starts change
 * tracking on each open, and validates the tables in turn, stopping at the first mismatch. The
 * same four table names appear in createAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables, so a new table has to be added to each of them.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on its first access and then reused for the life of this database object.
   * Kotlin's default lazy mode is synchronized, so concurrent first calls still get a single
   * instance.
   */
  private val _raceDao: Lazy<RaceDao> = lazy {
    RaceDao_Impl(this)
  }

  private val _routePointDao: Lazy<RoutePointDao> = lazy {
    RoutePointDao_Impl(this)
  }

  private val _layerDao: Lazy<LayerDao> = lazy {
    LayerDao_Impl(this)
  }

  private val _layerItemDao: Lazy<LayerItemDao> = lazy {
    LayerItemDao_Impl(this)
  }

  /**
   * The delegate's constructor takes the schema version (3) and two identity hashes. Room compares
   * these with what the file records to decide whether the file matches, needs migrating, or must
   * be rebuilt.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "b1b1479d16826250fb113b37c791d504", "51b2f675189a81ec76da72a1db930d80") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // races is the parent table. route_points, layers and layer_items each reference races.id
        // with ON DELETE CASCADE, so deleting one race also deletes its route points, layers and
        // items.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `races` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `date` TEXT NOT NULL, `totalDistanceKm` REAL NOT NULL, `isDefault` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL NOT NULL, `splitKm` REAL NOT NULL, `label` TEXT NOT NULL, FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the foreign key column, so per-race queries and cascades from races can use the
        // index instead of scanning every route point.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_points_raceId` ON `route_points` (`raceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `layers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `iconKey` TEXT NOT NULL, `colorHex` INTEGER NOT NULL, `isVisible` INTEGER NOT NULL, `isSystemDefault` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_layers_raceId` ON `layers` (`raceId`)")
        // layer_items has two parents. Deleting a layer removes its items, and deleting a race
        // removes items both through their own raceId and through the race's layers. Only
        // placedAt, removedAt, routeKmReference, originalLatitude, originalLongitude,
        // lastModifiedAt, photoUri and photoData may hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `layer_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `layerId` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `quantity` INTEGER NOT NULL, `unit` TEXT NOT NULL, `status` TEXT NOT NULL, `placedAt` INTEGER, `removedAt` INTEGER, `notes` TEXT NOT NULL, `routeKmReference` REAL, `createdAt` INTEGER NOT NULL, `originalLatitude` REAL, `originalLongitude` REAL, `hasMoved` INTEGER NOT NULL, `moveReason` TEXT NOT NULL, `updatedByCrew` TEXT NOT NULL, `lastModifiedAt` INTEGER, `photoUri` TEXT, `photoData` TEXT, FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`layerId`) REFERENCES `layers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_layer_items_raceId` ON `layer_items` (`raceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_layer_items_layerId` ON `layer_items` (`layerId`)")
        // room_master_table holds the single row that records which schema the file was built
        // with.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the same hash the delegate was constructed with, so later opens treat this file
        // as current. INSERT OR REPLACE keeps the table at one row even if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1b1479d16826250fb113b37c791d504')")
      }

      // Drops only the four entity tables. IF EXISTS lets this run on a partly built file, and
      // room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `races`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `layers`")
        connection.execSQL("DROP TABLE IF EXISTS `layer_items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite turns foreign key enforcement off by default and sets it per connection, so it
        // must run on every open. Without it, none of the CASCADE deletes declared above would
        // happen.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking on this connection, so observers of the four tables are told when
        // writes touch them.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before any migration runs. The tables created
        // here declare none of their own.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds the expected TableInfo (columns, foreign keys, indices), reads
      // the actual one from the file and compares them. It returns a failure naming the table and
      // entity class, with both layouts, at the first difference, and succeeds only when all four
      // tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are the name, the type affinity, notNull, the position in the
        // primary key (1 for id, 0 for every other column), the default value (none) and where the
        // definition came from.
        _columnsRaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("date", TableInfo.Column("date", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("totalDistanceKm", TableInfo.Column("totalDistanceKm", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRaces.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // races declares no foreign keys or indices, so both sets stay empty.
        val _foreignKeysRaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRaces: TableInfo = TableInfo("races", _columnsRaces, _foreignKeysRaces,
            _indicesRaces)
        // Reads the layout the file actually has for this table through the open connection.
        val _existingRaces: TableInfo = read(connection, "races")
        // A mismatch in any column's type, nullability or key position, or in a foreign key or
        // index, ends validation here, and the later tables are not checked.
        if (!_infoRaces.equals(_existingRaces)) {
          return ValidationResult(false, """
              |races(com.example.data.model.RaceEntity).
              | Expected:
              |""".trimMargin() + _infoRaces + """
              |
              | Found:
              |""".trimMargin() + _existingRaces)
        }
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("raceId", TableInfo.Column("raceId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("elevation", TableInfo.Column("elevation", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("splitKm", TableInfo.Column("splitKm", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. They mirror the clause in createAllTables for
        // route_points.
        _foreignKeysRoutePoints.add(TableInfo.ForeignKey("races", "CASCADE", "NO ACTION",
            listOf("raceId"), listOf("id")))
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are the index name, unique set to false, the indexed column and its sort
        // order. They must match the CREATE INDEX statement exactly.
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_raceId", false,
            listOf("raceId"), listOf("ASC")))
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints,
            _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return ValidationResult(false, """
              |route_points(com.example.data.model.RoutePointEntity).
              | Expected:
              |""".trimMargin() + _infoRoutePoints + """
              |
              | Found:
              |""".trimMargin() + _existingRoutePoints)
        }
        val _columnsLayers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLayers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("raceId", TableInfo.Column("raceId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("iconKey", TableInfo.Column("iconKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("colorHex", TableInfo.Column("colorHex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("isVisible", TableInfo.Column("isVisible", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("isSystemDefault", TableInfo.Column("isSystemDefault", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayers.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLayers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLayers.add(TableInfo.ForeignKey("races", "CASCADE", "NO ACTION",
            listOf("raceId"), listOf("id")))
        val _indicesLayers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLayers.add(TableInfo.Index("index_layers_raceId", false, listOf("raceId"),
            listOf("ASC")))
        val _infoLayers: TableInfo = TableInfo("layers", _columnsLayers, _foreignKeysLayers,
            _indicesLayers)
        val _existingLayers: TableInfo = read(connection, "layers")
        if (!_infoLayers.equals(_existingLayers)) {
          return ValidationResult(false, """
              |layers(com.example.data.model.LayerEntity).
              | Expected:
              |""".trimMargin() + _infoLayers + """
              |
              | Found:
              |""".trimMargin() + _existingLayers)
        }
        val _columnsLayerItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLayerItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("raceId", TableInfo.Column("raceId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("layerId", TableInfo.Column("layerId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because the CREATE statement declares placedAt as a bare INTEGER
        // with no NOT NULL. Changing either side alone makes validation fail.
        _columnsLayerItems.put("placedAt", TableInfo.Column("placedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("removedAt", TableInfo.Column("removedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("routeKmReference", TableInfo.Column("routeKmReference", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("originalLatitude", TableInfo.Column("originalLatitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("originalLongitude", TableInfo.Column("originalLongitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("hasMoved", TableInfo.Column("hasMoved", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("moveReason", TableInfo.Column("moveReason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("updatedByCrew", TableInfo.Column("updatedByCrew", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("lastModifiedAt", TableInfo.Column("lastModifiedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("photoUri", TableInfo.Column("photoUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLayerItems.put("photoData", TableInfo.Column("photoData", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLayerItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLayerItems.add(TableInfo.ForeignKey("races", "CASCADE", "NO ACTION",
            listOf("raceId"), listOf("id")))
        // The second parent link, from layerId to layers.id, also cascades on delete.
        _foreignKeysLayerItems.add(TableInfo.ForeignKey("layers", "CASCADE", "NO ACTION",
            listOf("layerId"), listOf("id")))
        val _indicesLayerItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLayerItems.add(TableInfo.Index("index_layer_items_raceId", false, listOf("raceId"),
            listOf("ASC")))
        _indicesLayerItems.add(TableInfo.Index("index_layer_items_layerId", false, listOf("layerId"),
            listOf("ASC")))
        val _infoLayerItems: TableInfo = TableInfo("layer_items", _columnsLayerItems,
            _foreignKeysLayerItems, _indicesLayerItems)
        val _existingLayerItems: TableInfo = read(connection, "layer_items")
        if (!_infoLayerItems.equals(_existingLayerItems)) {
          return ValidationResult(false, """
              |layer_items(com.example.data.model.LayerItemEntity).
              | Expected:
              |""".trimMargin() + _infoLayerItems + """
              |
              | Found:
              |""".trimMargin() + _existingLayerItems)
        }
        // Reached only when all four tables matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are declared, so the tracker watches just the four tables directly.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "races", "route_points",
        "layers", "layer_items")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all four tables but keeps the tables themselves and the file.
    super.performClear(true, "races", "route_points", "layers", "layer_items")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that those converters are supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RaceDao::class, RaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoutePointDao::class, RoutePointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LayerDao::class, LayerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LayerItemDao::class, LayerItemDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set and the list from createAutoMigrations are
   * both empty. Any schema upgrade has to come from migrations supplied elsewhere.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily created instance held in the matching field above.
   */
  public override fun raceDao(): RaceDao = _raceDao.value

  public override fun routePointDao(): RoutePointDao = _routePointDao.value

  public override fun layerDao(): LayerDao = _layerDao.value

  public override fun layerItemDao(): LayerItemDao = _layerItemDao.value
}
