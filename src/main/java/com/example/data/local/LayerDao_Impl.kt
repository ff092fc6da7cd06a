/*
 * Carries out layer storage over the layers table using three statement adapters built once in
 * init: insert (which replaces on key conflict), delete by id and update by id. Every write runs
 * through performSuspending as a non-read-only transaction. The one-shot list read runs read-only
 * outside a transaction, and getLayersForRace wraps the same query in createFlow so it re-runs
 * whenever the layers table changes. Rows map to LayerEntity by column name, with booleans stored
 * as 0/1 integers and orderIndex as the integer that decides list order.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.LayerEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of LayerDao over the layers table.
 */
public class LayerDao_Impl(
  __db: RoomDatabase,
) : LayerDao {
  /**
   * Database every statement here runs on; passed to each performSuspending and createFlow call.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfLayerEntity: EntityInsertAdapter<LayerEntity>

  private val __deleteAdapterOfLayerEntity: EntityDeleteOrUpdateAdapter<LayerEntity>

  private val __updateAdapterOfLayerEntity: EntityDeleteOrUpdateAdapter<LayerEntity>
  /**
   * The adapters are built once here and shared by every write call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLayerEntity = object : EntityInsertAdapter<LayerEntity>() {
      // nullif turns an id of 0 into NULL, so no explicit key is written for a new layer. Any
      // other id is written as is, and OR REPLACE then swaps out an existing row with that id
      // instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `layers` (`id`,`raceId`,`name`,`iconKey`,`colorHex`,`isVisible`,`isSystemDefault`,`orderIndex`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binding positions 1 to 8 must follow the column list above; isVisible and isSystemDefault
      // go in as 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: LayerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.iconKey)
        statement.bindLong(5, entity.colorHex)
        val _tmp: Int = if (entity.isVisible) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystemDefault) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.orderIndex.toLong())
      }
    }
    this.__deleteAdapterOfLayerEntity = object : EntityDeleteOrUpdateAdapter<LayerEntity>() {
      // Only the id of the passed entity matters; a layer with no matching row deletes nothing.
      protected override fun createQuery(): String = "DELETE FROM `layers` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LayerEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfLayerEntity = object : EntityDeleteOrUpdateAdapter<LayerEntity>() {
      // OR ABORT stops this statement on a constraint error; the row matched by WHERE gets every
      // column overwritten from the entity.
      protected override fun createQuery(): String = "UPDATE OR ABORT `layers` SET `id` = ?,`raceId` = ?,`name` = ?,`iconKey` = ?,`colorHex` = ?,`isVisible` = ?,`isSystemDefault` = ?,`orderIndex` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LayerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.iconKey)
        statement.bindLong(5, entity.colorHex)
        val _tmp: Int = if (entity.isVisible) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystemDefault) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.orderIndex.toLong())
        // The id is bound both as the new value and in WHERE, so the key itself never changes and
        // an id absent from the table updates nothing.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Returns the row id of the inserted or replacing row, which is how a caller that passed id 0
   * learns the new key.
   */
  public override suspend fun insertLayer(layer: LayerEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfLayerEntity.insertAndReturnId(_connection, layer)
    _result
  }

  /**
   * All layers go in one transaction, so a failure part way leaves none of this batch written.
   */
  public override suspend fun insertLayers(layers: List<LayerEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLayerEntity.insert(_connection, layers)
  }

  public override suspend fun deleteLayer(layer: LayerEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfLayerEntity.handle(_connection, layer)
  }

  public override suspend fun updateLayer(layer: LayerEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfLayerEntity.handle(_connection, layer)
  }

  /**
   * Emits a fresh list each time the layers table changes, ordered by orderIndex ascending. Rows
   * of other races are filtered out by raceId, but changes to them still trigger a re-query
   * because invalidation is per table.
   */
  public override fun getLayersForRace(raceId: Long): Flow<List<LayerEntity>> {
    val _sql: String = "SELECT * FROM layers WHERE raceId = ? ORDER BY orderIndex ASC"
    return createFlow(__db, false, arrayOf("layers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        // Columns are looked up by name from SELECT *, so a missing column throws here rather than
        // mapping a wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsVisible: Int = getColumnIndexOrThrow(_stmt, "isVisible")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<LayerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LayerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          val _tmpColorHex: Long
          _tmpColorHex = _stmt.getLong(_columnIndexOfColorHex)
          val _tmpIsVisible: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as true, e.g. 2 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsVisible).toInt()
          _tmpIsVisible = _tmp != 0
          val _tmpIsSystemDefault: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_1 != 0
          val _tmpOrderIndex: Int
          // orderIndex is written from an Int via toLong and read back with toInt.
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = LayerEntity(_tmpId,_tmpRaceId,_tmpName,_tmpIconKey,_tmpColorHex,_tmpIsVisible,_tmpIsSystemDefault,_tmpOrderIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as getLayersForRace, but a single snapshot read in read-only mode; an empty list
   * means the race has no layers.
   */
  public override suspend fun getLayersForRaceList(raceId: Long): List<LayerEntity> {
    val _sql: String = "SELECT * FROM layers WHERE raceId = ? ORDER BY orderIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsVisible: Int = getColumnIndexOrThrow(_stmt, "isVisible")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<LayerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LayerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          val _tmpColorHex: Long
          _tmpColorHex = _stmt.getLong(_columnIndexOfColorHex)
          val _tmpIsVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVisible).toInt()
          _tmpIsVisible = _tmp != 0
          val _tmpIsSystemDefault: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_1 != 0
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = LayerEntity(_tmpId,_tmpRaceId,_tmpName,_tmpIconKey,_tmpColorHex,_tmpIsVisible,_tmpIsSystemDefault,_tmpOrderIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every layer of the race in one statement inside a write transaction; a race with no
   * layers is a no-op.
   */
  public override suspend fun deleteLayersForRace(raceId: Long): Unit {
    val _sql: String = "DELETE FROM layers WHERE raceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field binds directly as Long or Text, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
