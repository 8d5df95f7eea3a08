/*
 * Receives a server call's outcome: a wrapped result, or an integer failure code.
 */
package com.cymevia.sdk.server;

public interface APIResultCallback <T> {
	void onServerResult(ResultData<?> data);
	void onFailed(int code);
}
