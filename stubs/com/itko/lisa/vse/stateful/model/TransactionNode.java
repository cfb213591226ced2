// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.List;

public class TransactionNode extends Transaction {
	private final List<Transaction> specifics = new ArrayList<Transaction>();

	public List<Transaction> getSpecifics() {
		return specifics;
	}

	/** Adds a specific that starts from copies of this node's request and responses. */
	public Transaction createSpecificTransaction() {
		Transaction specific = createCopy();
		specific.setParentTransaction(this);
		return specific;
	}

	public TransactionNode createNodeCopy() {
		TransactionNode copy = new TransactionNode();
		copyInto(copy);
		for (Transaction specific : specifics) {
			specific.createCopy().setParentTransaction(copy);
		}
		return copy;
	}
}
