// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
// It reads and writes its own small file form, one element per transaction (see README.md).
package com.itko.lisa.vse.stateful.model.xml;

import com.itko.lisa.vse.stateful.model.MatchTolerance;
import com.itko.lisa.vse.stateful.model.Request;
import com.itko.lisa.vse.stateful.model.Response;
import com.itko.lisa.vse.stateful.model.ServiceImage;
import com.itko.lisa.vse.stateful.model.Transaction;
import com.itko.lisa.vse.stateful.model.TransactionNode;
import com.itko.util.Parameter;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceImageContext {

	public static ServiceImage readServiceImage(String path) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getDocumentElement();
		ServiceImage image = new ServiceImage();
		image.setName(root.getAttribute("name"));
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("node".equals(child.getNodeName())) {
				TransactionNode node = new TransactionNode();
				read((Element) child, node);
				image.addStatelessTransaction(node);
			}
		}
		return image;
	}

	private static void read(Element element, Transaction transaction) {
		transaction.setId(Long.parseLong(element.getAttribute("id")));
		Request request = transaction.getRequest();
		request.setOperation(element.getAttribute("operation"));
		request.setMatchTolerance(MatchTolerance.valueOf(element.getAttribute("tolerance")));
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			String text = child.getTextContent();
			switch (child.getNodeName()) {
			case "argument":
				Element argument = (Element) child;
				request.getArguments().add(
						new Parameter(argument.getAttribute("name"), argument.getAttribute("type"), text));
				break;
			case "matchScript":
				request.setMatchScript(text);
				break;
			case "body":
				request.setBody(text.getBytes(StandardCharsets.UTF_8));
				break;
			case "response":
				transaction.addResponse(new Response(text));
				break;
			case "specific":
				Transaction specific = new Transaction();
				read((Element) child, specific);
				specific.setParentTransaction((TransactionNode) transaction);
				break;
			}
		}
	}

	public static void writeXML(PrintWriter out, ServiceImage image) {
		out.println("<serviceImage name=\"" + escape(image.getName()) + "\">");
		for (TransactionNode node : image.getStatelessTransactions()) {
			write(out, node, "node", "  ");
		}
		out.println("</serviceImage>");
	}

	private static void write(PrintWriter out, Transaction transaction, String tag, String indent) {
		Request request = transaction.getRequest();
		out.println(indent + "<" + tag + " id=\"" + transaction.getId() + "\" operation=\""
				+ escape(request.getOperation()) + "\" tolerance=\"" + request.getMatchTolerance() + "\">");
		for (Parameter argument : request.getArguments()) {
			out.println(indent + "  <argument name=\"" + escape(argument.getName()) + "\" type=\""
					+ escape(argument.getType()) + "\">" + escape(argument.getValue()) + "</argument>");
		}
		if (request.getMatchScript() != null) {
			out.println(indent + "  <matchScript>" + escape(request.getMatchScript()) + "</matchScript>");
		}
		if (request.getBodyAsByteArray() != null) {
			out.println(indent + "  <body>"
					+ escape(new String(request.getBodyAsByteArray(), StandardCharsets.UTF_8)) + "</body>");
		}
		for (Response response : transaction.getResponses()) {
			out.println(indent + "  <response>" + escape(response.getBody()) + "</response>");
		}
		if (transaction instanceof TransactionNode) {
			for (Transaction specific : ((TransactionNode) transaction).getSpecifics()) {
				write(out, specific, "specific", indent + "  ");
			}
		}
		out.println(indent + "</" + tag + ">");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
