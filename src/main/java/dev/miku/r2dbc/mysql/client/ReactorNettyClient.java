/*
 * Exposes the client's connection context and Netty connection, so that MyClientAccess can read
 * the connection id and the remote address.
 */
package dev.miku.r2dbc.mysql.client;

import dev.miku.r2dbc.mysql.ConnectionContext;

import reactor.netty.Connection;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class ReactorNettyClient implements Client {
    private ConnectionContext context;
    private Connection connection;
    public ConnectionContext _conCtx() {
        return this.context;
    }
    public Connection _con() {
        return this.connection;
    }

}
