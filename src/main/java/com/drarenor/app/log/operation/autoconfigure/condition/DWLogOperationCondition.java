/*
 * Decides whether operation logging is on, both as a Spring condition on bean methods and as a
 * static check callable with any Environment.
 */
package com.drarenor.app.log.operation.autoconfigure.condition;

import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWLogOperationCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return isLogOperationEnabled(context.getEnvironment());
	}

	public static boolean isLogOperationEnabled(Environment environment) {
		Objects.requireNonNull(environment);
		// A missing property counts as false; values such as true, yes or on, in any case, enable
		// it, and any other text disables it rather than failing.
		String operateLogEnabled = environment.getProperty("dap.dwlog.operation.enabled","false");
		if(BooleanUtils.toBoolean(operateLogEnabled)) {
			return BooleanUtils.toBooleanObject(operateLogEnabled);
		} else {
			return false;
		}
	}
	
}
