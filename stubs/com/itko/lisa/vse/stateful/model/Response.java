// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

public class Response {
	private final String body;

	public Response(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public Response createCopy() {
		return new Response(body);
	}
}
