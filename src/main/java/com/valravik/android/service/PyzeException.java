package com.valravik.android.service;

/**
 * An SDK error with its numeric code, such as 1001 for a missing permission.
 */
public class PyzeException extends Exception {

    /**
     * The code is put in front of the message, e.g. code 1001 and "x" give "[1001] x".
     */
    public PyzeException(int code, String message) {
        super("[" + code + "] " + message);
    }
}
