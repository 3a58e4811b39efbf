/*
 * Matches only when dap.dwlog.operation.logSqlEnabled holds a true-like value such as true, yes or
 * on.
 */
package com.drarenor.app.log.operation.autoconfigure.condition;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWLogOperationSqlCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// The empty default makes a missing property behave like false.
		String operateLogSqlEnabled = context.getEnvironment().getProperty("dap.dwlog.operation.logSqlEnabled","");
		if(BooleanUtils.toBoolean(operateLogSqlEnabled)) {
			return BooleanUtils.toBooleanObject(operateLogSqlEnabled);
		} else {
			return false;
		}
	}
	
}
