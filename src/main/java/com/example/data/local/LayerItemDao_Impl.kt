/*
 * Stores, updates and reads rows of the layer_items table on a Room database, mapping each row to
 * a LayerItemEntity and back. Whole-entity writes go through three statement adapters built once
 * in the constructor, each binding the entity's 23 fields by position, while the other writes and
 * all reads prepare their SQL on each call. Writes run inside a write transaction through
 * performSuspending, one-shot reads run on a read-only connection, and the two Flow reads re-run
 * their query whenever layer_items changes. Status text, booleans and nullable numbers are encoded
 * by hand on the write side and decoded on the read side, so the two sides must stay in step.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.ItemStatus
import com.example.data.model.LayerItemEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements LayerItemDao against the given database. Every call goes through that one
 * RoomDatabase and the adapters built from it in init, so an instance holds no row data of its
 * own.
 */
public class LayerItemDao_Impl(
  __db: RoomDatabase,
) : LayerItemDao {
  /**
   * Database that every call runs on; assigned in init from the constructor parameter of the same
   * name, which it shadows.
   */
  private val __db: RoomDatabase

  /**
   * Shared by every bind and read path. fromItemStatus turns an ItemStatus into the text stored in
   * the status column and toItemStatus turns it back, so the two must agree for a row to read back
   * as it was written.
   */
  private val __converters: Converters = Converters()

  /**
   * Builds and binds the insert used by insertItem and insertItems; created once because its SQL
   * never changes.
   */
  private val __insertAdapterOfLayerItemEntity: EntityInsertAdapter<LayerItemEntity>

  /**
   * Deletes one row by the entity's id; no other field of the entity is looked at.
   */
  private val __deleteAdapterOfLayerItemEntity: EntityDeleteOrUpdateAdapter<LayerItemEntity>

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfLayerItemEntity: EntityDeleteOrUpdateAdapter<LayerItemEntity>
  /**
   * Property initialisers and init run in declaration order, so __converters above is already set
   * when the adapters below capture it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLayerItemEntity = object : EntityInsertAdapter<LayerItemEntity>() {
      // OR REPLACE removes any existing row that clashes on a key or unique value and writes the
      // new row in its place. nullif(?, 0) turns an id of 0 into NULL; for an integer primary key
      // SQLite then assigns the next id, while any other id is written as given. The 23 columns
      // are listed in the order that bind() uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `layer_items` (`id`,`raceId`,`layerId`,`title`,`description`,`latitude`,`longitude`,`quantity`,`unit`,`status`,`placedAt`,`removedAt`,`notes`,`routeKmReference`,`createdAt`,`originalLatitude`,`originalLongitude`,`hasMoved`,`moveReason`,`updatedByCrew`,`lastModifiedAt`,`photoUri`,`photoData`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds indexes 1 to 23 in the order of the column list above. Adding or moving a column
      // means changing both the SQL and every index after it, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: LayerItemEntity) {
        // An id of 0 is bound as 0 here and only becomes NULL through nullif in the SQL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindLong(3, entity.layerId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
        statement.bindDouble(6, entity.latitude)
        statement.bindDouble(7, entity.longitude)
        // quantity is an Int on the entity but goes through the 64-bit bind; the reads narrow it
        // back with toInt().
        statement.bindLong(8, entity.quantity.toLong())
        statement.bindText(9, entity.unit)
        // Status is stored as whatever String the converter returns, and the reads map that text
        // back with toItemStatus.
        val _tmp: String = __converters.fromItemStatus(entity.status)
        statement.bindText(10, _tmp)
        // Each nullable field binds SQL NULL explicitly when absent, because the typed bind
        // methods take only non-null values.
        val _tmpPlacedAt: Long? = entity.placedAt
        if (_tmpPlacedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpPlacedAt)
        }
        val _tmpRemovedAt: Long? = entity.removedAt
        if (_tmpRemovedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRemovedAt)
        }
        // notes, moveReason and updatedByCrew go straight to bindText, which takes a non-null
        // String, so these fields never store NULL through this path.
        statement.bindText(13, entity.notes)
        val _tmpRouteKmReference: Double? = entity.routeKmReference
        if (_tmpRouteKmReference == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpRouteKmReference)
        }
        // createdAt is non-null and is bound on every insert; getItemsForRace sorts on it.
        statement.bindLong(15, entity.createdAt)
        val _tmpOriginalLatitude: Double? = entity.originalLatitude
        if (_tmpOriginalLatitude == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpOriginalLatitude)
        }
        val _tmpOriginalLongitude: Double? = entity.originalLongitude
        if (_tmpOriginalLongitude == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpOriginalLongitude)
        }
        // hasMoved is stored as 1 for true and 0 for false; the reads treat any non-zero value as
        // true.
        val _tmp_1: Int = if (entity.hasMoved) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        statement.bindText(19, entity.moveReason)
        statement.bindText(20, entity.updatedByCrew)
        val _tmpLastModifiedAt: Long? = entity.lastModifiedAt
        if (_tmpLastModifiedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpLastModifiedAt)
        }
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpPhotoUri)
        }
        val _tmpPhotoData: String? = entity.photoData
        if (_tmpPhotoData == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpPhotoData)
        }
      }
    }
    // Only the primary key is bound, so an entity whose other fields are stale still deletes the
    // right row.
    this.__deleteAdapterOfLayerItemEntity = object : EntityDeleteOrUpdateAdapter<LayerItemEntity>() {
      // When no row has this id, the statement matches nothing and that is not an error.
      protected override fun createQuery(): String = "DELETE FROM `layer_items` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LayerItemEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // All 23 columns are set from the entity, and the row is found by the entity's current id.
    this.__updateAdapterOfLayerItemEntity = object : EntityDeleteOrUpdateAdapter<LayerItemEntity>() {
      // OR ABORT makes a constraint clash fail the statement and undo its change, instead of
      // replacing another row as the insert does. Setting id to itself keeps the key, and an
      // entity whose id is in no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `layer_items` SET `id` = ?,`raceId` = ?,`layerId` = ?,`title` = ?,`description` = ?,`latitude` = ?,`longitude` = ?,`quantity` = ?,`unit` = ?,`status` = ?,`placedAt` = ?,`removedAt` = ?,`notes` = ?,`routeKmReference` = ?,`createdAt` = ?,`originalLatitude` = ?,`originalLongitude` = ?,`hasMoved` = ?,`moveReason` = ?,`updatedByCrew` = ?,`lastModifiedAt` = ?,`photoUri` = ?,`photoData` = ? WHERE `id` = ?"

      // Indexes 1 to 23 mirror the insert binding exactly, and index 24 is the WHERE id parameter;
      // both lists must change together.
      protected override fun bind(statement: SQLiteStatement, entity: LayerItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindLong(3, entity.layerId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
        statement.bindDouble(6, entity.latitude)
        statement.bindDouble(7, entity.longitude)
        statement.bindLong(8, entity.quantity.toLong())
        statement.bindText(9, entity.unit)
        val _tmp: String = __converters.fromItemStatus(entity.status)
        statement.bindText(10, _tmp)
        val _tmpPlacedAt: Long? = entity.placedAt
        if (_tmpPlacedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpPlacedAt)
        }
        val _tmpRemovedAt: Long? = entity.removedAt
        if (_tmpRemovedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRemovedAt)
        }
        statement.bindText(13, entity.notes)
        val _tmpRouteKmReference: Double? = entity.routeKmReference
        if (_tmpRouteKmReference == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpRouteKmReference)
        }
        statement.bindLong(15, entity.createdAt)
        val _tmpOriginalLatitude: Double? = entity.originalLatitude
        if (_tmpOriginalLatitude == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpOriginalLatitude)
        }
        val _tmpOriginalLongitude: Double? = entity.originalLongitude
        if (_tmpOriginalLongitude == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpOriginalLongitude)
        }
        val _tmp_1: Int = if (entity.hasMoved) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        statement.bindText(19, entity.moveReason)
        statement.bindText(20, entity.updatedByCrew)
        val _tmpLastModifiedAt: Long? = entity.lastModifiedAt
        if (_tmpLastModifiedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpLastModifiedAt)
        }
        val _tmpPhotoUri: String? = entity.photoUri
        if (_tmpPhotoUri == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpPhotoUri)
        }
        val _tmpPhotoData: String? = entity.photoData
        if (_tmpPhotoData == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpPhotoData)
        }
        // Same value as index 1, so the SET leaves the key unchanged. Example: an entity with id
        // 42 binds 42 at index 1 and at index 24, and only row 42 is touched.
        statement.bindLong(24, entity.id)
      }
    }
  }

  /**
   * The flags are isReadOnly false and inTransaction true, so the insert runs inside a write
   * transaction. The result is the row id SQLite reports for the inserted row; with nullif, an
   * entity passed with id 0 comes back with the id that was actually assigned.
   */
  public override suspend fun insertItem(item: LayerItemEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfLayerItemEntity.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * Inserts every entity with the one prepared insert inside a single transaction, so a failure
   * part way through leaves none of the list written. An empty list writes nothing.
   */
  public override suspend fun insertItems(items: List<LayerItemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLayerItemEntity.insert(_connection, items)
  }

  /**
   * Removes the row matching item.id. handle's affected-row count is dropped, so callers cannot
   * tell whether a row existed.
   */
  public override suspend fun deleteItem(item: LayerItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfLayerItemEntity.handle(_connection, item)
  }

  /**
   * Overwrites the row with item.id through the update adapter. As with deleteItem, a missing row
   * is a silent no-op and the count is discarded.
   */
  public override suspend fun updateItem(item: LayerItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfLayerItemEntity.handle(_connection, item)
  }

  /**
   * Emits every item of the race, newest createdAt first, and emits again each time layer_items
   * changes through any write on this database.
   */
  public override fun getItemsForRace(raceId: Long): Flow<List<LayerItemEntity>> {
    // Rows that tie on createdAt come back in no defined order.
    val _sql: String = "SELECT * FROM layer_items WHERE raceId = ? ORDER BY createdAt DESC"
    // createFlow watches only the table names given, so the query re-runs after changes to
    // layer_items alone; the false flag means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("layer_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bound parameters are numbered from 1; this query has only one.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        // SELECT * returns columns in table order, so each index is looked up by name once per
        // query run. A renamed or missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlacedAt: Int = getColumnIndexOrThrow(_stmt, "placedAt")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRouteKmReference: Int = getColumnIndexOrThrow(_stmt, "routeKmReference")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfHasMoved: Int = getColumnIndexOrThrow(_stmt, "hasMoved")
        val _columnIndexOfMoveReason: Int = getColumnIndexOrThrow(_stmt, "moveReason")
        val _columnIndexOfUpdatedByCrew: Int = getColumnIndexOrThrow(_stmt, "updatedByCrew")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfPhotoData: Int = getColumnIndexOrThrow(_stmt, "photoData")
        // Stays empty when the race has no items, and the flow then emits an empty list rather
        // than null.
        val _result: MutableList<LayerItemEntity> = mutableListOf()
        // step() advances to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: LayerItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpLayerId: Long
          _tmpLayerId = _stmt.getLong(_columnIndexOfLayerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpQuantity: Int
          // Narrowed from Long with toInt(), which keeps only the low 32 bits of a stored value
          // outside Int range.
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpStatus: ItemStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Decoded through the same converter the writes use, so the text must be one that
          // toItemStatus recognises.
          _tmpStatus = __converters.toItemStatus(_tmp)
          // Nullable columns are checked with isNull first, because getLong on a NULL column does
          // not give null.
          val _tmpPlacedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlacedAt)) {
            _tmpPlacedAt = null
          } else {
            _tmpPlacedAt = _stmt.getLong(_columnIndexOfPlacedAt)
          }
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpRouteKmReference: Double?
          if (_stmt.isNull(_columnIndexOfRouteKmReference)) {
            _tmpRouteKmReference = null
          } else {
            _tmpRouteKmReference = _stmt.getDouble(_columnIndexOfRouteKmReference)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpHasMoved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasMoved).toInt()
          // Any non-zero integer reads as true. Example: a stored 2 becomes true and a stored 0
          // becomes false.
          _tmpHasMoved = _tmp_1 != 0
          val _tmpMoveReason: String
          _tmpMoveReason = _stmt.getText(_columnIndexOfMoveReason)
          val _tmpUpdatedByCrew: String
          _tmpUpdatedByCrew = _stmt.getText(_columnIndexOfUpdatedByCrew)
          val _tmpLastModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastModifiedAt)) {
            _tmpLastModifiedAt = null
          } else {
            _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpPhotoData: String?
          if (_stmt.isNull(_columnIndexOfPhotoData)) {
            _tmpPhotoData = null
          } else {
            _tmpPhotoData = _stmt.getText(_columnIndexOfPhotoData)
          }
          // Arguments are positional, so a change to the order of the entity's constructor
          // parameters has to be mirrored here and in the other three read methods.
          _item = LayerItemEntity(_tmpId,_tmpRaceId,_tmpLayerId,_tmpTitle,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpQuantity,_tmpUnit,_tmpStatus,_tmpPlacedAt,_tmpRemovedAt,_tmpNotes,_tmpRouteKmReference,_tmpCreatedAt,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpHasMoved,_tmpMoveReason,_tmpUpdatedByCrew,_tmpLastModifiedAt,_tmpPhotoUri,_tmpPhotoData)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getItemsForRace. It runs read-only, not in a transaction, and has no ORDER
   * BY, so rows come back in whatever order SQLite scans them.
   */
  public override suspend fun getItemsForRaceList(raceId: Long): List<LayerItemEntity> {
    val _sql: String = "SELECT * FROM layer_items WHERE raceId = ?"
    // The flags are isReadOnly true and inTransaction false, so this runs on a read connection
    // without opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlacedAt: Int = getColumnIndexOrThrow(_stmt, "placedAt")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRouteKmReference: Int = getColumnIndexOrThrow(_stmt, "routeKmReference")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfHasMoved: Int = getColumnIndexOrThrow(_stmt, "hasMoved")
        val _columnIndexOfMoveReason: Int = getColumnIndexOrThrow(_stmt, "moveReason")
        val _columnIndexOfUpdatedByCrew: Int = getColumnIndexOrThrow(_stmt, "updatedByCrew")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfPhotoData: Int = getColumnIndexOrThrow(_stmt, "photoData")
        // Empty list rather than null when the race has no items.
        val _result: MutableList<LayerItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LayerItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpLayerId: Long
          _tmpLayerId = _stmt.getLong(_columnIndexOfLayerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpStatus: ItemStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Row mapping here is the same as in getItemsForRace; the four read methods decode rows
          // identically and must change together.
          _tmpStatus = __converters.toItemStatus(_tmp)
          val _tmpPlacedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlacedAt)) {
            _tmpPlacedAt = null
          } else {
            _tmpPlacedAt = _stmt.getLong(_columnIndexOfPlacedAt)
          }
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpRouteKmReference: Double?
          if (_stmt.isNull(_columnIndexOfRouteKmReference)) {
            _tmpRouteKmReference = null
          } else {
            _tmpRouteKmReference = _stmt.getDouble(_columnIndexOfRouteKmReference)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpHasMoved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasMoved).toInt()
          _tmpHasMoved = _tmp_1 != 0
          val _tmpMoveReason: String
          _tmpMoveReason = _stmt.getText(_columnIndexOfMoveReason)
          val _tmpUpdatedByCrew: String
          _tmpUpdatedByCrew = _stmt.getText(_columnIndexOfUpdatedByCrew)
          val _tmpLastModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastModifiedAt)) {
            _tmpLastModifiedAt = null
          } else {
            _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpPhotoData: String?
          if (_stmt.isNull(_columnIndexOfPhotoData)) {
            _tmpPhotoData = null
          } else {
            _tmpPhotoData = _stmt.getText(_columnIndexOfPhotoData)
          }
          _item = LayerItemEntity(_tmpId,_tmpRaceId,_tmpLayerId,_tmpTitle,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpQuantity,_tmpUnit,_tmpStatus,_tmpPlacedAt,_tmpRemovedAt,_tmpNotes,_tmpRouteKmReference,_tmpCreatedAt,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpHasMoved,_tmpMoveReason,_tmpUpdatedByCrew,_tmpLastModifiedAt,_tmpPhotoUri,_tmpPhotoData)
          _result.add(_item)
        }
        _result
      } finally {
        // Released in finally, as in the Flow query.
        _stmt.close()
      }
    }
  }

  /**
   * Observes one item. It emits the entity, or null while no row has this id, and it re-emits
   * after every change to layer_items, including changes to other rows.
   */
  public override fun getItemByIdFlow(itemId: Long): Flow<LayerItemEntity?> {
    // LIMIT 1 stops the scan after the first row that matches the id.
    val _sql: String = "SELECT * FROM layer_items WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("layer_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlacedAt: Int = getColumnIndexOrThrow(_stmt, "placedAt")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRouteKmReference: Int = getColumnIndexOrThrow(_stmt, "routeKmReference")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfHasMoved: Int = getColumnIndexOrThrow(_stmt, "hasMoved")
        val _columnIndexOfMoveReason: Int = getColumnIndexOrThrow(_stmt, "moveReason")
        val _columnIndexOfUpdatedByCrew: Int = getColumnIndexOrThrow(_stmt, "updatedByCrew")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfPhotoData: Int = getColumnIndexOrThrow(_stmt, "photoData")
        // Null when step() finds no row, for example after deleteItem has removed it, so observers
        // see a deletion as null.
        val _result: LayerItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpLayerId: Long
          _tmpLayerId = _stmt.getLong(_columnIndexOfLayerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpStatus: ItemStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toItemStatus(_tmp)
          val _tmpPlacedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlacedAt)) {
            _tmpPlacedAt = null
          } else {
            _tmpPlacedAt = _stmt.getLong(_columnIndexOfPlacedAt)
          }
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpRouteKmReference: Double?
          if (_stmt.isNull(_columnIndexOfRouteKmReference)) {
            _tmpRouteKmReference = null
          } else {
            _tmpRouteKmReference = _stmt.getDouble(_columnIndexOfRouteKmReference)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpHasMoved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasMoved).toInt()
          _tmpHasMoved = _tmp_1 != 0
          val _tmpMoveReason: String
          _tmpMoveReason = _stmt.getText(_columnIndexOfMoveReason)
          val _tmpUpdatedByCrew: String
          _tmpUpdatedByCrew = _stmt.getText(_columnIndexOfUpdatedByCrew)
          val _tmpLastModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastModifiedAt)) {
            _tmpLastModifiedAt = null
          } else {
            _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpPhotoData: String?
          if (_stmt.isNull(_columnIndexOfPhotoData)) {
            _tmpPhotoData = null
          } else {
            _tmpPhotoData = _stmt.getText(_columnIndexOfPhotoData)
          }
          // Built only when step() found a row.
          _result = LayerItemEntity(_tmpId,_tmpRaceId,_tmpLayerId,_tmpTitle,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpQuantity,_tmpUnit,_tmpStatus,_tmpPlacedAt,_tmpRemovedAt,_tmpNotes,_tmpRouteKmReference,_tmpCreatedAt,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpHasMoved,_tmpMoveReason,_tmpUpdatedByCrew,_tmpLastModifiedAt,_tmpPhotoUri,_tmpPhotoData)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspending single lookup on a read connection; returns null when no row has this id.
   */
  public override suspend fun getItemById(itemId: Long): LayerItemEntity? {
    val _sql: String = "SELECT * FROM layer_items WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfLayerId: Int = getColumnIndexOrThrow(_stmt, "layerId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlacedAt: Int = getColumnIndexOrThrow(_stmt, "placedAt")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRouteKmReference: Int = getColumnIndexOrThrow(_stmt, "routeKmReference")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfHasMoved: Int = getColumnIndexOrThrow(_stmt, "hasMoved")
        val _columnIndexOfMoveReason: Int = getColumnIndexOrThrow(_stmt, "moveReason")
        val _columnIndexOfUpdatedByCrew: Int = getColumnIndexOrThrow(_stmt, "updatedByCrew")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
        val _columnIndexOfPhotoData: Int = getColumnIndexOrThrow(_stmt, "photoData")
        // step() is called only once, so only the first row is read.
        val _result: LayerItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpLayerId: Long
          _tmpLayerId = _stmt.getLong(_columnIndexOfLayerId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpStatus: ItemStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toItemStatus(_tmp)
          val _tmpPlacedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlacedAt)) {
            _tmpPlacedAt = null
          } else {
            _tmpPlacedAt = _stmt.getLong(_columnIndexOfPlacedAt)
          }
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpRouteKmReference: Double?
          if (_stmt.isNull(_columnIndexOfRouteKmReference)) {
            _tmpRouteKmReference = null
          } else {
            _tmpRouteKmReference = _stmt.getDouble(_columnIndexOfRouteKmReference)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpHasMoved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasMoved).toInt()
          _tmpHasMoved = _tmp_1 != 0
          val _tmpMoveReason: String
          _tmpMoveReason = _stmt.getText(_columnIndexOfMoveReason)
          val _tmpUpdatedByCrew: String
          _tmpUpdatedByCrew = _stmt.getText(_columnIndexOfUpdatedByCrew)
          val _tmpLastModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastModifiedAt)) {
            _tmpLastModifiedAt = null
          } else {
            _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          }
          val _tmpPhotoUri: String?
          if (_stmt.isNull(_columnIndexOfPhotoUri)) {
            _tmpPhotoUri = null
          } else {
            _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
          }
          val _tmpPhotoData: String?
          if (_stmt.isNull(_columnIndexOfPhotoData)) {
            _tmpPhotoData = null
          } else {
            _tmpPhotoData = _stmt.getText(_columnIndexOfPhotoData)
          }
          _result = LayerItemEntity(_tmpId,_tmpRaceId,_tmpLayerId,_tmpTitle,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpQuantity,_tmpUnit,_tmpStatus,_tmpPlacedAt,_tmpRemovedAt,_tmpNotes,_tmpRouteKmReference,_tmpCreatedAt,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpHasMoved,_tmpMoveReason,_tmpUpdatedByCrew,_tmpLastModifiedAt,_tmpPhotoUri,_tmpPhotoData)
        } else {
          _result = null
        }
        _result
      } finally {
        // Released even when a column lookup throws.
        _stmt.close()
      }
    }
  }

  /**
   * Removes every item of one race in a write transaction. A race with no items changes nothing,
   * and active flows on layer_items re-emit afterwards.
   */
  public override suspend fun deleteItemsForRace(raceId: Long): Unit {
    val _sql: String = "DELETE FROM layer_items WHERE raceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        // A single step() runs the DELETE; its result is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only rows that match both raceId and layerId, leaving the race's other layers
   * untouched.
   */
  public override suspend fun deleteItemsByLayer(raceId: Long, layerId: Long): Unit {
    val _sql: String = "DELETE FROM layer_items WHERE raceId = ? AND layerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        // Second placeholder, bound in the order of the WHERE clause: raceId first, then layerId.
        _argIndex = 2
        _stmt.bindLong(_argIndex, layerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status, placedAt and removedAt on one row. A null placedAt or removedAt writes SQL NULL
   * and clears the stored time rather than keeping it. lastModifiedAt is not touched here, unlike
   * in updateItemsStatus.
   */
  public override suspend fun updateItemStatus(
    itemId: Long,
    status: ItemStatus,
    placedAt: Long?,
    removedAt: Long?,
  ): Unit {
    val _sql: String = "UPDATE layer_items SET status = ?, placedAt = ?, removedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Converted with the same converter as the full-row writes, so the text matches what the
        // reads expect.
        val _tmp: String = __converters.fromItemStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        if (placedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, placedAt)
        }
        _argIndex = 3
        if (removedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, removedAt)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one item by overwriting latitude and longitude only; originalLatitude,
   * originalLongitude, hasMoved and lastModifiedAt keep their stored values.
   */
  public override suspend fun updateItemLocation(
    itemId: Long,
    lat: Double,
    lon: Double,
  ): Unit {
    val _sql: String = "UPDATE layer_items SET latitude = ?, longitude = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding follows the SQL order: latitude, then longitude, then id.
        _stmt.bindDouble(_argIndex, lat)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, lon)
        _argIndex = 3
        _stmt.bindLong(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a set of items to targetLayerId and stamps each with modifiedAt, in one UPDATE inside a
   * write transaction.
   */
  public override suspend fun updateItemsLayer(
    itemIds: List<Long>,
    targetLayerId: Long,
    modifiedAt: Long,
  ): Unit {
    // The SQL is assembled before the transaction starts because the number of id placeholders
    // depends on the size of the list, so it cannot be a fixed string.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE layer_items SET layerId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", lastModifiedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = itemIds.size
    // Appends one ? per id, separated by commas. Example: itemIds [4, 9, 11] gives UPDATE
    // layer_items SET layerId = ?, lastModifiedAt = ? WHERE id IN (?,?,?). An empty list appends
    // nothing and leaves IN (), which SQLite accepts as matching no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The fixed parameters come first: targetLayerId at index 1 and modifiedAt at index 2.
        _stmt.bindLong(_argIndex, targetLayerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, modifiedAt)
        // Ids start at index 3 and advance by one each. For [4, 9, 11] they bind at 3, 4 and 5,
        // matching the placeholders appended above, and ids that are not in the table simply match
        // nothing.
        _argIndex = 3
        for (_item: Long in itemIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Bulk form of updateItemStatus. It sets status, placedAt, removedAt and lastModifiedAt on every
   * listed item in one statement, so all those rows receive the same four values.
   */
  public override suspend fun updateItemsStatus(
    itemIds: List<Long>,
    status: ItemStatus,
    placedAt: Long?,
    removedAt: Long?,
    modifiedAt: Long,
  ): Unit {
    // Four fixed placeholders come before the id list. Example for two ids: UPDATE layer_items SET
    // status = ?, placedAt = ?, removedAt = ?, lastModifiedAt = ? WHERE id IN (?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE layer_items SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", placedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", removedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", lastModifiedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = itemIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = __converters.fromItemStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        // A null placedAt clears the column on every listed row, not only on rows that already had
        // a value.
        if (placedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, placedAt)
        }
        _argIndex = 3
        if (removedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, removedAt)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, modifiedAt)
        // Ids begin after the four fixed values; with two ids they bind at indexes 5 and 6.
        _argIndex = 5
        for (_item: Long in itemIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose id is in the list, in one statement and one transaction. Unknown ids
   * are skipped, and an empty list deletes nothing.
   */
  public override suspend fun deleteItemsByIds(itemIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM layer_items WHERE id IN (")
    val _inputSize: Int = itemIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The ids are the only parameters here, so binding starts at index 1.
        for (_item: Long in itemIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Companion that reports which converter classes must be supplied to the database from outside.
   */
  public companion object {
    /**
     * Empty because Converters is constructed directly in this class rather than supplied to it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
