package com.drarenor.app.log.operation.config;

/**
 * Bound from dap.dwlog.operation. Both values stay as written, since the conditions read them as
 * true, on, yes, y or t in any case.
 */
public class DWLogOperationProperties {

	private String enabled;

	private String logSqlEnabled;

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getLogSqlEnabled() {
		return logSqlEnabled;
	}

	public void setLogSqlEnabled(String logSqlEnabled) {
		this.logSqlEnabled = logSqlEnabled;
	}

	@Override
	public String toString() {
		return "DWLogOperationProperties [enabled=" + enabled + ", logSqlEnabled=" + logSqlEnabled + "]";
	}

}
