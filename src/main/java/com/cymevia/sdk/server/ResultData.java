/*
 * Serializable holder for one server response: a status, a typed payload and an integer code, each
 * set and read through plain accessors.
 */
package com.cymevia.sdk.server;

import java.io.Serializable;

public class ResultData<T> implements Serializable {	
	private static final long serialVersionUID = 1L;
	private ResponseStatus mResponseStatus;
	/**
	 * This is serialized with the holder, so a payload that is not Serializable makes
	 * serialization fail.
	 */
	private T mData;
	/**
	 * This stays 0 until set.
	 */
	private int responseCode;
	
	public ResponseStatus getResponseStatus() {
		return mResponseStatus;
	}
	public void setResponseStatus(ResponseStatus mResponseStatus) {
		this.mResponseStatus = mResponseStatus;
	}
	
	public T getData() {
		return mData;
	}
	public void setData(T data) {
		this.mData = data;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	

}
