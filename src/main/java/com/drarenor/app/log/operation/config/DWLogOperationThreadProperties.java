/*
 * Holds the sizes the writer reads once, in setThreadProperties, to build its executor, so later
 * changes to this object do not reach a pool that already exists.
 */
package com.drarenor.app.log.operation.config;

/**
 * Bound from dap.dwlog.operation.writer.thread: the pool on which the writer inserts the records.
 */
public class DWLogOperationThreadProperties {

	private int corePoolSize = 1;

	/**
	 * ThreadPoolExecutor throws IllegalArgumentException if this is below corePoolSize.
	 */
	private int maxPoolSize = 4;

	/**
	 * Bounds the queue of records waiting for insert; LinkedBlockingQueue throws
	 * IllegalArgumentException for a capacity below 1.
	 */
	private int queueCapacity = 1000;

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getQueueCapacity() {
		return queueCapacity;
	}

	public void setQueueCapacity(int queueCapacity) {
		this.queueCapacity = queueCapacity;
	}

	@Override
	public String toString() {
		return "DWLogOperationThreadProperties [corePoolSize=" + corePoolSize + ", maxPoolSize=" + maxPoolSize
				+ ", queueCapacity=" + queueCapacity + "]";
	}

}
