/*
 * Formats parameter arrays as comma-separated trace text, and holds lookup tables built from the
 * short constants in DataTypes.
 */
package dev.miku.r2dbc.mysql.codec;

import dev.miku.r2dbc.mysql.Parameter;
import dev.miku.r2dbc.mysql.constant.DataTypes;

import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringIntMap;

public class MyCodecAccess {
    public static StringBuilder toString(StringBuilder sb, Parameter[] ps) {
        if( ps == null)
            return sb ;
        for (int i = 0; i < ps.length; i++) {
            // The separator depends on the builder's length, not on the index, so calls that share
            // one builder extend a single list: [1,2] followed by [3] gives "1,2,3".
            if( sb.length() > 0) {
                sb.append(',');
            }
            if( ps[i] instanceof AbstractParameter) {
                AbstractParameter p = (AbstractParameter) ps[i];
                sb.append(p._param_());
            }else{
                // Null slots, and any parameter not derived from AbstractParameter, are written as
                // the word null.
                sb.append("null");
            }
        }
        return sb;
    }

    /**
     * Maps each DataTypes short constant to a string and is read by AbstractParameter._param_.
     */
    public static IntKeyMap<String> values = ClassUtil.getConstantValueMap(DataTypes.class, short.class);
    public static StringIntMap names = ClassUtil.getConstantKeyMap(DataTypes.class, short.class);

    public static String toString(Parameter[] ps) {
        if( ps == null)
            return "";
        return toString(new StringBuilder(),ps).toString() ;
    }
}
