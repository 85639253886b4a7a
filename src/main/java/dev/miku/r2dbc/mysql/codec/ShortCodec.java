/*
 * Renders a short parameter with Short.toString for the trace parameter text; a value of 5 gives
 * "5".
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class ShortCodec {
    @Weaving
    private static class ShortParameter {
        private short value ;
        public String _param_() {
            return Short.toString(value);
        }
    }
}
