// Stand-in for the valvadex agent's trace context: the steps recorded while one trace runs.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public class TraceContext {
    public SqlStepX rs_async_sql;
    public final List<SqlStepX> steps = Collections.synchronizedList(new ArrayList<SqlStepX>());
    private final long start = System.currentTimeMillis();

    public long getElapsedTime() {
        return System.currentTimeMillis() - start;
    }
}
