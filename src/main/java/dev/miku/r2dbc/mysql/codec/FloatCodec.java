/*
 * Renders a float parameter with Float.toString for the trace parameter text; 2.0f gives "2.0".
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class FloatCodec {
    @Weaving
    private static class FloatParameter {
        private float value ;
        public String _param_() {
            return Float.toString(value);
        }
    }

}
