/*
 * Bit-flag levels for crash logging, each a distinct power of two, so they can be combined with
 * bitwise OR.
 */
package com.selnorix.application;

public interface CrashLoggingLevel {
    public static final int ERROR = 1; // 0x1
    public static final int WARNING = 2; // 0x2
    public static final int API = 4;
    public static final int PARSE = 8;
    public static final int VIDEO_CHAT = 16;
    public static final int ALL = 32767;
}
