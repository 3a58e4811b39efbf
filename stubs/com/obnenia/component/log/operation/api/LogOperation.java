// Stand-in for the outside operation-log component's record of one method call, with the fields
// this project's interceptor fills.
package com.obnenia.component.log.operation.api;

public record LogOperation(String className, String methodName, String arguments, long startTime,
		long elapsedMillis, String errorMessage) {
}
