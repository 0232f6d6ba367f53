/*
 * Enum pairing each audio constant with its lowercase Content-Type string; parse looks the
 * constants up by that string.
 */
package com.torrorio.httpcanary.model;

import java.util.Locale;

/** The audio types a preview tells apart, by their Content-Type. */
public enum MimeType {
    OGA("audio/ogg"),
    M3U8("audio/mpegurl"),
    WAV("audio/wav"),
    X_WAV("audio/x-wav"),
    WAVE("audio/wave"),
    OPUS("audio/opus"),
    AAC("audio/aac"),
    X_AAC("audio/x-aac"),
    APE("audio/ape"),
    WEBM_AUDIO("audio/webm"),
    FLAC("audio/flac"),
    /** Any other type, or none. */
    OTHER(null);

    private final String type;

    MimeType(String type) {
        this.type = type;
    }

    /** The type of a Content-Type value, its parameters left out; OTHER when it is none of these. */
    public static MimeType parse(String contentType) {
        if (contentType != null) {
            // Parameters, surrounding spaces and case are dropped; for example, "Audio/OGG;
            // codecs=opus" becomes "audio/ogg" and gives OGA.
            String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            for (MimeType mimeType : values()) {
                if (type.equals(mimeType.type)) {
                    return mimeType;
                }
            }
        }
        // The type of OTHER is null, so the loop never matches it; it is returned only here, for a
        // null or unknown type.
        return OTHER;
    }
}
