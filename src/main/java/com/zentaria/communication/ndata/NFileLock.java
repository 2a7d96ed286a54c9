/*
 * NFileTransfer subtype naming a client path and one operation from the enum. The parser maps the
 * operation by exact constant name, so an unknown name makes the whole answer parse to null.
 */
package com.zentaria.communication.ndata;

public class NFileLock extends NFileTransfer {

	public enum OperationType {
		ACQUIRE_LOCK,
		ADD_READ_ONLY,
		GET_LOCKING_TIME,
		GET_LOCKING_USER,
		GET_LOCK_TYPE,
		IS_FILE_LOCKED_OR_READ_ONLY,
		IS_READ_ONLY,
		RELEASE_LOCK,
		REMOVE_READ_ONLY
	}

	public String clientPath;
	public OperationType operationType;

	public OperationType getOperationType() {
		return operationType;
	}
}
