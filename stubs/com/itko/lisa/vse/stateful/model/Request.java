// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

import com.itko.util.ParameterList;

public class Request {
	private ParameterList arguments = new ParameterList();
	private byte[] body;
	private String matchScript;
	private MatchTolerance matchTolerance;
	private String operation;

	Request createCopy() {
		Request copy = new Request();
		copy.arguments.addAll(arguments);
		copy.body = body;
		copy.matchScript = matchScript;
		copy.matchTolerance = matchTolerance;
		copy.operation = operation;
		return copy;
	}

	public ParameterList getArguments() {
		return arguments;
	}

	public void setArguments(ParameterList arguments) {
		this.arguments = arguments;
	}

	public byte[] getBodyAsByteArray() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public String getMatchScript() {
		return matchScript;
	}

	public void setMatchScript(String matchScript) {
		this.matchScript = matchScript;
	}

	public MatchTolerance getMatchTolerance() {
		return matchTolerance;
	}

	public void setMatchTolerance(MatchTolerance matchTolerance) {
		this.matchTolerance = matchTolerance;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
