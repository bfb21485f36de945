/*
 * Part of a stand-in for a SharePoint server, for tests and local runs (not SharePoint's code):
 * small XML helpers for reading SOAP bodies and seed files and for writing answers.
 */
package sharepointstub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Xml {
	private Xml() {
	}

	/** Parses without namespaces: names are matched by their local part (after any prefix). */
	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(in);
	}

	static Document parse(String text) throws Exception {
		return parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String local(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** Elements below root (depth first, root itself left out) with the given local name. */
	static List<Element> all(Element root, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = root == null ? null : root.getElementsByTagName("*");
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (local(nodes.item(i)).equals(name)) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** First element below root with the given local name, or null. */
	static Element first(Element root, String name) {
		List<Element> found = all(root, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Direct child elements; a null name gives all of them. */
	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		if (parent == null) {
			return result;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || local(n).equals(name))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Node> children(Node parent) {
		List<Node> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			result.add(n);
		}
		return result;
	}

	/** Trimmed text of the first element with that name below root; null when there is none or it is empty. */
	static String text(Element root, String name) {
		Element e = first(root, name);
		String text = e == null ? null : e.getTextContent().trim();
		return text == null || text.isEmpty() ? null : text;
	}

	/** Attribute value, or null when missing or empty. */
	static String attr(Element e, String name) {
		String value = e == null ? "" : e.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	static String esc(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** An element as text, without XML declaration or layout whitespace (seed markup handed back as given). */
	static String serialize(Element e) {
		e = (Element) e.cloneNode(true);
		NodeList texts = e.getElementsByTagName("*");
		for (int i = -1; i < texts.getLength(); i++) {
			Node parent = i < 0 ? e : texts.item(i);
			for (Node n : children(parent)) {
				if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty()) {
					parent.removeChild(n);
				}
			}
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
