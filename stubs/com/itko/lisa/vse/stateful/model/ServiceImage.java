// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.List;

public class ServiceImage {
	private String name;
	private final List<TransactionNode> statelessTransactions = new ArrayList<TransactionNode>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TransactionNode> getStatelessTransactions() {
		return statelessTransactions;
	}

	public void addStatelessTransaction(TransactionNode node) {
		statelessTransactions.add(node);
	}
}
