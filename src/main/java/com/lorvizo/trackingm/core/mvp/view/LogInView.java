/*
 * Login screen contract: it only receives a server list and a Session, while credentials come
 * through the inherited View getters.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;

import java.util.List;

public interface LogInView extends View {
    void showServers(List<Server> servers);
    void showSession(Session session);
}
