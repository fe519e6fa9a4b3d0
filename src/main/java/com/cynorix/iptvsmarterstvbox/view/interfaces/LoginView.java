/*
 * Callbacks a login screen implements: the login result or its error, network and account errors,
 * messages, and a loading indicator it shows and hides.
 */
package com.cynorix.iptvsmarterstvbox.view.interfaces;

import com.cynorix.iptvsmarterstvbox.model.response.LoginResponse;

public interface LoginView {
    void onLoginResult(LoginResponse result, String error);

    void onNetworkError(String errorType);

    void showAccountError(String expDate);

    void showMessage(String message);

    void showLoading();

    void hideLoading();
}
