/*
 * Callback asked to redirect, given the redirect kind and its parameters.
 */
package com.landaria.redirect;

import java.util.Map;

public interface IRedirect {
    void onRedirectRequired(TRedirect redirectType, Map<String, String> redirectParamsMap);
}
