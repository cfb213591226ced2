// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
	private static long nextId = 1;
	private long id = nextId++;
	private TransactionNode parent;
	private Request request = new Request();
	private final List<Response> responses = new ArrayList<Response>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public TransactionNode getParent() {
		return parent;
	}

	/** Moves this transaction under the node's specifics, once. */
	public void setParentTransaction(TransactionNode node) {
		if (parent == node) {
			return;
		}
		if (parent != null) {
			parent.getSpecifics().remove(this);
		}
		parent = node;
		node.getSpecifics().add(this);
	}

	public Request getRequest() {
		return request;
	}

	public List<Response> getResponses() {
		return responses;
	}

	public void addResponse(Response response) {
		responses.add(response);
	}

	public void removeResponse(Response response) {
		responses.remove(response);
	}

	/** A new transaction, without parent, with copies of this one's request and responses. */
	public Transaction createCopy() {
		return copyInto(new Transaction());
	}

	Transaction copyInto(Transaction copy) {
		copy.request = request.createCopy();
		for (Response response : responses) {
			copy.addResponse(response.createCopy());
		}
		return copy;
	}
}
