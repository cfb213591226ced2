// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

public enum MatchTolerance {
	EXACT, SIGNATURE, OPERATION
}
