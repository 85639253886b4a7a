// Stand-in for the valvadex agent's reading of a class's static constants of one type.
package valvadex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class ClassUtil {
    public static IntKeyMap<String> getConstantValueMap(Class<?> c, Class<?> type) {
        IntKeyMap<String> map = new IntKeyMap<String>();
        for (Map.Entry<String, Integer> e : getConstantKeyMap(c, type).entrySet()) {
            map.put(e.getValue(), e.getKey());
        }
        return map;
    }

    public static StringIntMap getConstantKeyMap(Class<?> c, Class<?> type) {
        StringIntMap map = new StringIntMap();
        try {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    map.put(f.getName(), ((Number) f.get(null)).intValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
