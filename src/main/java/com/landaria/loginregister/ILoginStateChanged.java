/*
 * Callback that tells a listener the user's new login state.
 */
package com.landaria.loginregister;

public interface ILoginStateChanged {
    void onLoginStateChanged(boolean isLoggedIn);
}
