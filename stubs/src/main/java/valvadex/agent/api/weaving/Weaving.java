// Stand-in for the valvadex agent's API: marks a class to merge into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
