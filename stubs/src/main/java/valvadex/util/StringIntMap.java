// Stand-in for the valvadex agent's map from text to int.
package valvadex.util;

import java.util.HashMap;

public class StringIntMap extends HashMap<String, Integer> {
}
