package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Server;

import java.util.List;

/**
 * Screen that receives the list of available servers.
 */
public interface LogoView extends View {
    void showServers(List<Server> servers);
}
