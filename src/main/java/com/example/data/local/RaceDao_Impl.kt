/*
 * Stores and reads races in the races table. Three adapters set up once in init back the
 * entity-based insert (replacing on key conflict), update and delete, while the other methods
 * prepare their own SQL per call. Writes run as non-read-only transactions through
 * performSuspending and single reads run read-only. getAllRaces and getRaceByIdFlow use createFlow
 * to re-run their query on any change to races, so observers see edits made through this DAO's
 * writes. Each row maps to RaceEntity by column name, with isDefault stored as 0 or 1.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.RaceEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of RaceDao over the races table.
 */
public class RaceDao_Impl(
  __db: RoomDatabase,
) : RaceDao {
  /**
   * Database shared by all adapters and queries of this DAO.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfRaceEntity: EntityInsertAdapter<RaceEntity>

  private val __deleteAdapterOfRaceEntity: EntityDeleteOrUpdateAdapter<RaceEntity>

  private val __updateAdapterOfRaceEntity: EntityDeleteOrUpdateAdapter<RaceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRaceEntity = object : EntityInsertAdapter<RaceEntity>() {
      // An id of 0 is bound as NULL by nullif, so no explicit key is written. A non-zero id that
      // already exists is replaced wholesale by OR REPLACE, which removes the old row before
      // writing the new one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `races` (`id`,`name`,`description`,`date`,`totalDistanceKm`,`isDefault`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Bind order matches the eight listed columns; totalDistanceKm is a Double and the two
      // timestamps are Longs, stored without conversion.
      protected override fun bind(statement: SQLiteStatement, entity: RaceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.date)
        statement.bindDouble(5, entity.totalDistanceKm)
        val _tmp: Int = if (entity.isDefault) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfRaceEntity = object : EntityDeleteOrUpdateAdapter<RaceEntity>() {
      // Deletes by the entity's id alone; the other fields of the passed race are ignored.
      protected override fun createQuery(): String = "DELETE FROM `races` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RaceEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfRaceEntity = object : EntityDeleteOrUpdateAdapter<RaceEntity>() {
      // Every column of the row whose id matches is rewritten from the entity, so an outdated copy
      // overwrites newer values; OR ABORT ends the statement on a constraint error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `races` SET `id` = ?,`name` = ?,`description` = ?,`date` = ?,`totalDistanceKm` = ?,`isDefault` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RaceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.date)
        statement.bindDouble(5, entity.totalDistanceKm)
        val _tmp: Int = if (entity.isDefault) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        // Parameter 9 repeats the id for WHERE. Since SET id uses the same value, the key stays
        // fixed and an unknown id changes no row.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Returns the row id SQLite reports for the insert, which gives a caller the key when it passed
   * id 0.
   */
  public override suspend fun insertRace(race: RaceEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfRaceEntity.insertAndReturnId(_connection, race)
    _result
  }

  /**
   * Runs the update adapter in a write transaction; the affected-row count from handle is
   * discarded, so a missing race is not reported.
   */
  public override suspend fun updateRace(race: RaceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfRaceEntity.handle(_connection, race)
  }

  /**
   * Same effect as deleteRaceById(race.id), but goes through the prepared delete adapter.
   */
  public override suspend fun deleteRace(race: RaceEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfRaceEntity.handle(_connection, race)
  }

  /**
   * Re-queries all races on every change to the table; date is text, so DESC orders by text
   * comparison of the stored strings.
   */
  public override fun getAllRaces(): Flow<List<RaceEntity>> {
    val _sql: String = "SELECT * FROM races ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("races")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index lookups happen once per emission, before stepping; a renamed column throws rather
        // than reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalDistanceKm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceKm")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RaceEntity> = mutableListOf()
        // Rows become RaceEntity objects in result order, so the list keeps the date ordering.
        while (_stmt.step()) {
          val _item: RaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalDistanceKm: Double
          _tmpTotalDistanceKm = _stmt.getDouble(_columnIndexOfTotalDistanceKm)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          // Stored as an integer; any non-zero value, such as 1 or 5, reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = RaceEntity(_tmpId,_tmpName,_tmpDescription,_tmpDate,_tmpTotalDistanceKm,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup that reads only the first row and returns null when no race has this id.
   */
  public override suspend fun getRaceById(raceId: Long): RaceEntity? {
    val _sql: String = "SELECT * FROM races WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalDistanceKm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceKm")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: RaceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalDistanceKm: Double
          _tmpTotalDistanceKm = _stmt.getDouble(_columnIndexOfTotalDistanceKm)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = RaceEntity(_tmpId,_tmpName,_tmpDescription,_tmpDate,_tmpTotalDistanceKm,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Flow version of getRaceById. It emits null while the race is absent, for example after it is
   * deleted, and emits the race again once a row with this id exists.
   */
  public override fun getRaceByIdFlow(raceId: Long): Flow<RaceEntity?> {
    val _sql: String = "SELECT * FROM races WHERE id = ?"
    return createFlow(__db, false, arrayOf("races")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalDistanceKm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceKm")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: RaceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTotalDistanceKm: Double
          _tmpTotalDistanceKm = _stmt.getDouble(_columnIndexOfTotalDistanceKm)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = RaceEntity(_tmpId,_tmpName,_tmpDescription,_tmpDate,_tmpTotalDistanceKm,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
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
   * COUNT(*) yields one row even for an empty table, giving 0; the else branch is a fallback for
   * when no row is stepped.
   */
  public override suspend fun getRaceCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM races"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed with toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by raw id without loading the entity; an id with no row is a no-op.
   */
  public override suspend fun deleteRaceById(raceId: Long): Unit {
    val _sql: String = "DELETE FROM races WHERE id = ?"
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
     * No converters are needed: every RaceEntity field binds as Long, Double or Text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
