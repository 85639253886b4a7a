/*
 * Renders a long parameter with Long.toString for the trace parameter text; 42L gives "42".
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class LongCodec {
    @Weaving
    private static class LongParameter {
        private long value ;
        public String _param_() {
            return Long.toString(value);
        }
    }
}
