package com.sonyericsson.android.ambienttime.util;

/**
 * Common methods.
 *
 */
public class Common {
    private static final String CLASS_NAME = "Common";

    /**
     * Trace caught exception.
     * @param tag TAG
     * @param ex Erro information
     */
    @SuppressWarnings("unused")
    public static void traceException(String tag, Exception ex) {
        // Reads the stack trace and discards it. Nothing is logged, and any exception thrown here
        // is swallowed.
        try {
            // DO NOTHING.
            StackTraceElement[] el = ex.getStackTrace();
            for (int i = 0; i < el.length; i++) { }
        } catch (Exception e) { }
    }

    /**
     * Trace caught error.
     * @param tag TAG
     * @param er Error information
     */
    @SuppressWarnings("unused")
    public static void traceError(String tag, Error er) {
        // Same as traceException: there is no output, and an exception while reading is passed to
        // traceException.
        try {
            // DO NOTHING.
            StackTraceElement[] el = er.getStackTrace();
            for (int i = 0; i < el.length; i++) { }

        } catch (Exception ex) {
            traceException(CLASS_NAME, ex);
        }
    }

    /**
     * Return length of string of int type number.
     * @param number number to be calculated.
     * @return The length of string of int type
     */
    public static int getStringLength(int number) {
        // The minus sign is counted: -42 gives 3, and 0 gives 1.
        return String.valueOf(number).length();
    }

}
