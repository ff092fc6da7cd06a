/*
 * Defines the Room database over four entity tables at schema version 3, with one abstract DAO
 * getter per table; build opens it through Room's builder under NAME unless another file name is
 * passed.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.LayerEntity
import com.example.data.model.LayerItemEntity
import com.example.data.model.RaceEntity
import com.example.data.model.RoutePointEntity

@Database(
    entities = [RaceEntity::class, RoutePointEntity::class, LayerEntity::class, LayerItemEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun raceDao(): RaceDao
    abstract fun routePointDao(): RoutePointDao
    abstract fun layerDao(): LayerDao
    abstract fun layerItemDao(): LayerItemDao

    companion object {
        /**
         * Default file name; passing another name to build opens a separate database file.
         */
        const val NAME = "rutalog_marathon.db"

        /** Room finds the hand-written [AppDatabase_Impl] by name (no annotation processor in this build). */
        fun build(context: Context, name: String = NAME): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, name).build()
    }
}
