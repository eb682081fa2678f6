/*
 * Callback for a request task's final string result, such as a path.
 */
package com.evmelin.wclm1010.request;

/**
 * 请求task的监听
 */
public interface RequestTaskInterface {
	public void postExecute(String result);
}
