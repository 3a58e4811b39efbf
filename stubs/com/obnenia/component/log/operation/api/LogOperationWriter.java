// Stand-in for the outside operation-log component's writer API, which no registry serves:
// only the member this project calls.
package com.obnenia.component.log.operation.api;

public interface LogOperationWriter {

	void write(LogOperation operation);

}
