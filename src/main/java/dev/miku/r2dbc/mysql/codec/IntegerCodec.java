/*
 * Renders an int parameter with Integer.toString for the trace parameter text; -7 gives "-7".
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class IntegerCodec {
    @Weaving
    private static class IntParameter {
        private int value ;
        public String _param_() {
            return Integer.toString(value);
        }
    }
}
