/*
 * Routes an error to the given parameter's own createErrorResult, so each parameter type decides
 * the result it returns for a failure.
 */
package com.ralnobex.public_transport.lib.task.ws;

import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;

public final class WsResultDispatcher {

	public static TaskInterfaces.ITaskResult dispatchError(WsBase.IWsParam param,
			TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task,
			TaskErrors.ITaskError taskError) {
		return param.createErrorResult(taskContext, task, taskError);
	}

}
