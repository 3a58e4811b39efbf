package com.drarenor.app.log.operation.config;

import org.springframework.core.Ordered;

/**
 * Bound from dap.dwlog.operation.aop.pointcut. By default the methods of the application's
 * {@code @Service} beans are logged.
 */
public class DWLogOperationPointcutProperties {

	private String expression = "@within(org.springframework.stereotype.Service)";

	private int order = Ordered.LOWEST_PRECEDENCE;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return "DWLogOperationPointcutProperties [expression=" + expression + ", order=" + order + "]";
	}

}
