package com.landaria.config.entities;

import java.util.regex.Pattern;

/**
 * The "login" section. Patterns are given as regex strings; an unset one matches nothing.
 */
public class ConfLogin {
    public boolean isEnabled = false;
    public boolean showLoginOnStart = false;
    public boolean showConnectScreenBackBtn = true;
    public boolean clearLibrariesOnLogout = false;
    public String loginUrl = "";
    public String loginFormInputId = "";
    public String signUpFormInputId = "";
    /**
     * A key left out leaves the Pattern null, so callers check for null before matching.
     */
    public Pattern logoutPattern;
    public Pattern signUpSuccessPattern;
    public Pattern loginPattern;
    public Pattern signUpPattern;
    public Pattern loginSuccessPattern;
}
