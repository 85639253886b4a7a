// Stand-in for the valvadex agent's map with int keys.
package valvadex.util;

import java.util.HashMap;

public class IntKeyMap<V> extends HashMap<Integer, V> {
    public V get(int key) {
        return super.get(key);
    }
}
