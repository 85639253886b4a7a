// Stand-in for the valvadex agent's text registry: texts by hash, and hooks run on a reset.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
    public static final Map<String, Runnable> resets = new ConcurrentHashMap<String, Runnable>();
    public static final Map<Integer, String> dbcs = new ConcurrentHashMap<Integer, String>();

    public static void dbc(int hash, String url) {
        dbcs.put(hash, url);
    }

    public static void reset() {
        dbcs.clear();
        for (Runnable r : resets.values()) {
            r.run();
        }
    }
}
