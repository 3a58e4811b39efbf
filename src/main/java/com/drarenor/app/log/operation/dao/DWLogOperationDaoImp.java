/*
 * Passes each saved record straight to the LogOperationWriter given in the constructor, so any
 * queuing or storage happens in that writer.
 */
package com.drarenor.app.log.operation.dao;

import com.obnenia.component.log.operation.api.LogOperation;
import com.obnenia.component.log.operation.api.LogOperationWriter;

public class DWLogOperationDaoImp implements ILogOperationDao {

	private final LogOperationWriter logOperationWriter;

	public DWLogOperationDaoImp(LogOperationWriter logOperationWriter) {
		this.logOperationWriter = logOperationWriter;
	}

	@Override
	public void save(LogOperation operation) {
		logOperationWriter.write(operation);
	}

}
