/*
 * Static helpers: a network check through the application singleton's context, and loose
 * converters that turn a boxed Integer, Float, Double or Boolean, or a String, into an int, float,
 * double, boolean or String. Each converter tests the input's runtime type in a fixed order,
 * converts through its string form, and falls back to 0, false or an empty string for null, for
 * any other type, or for a string it cannot parse.
 */
package com.selnorix.application.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnorix.application.Base;

public class Utils {

    /**
     * Проверка состояния интернет соединения
     *
     * @return boolean
     */
    public static boolean isConnectedToInternet() {
        // Starts as true, so the method reports a connection when no ConnectivityManager is
        // available.
        boolean isConnected = true;
        ConnectivityManager manager = (ConnectivityManager) Base.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = (manager.getActiveNetworkInfo());
            // No active network means a null NetworkInfo, which gives false.
            isConnected = networkInfo != null && networkInfo.isConnected();
        }
        return isConnected;
    }

    /**
     * Конвертация input в int
     *
     * @param input data
     * @return int
     */
    public static int toInt(Object input) {
        int output = 0;
        if (input instanceof Integer) {
            // String.valueOf of an Integer is always a valid int literal, so this parse cannot
            // throw.
            output = Integer.parseInt(String.valueOf(input));
        } else if (input instanceof Float) {
            // The cast truncates toward zero: 2.9f gives 2 and -2.9f gives -2. NaN gives 0, and
            // values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
            output = ((int) Float.parseFloat(String.valueOf(input)));
        } else if (input instanceof Double) {
            output = ((int) Double.parseDouble(String.valueOf(input)));
        } else if (input instanceof Boolean) {
            // true gives 1; false leaves the default 0.
            if (Boolean.parseBoolean(String.valueOf(input))) {
                output = 1;
            }
        } else if (input instanceof String) {
            try {
                // Only plain integer text parses: "42" gives 42, while "4.5", " 42" or null text
                // throw and fall back to 0.
                output = Integer.parseInt(String.valueOf(input));
            } catch (final NumberFormatException e) {
                output = 0;
            }
        }
        return output;
    }

    /**
     * Конвертация input в float
     *
     * @param input data
     * @return float
     */
    public static float toFloat(Object input) {
        float output = 0f;
        if (input instanceof Integer) {
            // Widening an int to float can lose precision above 2^24, for example 16777217 becomes
            // 16777216f.
            output = Integer.parseInt(String.valueOf(input));
        } else if (input instanceof Float) {
            output = Float.parseFloat(String.valueOf(input));
        } else if (input instanceof Double) {
            // Narrowing rounds to the nearest float, and doubles beyond the float range become
            // Infinity.
            output = (float) Double.parseDouble(String.valueOf(input));
        } else if (input instanceof Boolean) {
            if (Boolean.parseBoolean(String.valueOf(input))) {
                output = 1f;
            }
        } else if (input instanceof String) {
            try {
                // Float.parseFloat trims surrounding whitespace and accepts decimals and "NaN", so
                // " 4.5 " gives 4.5f and "abc" gives 0f.
                output = Float.parseFloat(String.valueOf(input));
            } catch (final NumberFormatException e) {
                output = 0f;
            }
        }
        return output;
    }

    /**
     * Конвертация input в double
     *
     * @param input data
     * @return double
     */
    public static double toDouble(Object input) {
        double output = 0;
        if (input instanceof Integer) {
            output = Integer.parseInt(String.valueOf(input));
        } else if (input instanceof Float) {
            // Widening keeps the float's binary value, so 0.1f becomes 0.10000000149011612 rather
            // than 0.1.
            output = Float.parseFloat(String.valueOf(input));
        } else if (input instanceof Double) {
            output = Double.parseDouble(String.valueOf(input));
        } else if (input instanceof Boolean) {
            if (Boolean.parseBoolean(String.valueOf(input))) {
                output = 1;
            }
        } else if (input instanceof String) {
            try {
                output = Double.parseDouble(String.valueOf(input));
            } catch (final NumberFormatException e) {
                output = 0;
            }
        }
        return output;
    }

    /**
     * Конвертация input в boolean
     *
     * @param input data
     * @return boolean
     */
    public static boolean toBoolean(Object input) {
        boolean output = false;
        if (input instanceof Integer) {
            // Any nonzero value is true, for example -3.
            output = Integer.parseInt(String.valueOf(input)) != 0;
        } else if (input instanceof Float) {
            // NaN compares unequal to 0f, so NaN gives true.
            output = Float.parseFloat(String.valueOf(input)) != 0f;
        } else if (input instanceof Double) {
            output = Double.parseDouble(String.valueOf(input)) != 0;
        } else if (input instanceof Boolean) {
            output = Boolean.parseBoolean(String.valueOf(input));
        } else if (input instanceof String) {
            try {
                // Only "true" in any letter case gives true; "1" or "yes" give false.
                output = Boolean.parseBoolean(String.valueOf(input));
            } catch (final NumberFormatException e) {
                output = false;
            }
        }
        return output;
    }

    /**
     * Конвертация input в String
     *
     * @param input data
     * @return String
     */
    public static String toString(Object input) {
        // Null and types not listed here, such as Long, give this empty string.
        String output = "";
        if (input instanceof String) {
            // Every branch uses String.valueOf, so 1.0f gives "1.0" and true gives "true".
            output = String.valueOf(input);
        } else if (input instanceof Integer) {
            output = String.valueOf(input);
        } else if (input instanceof Float) {
            output = String.valueOf(input);
        } else if (input instanceof Double) {
            output = String.valueOf(input);
        } else if (input instanceof Boolean) {
            output = String.valueOf(input);
        }
        return output;
    }
}
