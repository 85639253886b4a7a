/*
 * Exposes the parameter array as it is, and its length, giving zero when the array is null.
 */
package dev.miku.r2dbc.mysql;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class Binding {
	private Parameter[] values;

    public int size() {
        return values == null ? 0 : values.length;
    }

    public Parameter[] getParameters() {
        return values ;
    }
}
