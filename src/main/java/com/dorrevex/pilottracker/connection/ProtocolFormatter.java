/*
 * Builds the text lines sent to the tracking server: a short line with only a device id, and a
 * data line from one PositionData. The data line carries UTC date and time, latitude and longitude
 * as degrees and minutes with hemisphere letters, speed, course and altitude. The tracker form
 * also carries extra fields, battery and an optional SOS flag. Fields are separated by ';' and
 * each line ends with CR LF.
 */
package com.dorrevex.pilottracker.connection;

import com.dorrevex.pilottracker.database.PositionData;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class ProtocolFormatter {

    /**
     * For device id 42 the line is #L#42;NA followed by CR LF.
     */
    public static String formatRequest(long deviceId) {
        return "#L#" + deviceId + ";NA" + "\r\n";
    }

    public static String formatRequest(boolean isTrackerType, PositionData positionData) {
        return formatRequest(isTrackerType, positionData, null, null);
    }

    public static String formatRequest(boolean isTrackerType, PositionData positionData, String alert) {
        return formatRequest(isTrackerType, positionData, alert, null);
    }

    private static String formatRequest(
            boolean isTrackerType, PositionData positionData, String alert, String serialNumber) {

        StringBuilder result = new StringBuilder(isTrackerType ? "#D#" : "#SD#");
        Calendar calendar =
                Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device language; the
        // formatter writes straight into result.
        Formatter formatter = new Formatter(result, Locale.ENGLISH);
        calendar.setTimeInMillis(positionData.getTime());

        formatter.format("%1$td%1$tm%1$ty;", calendar);
        formatter.format("%1$tH%1$tM%1$tS;", calendar);

        double lat = positionData.getLatitude();
        double lon = positionData.getLongitude();
        // Degrees are the whole part padded to three digits, and minutes are the fraction times
        // 60, printed to four places in seven characters: -12.5 gives 01230.0000;S;.
        formatter.format("%03d%07.4f;%c;",
                (int) Math.abs(lat), Math.abs(lat) % 1 * 60, lat < 0 ? 'S' : 'N');
        formatter.format("%03d%07.4f;%c;",
                (int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? 'W' : 'E');

        // Speed is multiplied by 1.943844 before printing, so 10.0 becomes 19.44.
        formatter.format("%.2f;%.2f;", positionData.getSpeed() * 1.943844, positionData.getCourse());
        formatter.format("%.2f;", positionData.getAltitude());

        // Only the tracker form adds five NA fields and the parameter list; otherwise alert is
        // ignored and the line ends after altitude.
        if (isTrackerType) {
            formatter.format("%s;", "NA");
            formatter.format("%s;", "NA");
            formatter.format("%s;", "NA");
            formatter.format("%s;", "NA");
            formatter.format("%s;", "NA");

            formatter.format("Battery:2:%.2f",positionData.getBattery());
            if (alert != null) {
                formatter.format(",SOS:1:1");
            }
            if (serialNumber != null) {
                formatter.format(",Serial:3:%s", serialNumber);
            }
        }
        formatter.format("%s", "\r\n");
        formatter.close();

        return result.toString();
    }
}
