// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.utils;

import java.util.Date;

public class EloDate {
    private static final long MS_1900 = -2208988800000L; // 1900-01-01 00:00 UTC

    // the date as minutes since 1900-01-01 00:00 UTC
    public static int parseDate(Date date) {
        return (int) Math.floorDiv(date.getTime() - MS_1900, 60000L);
    }
}
