package com.rallenex.Moonlight.Core;

/**
 * Checked exception of the Moonlight services, with an optional numeric code.
 */
public class MoonlightException extends Exception {

    private final int code;

    public MoonlightException(String message) {
        this(0, message);
    }

    public MoonlightException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
