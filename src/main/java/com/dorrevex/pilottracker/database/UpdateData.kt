/*
 * Holds one named string value, with a single row per dataType.
 */
package com.dorrevex.pilottracker.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UpdateData(
        @PrimaryKey val dataType: String,
        val dataValue: String
)
