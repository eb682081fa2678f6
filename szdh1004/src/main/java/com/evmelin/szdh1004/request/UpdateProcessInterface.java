/*
 * Callback receiving download progress, computed as a whole percentage of the content length.
 */
package com.evmelin.szdh1004.request;

public interface UpdateProcessInterface {
	
	public void processUpate(int progress);
}
