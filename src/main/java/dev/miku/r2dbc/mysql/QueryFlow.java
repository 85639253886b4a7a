/*
 * Times MySQL query execution for tracing. Each execute overload reads the local trace context,
 * gets the query flux from OriginMethod.call(), and passes it to end together with the SQL text
 * and the joined parameters. end adds two hooks. On subscription, the elapsed time is recorded as
 * a SQL step, and that step is left in ctx.rs_async_sql for the result reader to pick up. On
 * error, the step is recorded with the throwable and the slot is cleared. When there is no trace
 * context, the flux is returned unchanged.
 */
package dev.miku.r2dbc.mysql;

import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;
import dev.miku.r2dbc.mysql.codec.MyCodecAccess;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
public class QueryFlow {
	
	static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		Flux<Flux<ServerMessage>> out = OriginMethod.call();
		if( ctx == null ) {
			return out;
		}
		// stime is read after the flux is built, so the reported time runs from here until the
		// flux is subscribed.
		long stime = ctx.getElapsedTime();
		return end(client, out, ctx, sql, null, stime);
	}

	static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		Flux<Flux<ServerMessage>> out = OriginMethod.call();
		if( ctx == null) {
			return out;
		}
		// The values of every binding go into one comma-separated string; a failure while
		// formatting keeps whatever was appended up to that point.
		StringBuilder param = new StringBuilder();
		try {
			for(int i=0;i<bindings.size();i++) {
				Binding b = bindings.get(i);
				MyCodecAccess.toString(param, b.getParameters());
			} 
		} catch(Throwable e) {
		}
		long stime = ctx.getElapsedTime();
		return end(client, out, ctx, sql, param.toString(), stime);
	}
	

	static Flux<Flux<ServerMessage>> execute(Client client, TextQuery query, List<Binding> bindings) {
		TraceContext ctx = TraceContextManager.getLocalContext();

		// The SQL text and parameters are built before the context is checked, so this work
		// happens even when nothing is traced.
		StringBuilder sql = new StringBuilder();
		StringBuilder param = new StringBuilder();
			try {
				List<String> sqls = query.getSqlParts();
				for(int i=0;i<sqls.size();i++) {
					// A ? is placed between parts, so ["SELECT * FROM t WHERE a=", ""] becomes
					// "SELECT * FROM t WHERE a=?".
					if (i > 0) {
						sql.append("?");
					}
					sql.append(sqls.get(i));
				}
				for(int i=0;i<bindings.size();i++) {
					Binding b = bindings.get(i);
					MyCodecAccess.toString(param, b.getParameters());
				} 
			}catch( Throwable t) {
				t.printStackTrace();
			}
		Flux<Flux<ServerMessage>> out = OriginMethod.call();
		if( ctx == null) {
			return out;
		}
		long stime = ctx.getElapsedTime();
		return end(client, out, ctx, sql.toString(), param.toString(), stime);
	}
	
	protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> out, 
			TraceContext ctx, String sql, String param, long stime) {
		return out.doOnSubscribe(subscription -> {
			try {
				if( ctx != null ) {
					long etime = ctx.getElapsedTime();
					// The difference between two context elapsed readings is narrowed to int
					// before it is recorded.
					int elapsed = (int) (etime - stime);
					int dbc = MyClientAccess.getDBC(client);
					SqlStepX step = TxSql.sql(ctx, dbc, sql, param, elapsed, null);
					// MySqlResult.map takes this step and clears the slot, which links the query
					// to the rows fetched later.
					ctx.rs_async_sql = step;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}).doOnError(thr->{
			try {
				if( ctx != null ) {
					long etime = ctx.getElapsedTime();
					int elapsed = (int) (etime - stime);
					int dbc = MyClientAccess.getDBC(client);
					TxSql.sql(ctx, dbc, sql, param, elapsed, thr);
					// Clearing the slot stops a failed query's step from being picked up by a
					// result reader.
					ctx.rs_async_sql = null;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}
}
