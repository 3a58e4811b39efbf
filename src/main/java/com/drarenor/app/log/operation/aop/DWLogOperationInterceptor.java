/*
 * Times each intercepted call and keeps the text of any exception it throws. A finally block then
 * hands one LogOperation record to the dao bean named dw-log-operation-dao, on both a normal
 * return and a throw.
 */
package com.drarenor.app.log.operation.aop;

import com.drarenor.app.log.operation.dao.ILogOperationDao;
import com.obnenia.component.log.operation.api.LogOperation;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Hands the dao one record of each call it wraps; the call's result or exception passes on as it
 * is.
 */
public class DWLogOperationInterceptor implements MethodInterceptor {

	@Autowired
	@Qualifier("dw-log-operation-dao")
	private ILogOperationDao dwLogOperationDao;

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		long startTime = System.currentTimeMillis();
		// Stays null when the call returns normally, so a null error message marks a successful
		// call.
		String errorMessage = null;
		try {
			return invocation.proceed();
		} catch (Throwable e) {
			errorMessage = e.toString();
			throw e;
		} finally {
			Method method = invocation.getMethod();
			// Arrays.deepToString renders the argument array, so a call with the one argument
			// "alice" is stored as [alice], and a call with an empty string as [].
			dwLogOperationDao.save(new LogOperation(method.getDeclaringClass().getName(), method.getName(),
					Arrays.deepToString(invocation.getArguments()), startTime,
					System.currentTimeMillis() - startTime, errorMessage));
		}
	}

}
