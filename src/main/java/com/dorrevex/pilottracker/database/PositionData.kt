/*
 * Holds one location fix plus a battery value, stored as a queued row.
 */
package com.dorrevex.pilottracker.database

import android.location.Location

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PositionData(
        val time: Long,
        val latitude: Double,
        val longitude: Double,
        val altitude: Double,
        val speed: Double,
        val course: Double,
        val battery: Double
) {

    /**
     * 10 m/s becomes about 19.44 knots.
     */
    constructor(location: Location, battery: Double) : this(
            location.time,
            location.latitude,
            location.longitude,
            location.altitude,
            // m/s to knots
            location.speed * 1.943844,
            location.bearing.toDouble(),
            battery
    )

    /**
     * The id is declared outside the constructor, so data-class equality ignores it. Zero lets
     * Room assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
