/*
 * Renders a parameter as the string that MyCodecAccess.values holds for its getType() code.
 */
package dev.miku.r2dbc.mysql.codec;

import dev.miku.r2dbc.mysql.Parameter;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class AbstractParameter implements Parameter {
    
    public String _param_() {
        return MyCodecAccess.values.get(getType());
    }
}
