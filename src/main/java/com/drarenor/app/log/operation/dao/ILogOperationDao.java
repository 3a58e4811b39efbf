/*
 * Receives the one record the interceptor builds for each wrapped call.
 */
package com.drarenor.app.log.operation.dao;

import com.obnenia.component.log.operation.api.LogOperation;

public interface ILogOperationDao {

	void save(LogOperation operation);

}
