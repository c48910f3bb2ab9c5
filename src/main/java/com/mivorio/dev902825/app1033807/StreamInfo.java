/*
 * Turns one status page into seven fields: parse() takes the text inside the first body element,
 * splits off six integers and keeps the remainder as the song title. Every failure gives the
 * shared EMPTY instance rather than an exception or null, so callers can test for no data against
 * empty().
 */
package com.mivorio.dev902825.app1033807;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast server's status line, as its /7.html serves it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    /**
     * Lazy, case-insensitive and spanning line breaks, so an upper-case BODY tag works and the
     * first closing tag ends the match.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    /**
     * 1 while the source is connected, 0 when it is not.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one object that stands for no stream data; callers compare against it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The song title may hold commas, so it is everything after the sixth one. A page with no
     * body, fewer than six numbers or a field that is not a number gives empty().
     */
    static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return EMPTY;
        }
        // The limit of 7 keeps commas in the title: 12,1,40,100,30,128,Song, Part 2 yields the
        // title Song, Part 2.
        String[] fields = body.group(1).trim().split(",", 7);
        // Exactly six fields are accepted and give an empty title.
        if (fields.length < 6) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            // Spaces around a number are trimmed; 1.5 or an empty field throws and gives EMPTY.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6].trim() : "");
    }
}
