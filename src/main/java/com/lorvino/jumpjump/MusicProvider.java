/*
 * Describes where downloadable tracks come from: fetchTrack returns one Track, whose streamUrl
 * MusicController downloads and whose title, artist and license name it stores for attribution.
 */
package com.lorvino.jumpjump;

public interface MusicProvider {
    final class Track {
        public final String title;
        public final String artist;
        public final String streamUrl;
        public final String licenseName;
        public final String licenseUrl;
        public final long size;

        public Track(String title, String artist, String streamUrl,
                     String licenseName, String licenseUrl, long size) {
            this.title = title;
            this.artist = artist;
            this.streamUrl = streamUrl;
            this.licenseName = licenseName;
            this.licenseUrl = licenseUrl;
            this.size = size;
        }
    }

    Track fetchTrack() throws Exception;
}
