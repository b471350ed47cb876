package io.arenadata.adbm.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stanza names are {@code <prefix><segmentId>-tl<timelineId>}, e.g. "adb-seg-1-tl1" for the
 * master (content -1) and "adb-seg0-tl1" for segment 0 with the prefix "adb-seg".
 */
public final class Utils {
    private static final Pattern SEGMENT_ID = Pattern.compile("^\\D*?(-?\\d+)");
    private static final Pattern TIMELINE_ID = Pattern.compile("-tl(\\d+)$");

    public static int getSegmentIdFromStanza(String stanzaPrefix, String stanzaName) {
        String rest = stanzaPrefix != null && stanzaName.startsWith(stanzaPrefix)
                ? stanzaName.substring(stanzaPrefix.length())
                : stanzaName;
        return Integer.parseInt(find(SEGMENT_ID, rest, stanzaName));
    }

    public static int getTimelineIdFromStanza(String stanzaName) {
        return Integer.parseInt(find(TIMELINE_ID, stanzaName, stanzaName));
    }

    /**
     * The host name up to its first dot: "sdw1.example.com" gives "sdw1"; null stays null.
     */
    public static String getShortName(String hostname) {
        if (hostname == null) {
            return null;
        }
        int dot = hostname.indexOf('.');
        return dot > 0 ? hostname.substring(0, dot) : hostname;
    }

    private static String find(Pattern pattern, String text, String stanzaName) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Unexpected stanza name: " + stanzaName);
        }
        return matcher.group(1);
    }

    private Utils() {
    }
}
