/*
 * Keeps the ordered points of each race's route in the route_points table. Two adapters built in
 * init handle single and batch inserts, which replace on key conflict, and delete by id. There is
 * no update method, so changing a point here means inserting it again with its existing id, which
 * OR REPLACE overwrites. Writes run in transactions via performSuspending, and
 * getPointsForRaceList reads once in read-only mode. getPointsForRace re-runs the same query
 * through createFlow whenever route_points changes, and both reads sort by sequence, so list order
 * is route order.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.RoutePointEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of RoutePointDao over the route_points table.
 */
public class RoutePointDao_Impl(
  __db: RoomDatabase,
) : RoutePointDao {
  /**
   * Database that all reads and writes of this DAO use.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfRoutePointEntity: EntityInsertAdapter<RoutePointEntity>

  private val __deleteAdapterOfRoutePointEntity: EntityDeleteOrUpdateAdapter<RoutePointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRoutePointEntity = object : EntityInsertAdapter<RoutePointEntity>() {
      // nullif maps id 0 to NULL, so a new point gets no explicit key. An existing id makes OR
      // REPLACE remove that row and write this one in its place.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `route_points` (`id`,`raceId`,`sequence`,`latitude`,`longitude`,`elevation`,`splitKm`,`label`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Bind order follows the column list; sequence is an Int widened with toLong, and
      // coordinates, elevation and splitKm are Doubles.
      protected override fun bind(statement: SQLiteStatement, entity: RoutePointEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.raceId)
        statement.bindLong(3, entity.sequence.toLong())
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        statement.bindDouble(6, entity.elevation)
        statement.bindDouble(7, entity.splitKm)
        statement.bindText(8, entity.label)
      }
    }
    this.__deleteAdapterOfRoutePointEntity = object : EntityDeleteOrUpdateAdapter<RoutePointEntity>() {
      // Only the point's id is used; deleting leaves the sequence numbers of the remaining points
      // unchanged.
      protected override fun createQuery(): String = "DELETE FROM `route_points` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RoutePointEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Returns the row id of the written point, which a caller that passed id 0 can keep as the new
   * key.
   */
  public override suspend fun insertPoint(point: RoutePointEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfRoutePointEntity.insertAndReturnId(_connection, point)
    _result
  }

  /**
   * The whole batch shares one transaction, so either every point in the list is written or, on an
   * exception, none is.
   */
  public override suspend fun insertPoints(points: List<RoutePointEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoutePointEntity.insert(_connection, points)
  }

  public override suspend fun deletePoint(point: RoutePointEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfRoutePointEntity.handle(_connection, point)
  }

  /**
   * Any change anywhere in route_points re-runs this query, so the emitted list can repeat
   * unchanged when another race's points change.
   */
  public override fun getPointsForRace(raceId: Long): Flow<List<RoutePointEntity>> {
    val _sql: String = "SELECT * FROM route_points WHERE raceId = ? ORDER BY sequence ASC"
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single parameter limits rows to the given race; ordering by sequence ascending turns
        // stored sequences 3, 1, 2 into the order 1, 2, 3.
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevation: Int = getColumnIndexOrThrow(_stmt, "elevation")
        val _columnIndexOfSplitKm: Int = getColumnIndexOrThrow(_stmt, "splitKm")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        // Points with equal sequence values come out in an order the query does not define.
        val _result: MutableList<RoutePointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoutePointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpSequence: Int
          // Stored as an integer and narrowed to Int.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevation: Double
          _tmpElevation = _stmt.getDouble(_columnIndexOfElevation)
          val _tmpSplitKm: Double
          _tmpSplitKm = _stmt.getDouble(_columnIndexOfSplitKm)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _item = RoutePointEntity(_tmpId,_tmpRaceId,_tmpSequence,_tmpLatitude,_tmpLongitude,_tmpElevation,_tmpSplitKm,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot of the same ordered points, read once in read-only mode; empty when the race has no
   * route.
   */
  public override suspend fun getPointsForRaceList(raceId: Long): List<RoutePointEntity> {
    val _sql: String = "SELECT * FROM route_points WHERE raceId = ? ORDER BY sequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevation: Int = getColumnIndexOrThrow(_stmt, "elevation")
        val _columnIndexOfSplitKm: Int = getColumnIndexOrThrow(_stmt, "splitKm")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<RoutePointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoutePointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaceId: Long
          _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevation: Double
          _tmpElevation = _stmt.getDouble(_columnIndexOfElevation)
          val _tmpSplitKm: Double
          _tmpSplitKm = _stmt.getDouble(_columnIndexOfSplitKm)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _item = RoutePointEntity(_tmpId,_tmpRaceId,_tmpSequence,_tmpLatitude,_tmpLongitude,_tmpElevation,_tmpSplitKm,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears a race's whole route in one statement inside a write transaction.
   */
  public override suspend fun deletePointsForRace(raceId: Long): Unit {
    val _sql: String = "DELETE FROM route_points WHERE raceId = ?"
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
     * No type converters are required, as every column binds as Long, Double or Text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
