package com.landaria.utils;

public class UString {

    /** The log tag of a class: its simple name. */
    public static String makeTag(Class<?> cls) {
        // The package is left out, so classes of the same name in different packages share a tag.
        return cls.getSimpleName();
    }

    /** True for a non-null, non-empty string. */
    public static boolean stringExists(String str) {
        return str != null && !str.isEmpty();
    }

    /** True when every given string exists. */
    public static boolean stringsExist(String... strings) {
        // With no strings given the loop never runs and the answer is true.
        for (String str : strings) {
            if (!stringExists(str))
                return false;
        }
        return true;
    }
}
