// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.util;

public class Parameter {
	private final String name;
	private final String type;
	private final String value;

	public Parameter(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
