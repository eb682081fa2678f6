/*
 * Callback handed a request's final String result, e.g. a saved path or null.
 */
package com.evmelin.szdh1004.request;

public interface RequestTaskInterface {
	
	void postExecute(String result);

}
