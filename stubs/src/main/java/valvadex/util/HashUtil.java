// Stand-in for the valvadex agent's hash of texts.
package valvadex.util;

public class HashUtil {
    public static int hash(String s) {
        return s.hashCode();
    }
}
