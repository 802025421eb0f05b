/*
 * Mutable bean for the user look-up answer: success and error_reason report a failure, while
 * user_name, new_user and user_id describe the user found or created. The getters keep the
 * underscores, so a bean-based JSON mapper gives the same keys.
 */
package com.ibm.coderally.web.service.jaxrs;

/**
 * The answer of /jaxrs/v1/GetUser, named as the servlet names its fields.
 */
public class RsUserResponse {

	boolean success;
	String error_reason;
	String user_name;
	boolean new_user;
	/**
	 * Defaults to 0 until set.
	 */
	int user_id;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError_reason() {
		return error_reason;
	}

	public void setError_reason(String error_reason) {
		this.error_reason = error_reason;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public boolean isNew_user() {
		return new_user;
	}

	public void setNew_user(boolean new_user) {
		this.new_user = new_user;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
