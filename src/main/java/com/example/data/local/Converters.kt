/*
 * Room type converters that store ItemStatus in a TEXT column as its constant name and turn a
 * stored name back into the constant.
 */
package com.example.data.local

import androidx.room.TypeConverter
import com.example.data.model.ItemStatus

class Converters {
    @TypeConverter
    fun fromItemStatus(status: ItemStatus): String {
        // Because the stored value is the constant's name, renaming a constant makes older rows
        // read back as PENDIENTE.
        return status.name
    }

    @TypeConverter
    fun toItemStatus(value: String): ItemStatus {
        // Unknown stored names fall back to PENDIENTE
        return try {
            ItemStatus.valueOf(value)
        } catch (e: Exception) {
            ItemStatus.PENDIENTE
        }
    }
}
