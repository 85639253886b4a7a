/*
 * Measures how rows are fetched from a result. map takes the pending SQL step from the local trace
 * context and records a start time. processRow counts each row. results reports that count and the
 * elapsed milliseconds once its stream ends. These methods share the ctx, step, rs_count and
 * rs_stime fields, so nothing is reported unless map found a step first.
 */
package dev.miku.r2dbc.mysql;

import dev.miku.r2dbc.mysql.message.server.RowMessage;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiFunction;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SynchronousSink;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
public class MySqlResult {
	
	
	public <T> Publisher<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
        ctx = TraceContextManager.getLocalContext();
        if( ctx != null ) {
        	rs_stime = System.nanoTime();
        	step = ctx.rs_async_sql;
    		// Clearing the slot gives the step to this result alone, so a later result cannot
    		// report the same step again.
    		ctx.rs_async_sql = null;
        }
        
        return OriginMethod.call();
    }
	TraceContext ctx;
	SqlStepX step;
	int rs_count;
	long rs_stime;
    private Flux<ServerMessage> results() {
        Flux<ServerMessage> out = OriginMethod.call();

        // Reports the fetch once the result stream has finished
        return out.doFinally(s->{
        	// complete/cancel/error
        	if( step != null) {
        		// Nanoseconds divided by 1,000,000 give whole milliseconds; for example, 2,500,000
        		// ns becomes 2.
        		int ftime = (int)((System.nanoTime()-rs_stime)/1000000);
        		TxSql.fetch(ctx, step.dbc, step.hash, rs_count, ftime);
        	}
        });
    }

    private <T> void processRow(RowMessage message, SynchronousSink<T> sink, BiFunction<Row, RowMetadata, ? extends T> f) {
        // The count is taken before OriginMethod.call(), so it includes rows whose processing then
        // fails.
        rs_count++;
        OriginMethod.call();
    }
    
}
