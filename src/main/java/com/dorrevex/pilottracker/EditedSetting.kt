/*
 * Identifies the setting under edit, which decides where finishEditing stores the value.
 */
package com.dorrevex.pilottracker

enum class EditedSetting {deviceId, connectionAddress,connectionPort, gpsMeters, gpsDegrees, gpsSeconds, workingDays, startTime, endTime}
