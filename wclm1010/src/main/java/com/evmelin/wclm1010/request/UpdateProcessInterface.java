/*
 * Callback for download progress, reported as an integer percentage.
 */
package com.evmelin.wclm1010.request;

/**
 * 进度条提示
 */
public interface UpdateProcessInterface {
	public void processUpate(int values);
}
