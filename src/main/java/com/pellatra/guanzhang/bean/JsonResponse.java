/*
 * Generic envelope for a server reply: a success flag, a result of type T and two message texts,
 * exposed through getters only, with no setters.
 */
package com.pellatra.guanzhang.bean;

/**
 * 服务端返回的数据: {"success":..,"result":..,"message":..,"errorMessage":..}
 */
public class JsonResponse<T> {
	private boolean success;
	private T result;
	private String message;
	private String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	public T getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
