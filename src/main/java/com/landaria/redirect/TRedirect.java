/*
 * Kinds of redirect; only a URL redirect is defined.
 */
package com.landaria.redirect;

public enum TRedirect {
    URL
}
