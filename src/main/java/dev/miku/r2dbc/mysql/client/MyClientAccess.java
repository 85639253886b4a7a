/*
 * Maps a MySQL client to a hash of its server URL for trace records. For a ReactorNettyClient, the
 * URL is built from the channel's remote address, then hashed, registered with DataTextAgent, and
 * cached under the connection id. Any other client, or any failure along the way, falls back to
 * one fixed URL, whose hash is cached in a static field. A registered reset clears both caches.
 */
package dev.miku.r2dbc.mysql.client;

import dev.miku.r2dbc.mysql.ConnectionContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import reactor.netty.Connection;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class MyClientAccess {
    /**
     * Maps connection id to URL hash and is capped by setMax(1000); a lookup that returns 0 is
     * treated as a miss.
     */
    static IntIntLinkedMap map = new IntIntLinkedMap().setMax(1000);
	/**
	 * Zero means the fallback hash has not been computed since the last reset.
	 */
	static int mysql_r2dbc=0;
	static {
		DataTextAgent.resets.put("dev.miku.r2dbc.mysql.client", new Runnable() {
			public void run() {
				mysql_r2dbc=0;
				map.clear();
			}
		});
	}
    // Resolves the database url hash of a client, cached per connection id
    public static int getDBC(Client c) {
        if( c instanceof ReactorNettyClient ) {
            try {
            	ReactorNettyClient rc = (ReactorNettyClient) c;
                ConnectionContext cctx = rc._conCtx();
                int conId = cctx.getConnectionId();
                int dbc_hash = map.get(conId);
            	if( dbc_hash != 0) {
            		return dbc_hash;
            	}
            	
            	Connection con = rc._con();
                InetSocketAddress addr = (InetSocketAddress) (con.channel().remoteAddress());
                InetAddress host = addr.getAddress();
                String url;
                if (host instanceof Inet4Address) {
                    url = new StringBuilder("r2dbcs:mysql://").append(host.getHostAddress()).append(":").append(addr.getPort()).toString();
                } else {
                    // IPv6 Address
                    url = new StringBuilder("r2dbcs:mysql://").append(addr).toString();
                }
                
                dbc_hash = HashUtil.hash(url);
                DataTextAgent.dbc(dbc_hash,url);
                // Caching by connection id means later queries on the same connection skip
                // building the address and registering it again.
                map.put(conId,dbc_hash);
                return dbc_hash;
            } catch (Throwable t) {
            }
        }
    	if( mysql_r2dbc != 0) {
    		return mysql_r2dbc;
    	}
        String url = "r2dbcs:mysql://dev.miku";
        int dbc_hash = HashUtil.hash(url);
        DataTextAgent.dbc(dbc_hash,url);
        mysql_r2dbc = dbc_hash;
		return mysql_r2dbc;
    }
}
