/*
 * Renders a string parameter through toString, and writes the word null when the value is null.
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class StringCodec {
    @Weaving
    private static class StringParameter {
        private CharSequence value;
        public String _param_() {
            return value == null ? "null" : value.toString();
        }
    }
}
