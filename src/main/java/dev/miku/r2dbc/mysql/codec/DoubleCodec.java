/*
 * Renders a double parameter with Double.toString for the trace parameter text; for example, 1.5
 * becomes "1.5".
 */
package dev.miku.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class DoubleCodec {
    @Weaving
    private static class DoubleParameter {

        private double value ;
        public String _param_() {
            return Double.toString(value);
        }
    }
}
