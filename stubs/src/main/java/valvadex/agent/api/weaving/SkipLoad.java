// Stand-in for the valvadex agent's API: marks a class that is never woven.
package valvadex.agent.api.weaving;

public @interface SkipLoad {
}
