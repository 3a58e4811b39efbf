/*
 * Queues each LogOperation on a bounded ThreadPoolExecutor and inserts it as one row of
 * dw_log_operation through a JDBC DataSource. setThreadProperties builds the pool and
 * setDataSource supplies connections, and both must run before write. The rejection handler and
 * the catch in insert only log, so neither a dropped record nor a failed insert propagates to the
 * caller of write. shutdown lets queued records drain when the context closes.
 */
package com.drarenor.app.log.operation.concurrent;

import com.drarenor.app.log.operation.config.DWLogOperationThreadProperties;
import com.obnenia.component.log.operation.api.LogOperation;
import com.obnenia.component.log.operation.api.LogOperationWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inserts each record as one row of the table in dw-log-operation.sql, on a thread pool, so that
 * neither a slow database nor a failed insert reaches the logged call.
 */
public class DWLogOperationWriter implements LogOperationWriter {

	private static final Log LOGGER_ = LogFactory.getLog(DWLogOperationWriter.class);

	private static final String INSERT_SQL = "INSERT INTO dw_log_operation (class_name, method_name, arguments, "
			+ "start_time, elapsed_millis, error_message) VALUES (?, ?, ?, ?, ?, ?)";

	private DataSource dataSource;

	private ThreadPoolExecutor executor;

	public void setThreadProperties(DWLogOperationThreadProperties threadProperties) {
		// Threads beyond the core size start only when the queue refuses a record. With the
		// defaults 1, 4 and 1000, a second thread starts once 1000 records are already waiting.
		// Idle extra threads end after 60 seconds. The handler logs and discards a record when the
		// queue and the pool are full, or after shutdown.
		this.executor = new ThreadPoolExecutor(threadProperties.getCorePoolSize(), threadProperties.getMaxPoolSize(),
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(threadProperties.getQueueCapacity()),
				(task, pool) -> LOGGER_.warn("dw-log-operation-writer: queue full or shut down, a record is dropped"));
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void write(LogOperation operation) {
		executor.execute(() -> insert(operation));
	}

	private void insert(LogOperation operation) {
		// Each record borrows its own connection, and try-with-resources closes the statement and
		// connection even when the insert fails.
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, operation.className());
			statement.setString(2, operation.methodName());
			statement.setString(3, operation.arguments());
			// startTime holds epoch milliseconds, taken from System.currentTimeMillis in the
			// interceptor.
			statement.setTimestamp(4, new Timestamp(operation.startTime()));
			statement.setLong(5, operation.elapsedMillis());
			statement.setString(6, operation.errorMessage());
			statement.executeUpdate();
		} catch (SQLException e) {
			LOGGER_.error("dw-log-operation-writer: cannot insert " + operation, e);
		}
	}

	/**
	 * Called by Spring when the context closes: the records already handed in are written first.
	 */
	public void shutdown() throws InterruptedException {
		executor.shutdown();
		// Returns after at most 30 seconds, even if records are still queued.
		executor.awaitTermination(30L, TimeUnit.SECONDS);
	}

}
