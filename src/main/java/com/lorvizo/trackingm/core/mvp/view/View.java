/*
 * Base contract the other view interfaces here extend: connection and credential getters, an error
 * message callback, and callbacks for an invalid or restored session.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;

public interface View {
    String getServerType();

    String getServerDns();

    String getLogin();

    String getPassword();

    void showError(String error);

    void showInvalidSession();

    void showRestoreSession(Session session);
}
