/*
 * Bean that carries the version string returned by RsServerVersion.
 */
package com.ibm.coderally.web.service.jaxrs;

public class RsServerVersionResponse {

	String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
