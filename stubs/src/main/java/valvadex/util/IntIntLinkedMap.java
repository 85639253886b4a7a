// Stand-in for the valvadex agent's int map: 0 where absent, at most max entries, oldest dropped.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntIntLinkedMap extends LinkedHashMap<Integer, Integer> {
    private int max = Integer.MAX_VALUE;

    public IntIntLinkedMap setMax(int max) {
        this.max = max;
        return this;
    }

    public int get(int key) {
        Integer v = super.get(key);
        return v == null ? 0 : v;
    }

    protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
        return size() > max;
    }
}
