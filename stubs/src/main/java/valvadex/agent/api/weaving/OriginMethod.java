// Stand-in for the valvadex agent's API: the weaver replaces each call with the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static <T> T call() {
        throw new IllegalStateException("not woven");
    }
}
