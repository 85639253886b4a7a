// Stand-in for the valvadex agent's API: records SQL steps and fetches on a trace context.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

public class TxSql {
    public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable thr) {
        SqlStepX step = new SqlStepX();
        step.dbc = dbc;
        step.hash = HashUtil.hash(sql);
        step.sql = sql;
        step.param = param;
        step.elapsed = elapsed;
        step.error = thr;
        ctx.steps.add(step);
        return step;
    }

    public static void fetch(TraceContext ctx, int dbc, int hash, int rows, int time) {
        SqlStepX step = new SqlStepX();
        step.dbc = dbc;
        step.hash = hash;
        step.fetch = rows;
        step.fetchTime = time;
        ctx.steps.add(step);
    }
}
