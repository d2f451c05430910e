// Replacement of the SOAP client library the JIRA report uses (stand-in written from its callers):
// a SOAP 1.1 client. call() posts an envelope to the end point, with the operation as the body
// entry and its parameters as nested elements in insertion order, and reads the answer's body
// back into a ComposedValue tree. A SOAP Fault or an HTTP status other than 200 throws.
package soapdust;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class Client
{
	private static final String	SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String	SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String	XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private URL				m_wsdlUrl;
	private URL				m_endPoint;

	/** Kept only: operations are called by name, the WSDL is never fetched. */
	public void				setWsdlUrl(String url) throws IOException
	{
		m_wsdlUrl = new URL(url);
	}

	public void				setEndPoint(String url) throws IOException
	{
		m_endPoint = new URL(url);
	}

	/**
	 * Returns the children of the answer's soapenv:Body, e.g. result.getComposedValue("loginResponse")
	 * .getStringValue("loginReturn").
	 */
	public ComposedValue	call(String operation, ComposedValue parameters) throws IOException
	{
		StringBuilder	xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
		xml.append("<soapenv:Body>");
		xml.append("<ns1:").append(operation).append(" xmlns:ns1=\"").append(escape(m_endPoint.toString())).append("\">");
		appendChildren(xml, parameters);
		xml.append("</ns1:").append(operation).append(">");
		xml.append("</soapenv:Body></soapenv:Envelope>");

		byte[]				request = xml.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection	connection = (HttpURLConnection)m_endPoint.openConnection();

		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			connection.setFixedLengthStreamingMode(request.length);

			try (OutputStream out = connection.getOutputStream())
			{
				out.write(request);
			}

			int			status = connection.getResponseCode();
			InputStream	in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			byte[]		answer = in == null ? new byte[0] : in.readAllBytes();

			Element		body = null;

			try
			{
				DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();

				factory.setNamespaceAware(true);
				DocumentBuilder	builder = factory.newDocumentBuilder();

				builder.setErrorHandler(new DefaultHandler());	// throws on fatal errors without printing them
				Document	document = builder.parse(new ByteArrayInputStream(answer));
				body = firstChild(document.getDocumentElement(), "Body");
			}
			catch (Exception e)
			{
				if (status == HttpURLConnection.HTTP_OK)
					throw new IOException("Unreadable SOAP answer from " + m_endPoint + ": " + e.getMessage(), e);
			}

			Element		fault = body == null ? null : firstChild(body, "Fault");

			if (fault != null)
			{
				Element	code = firstChild(fault, "faultcode");
				Element	string = firstChild(fault, "faultstring");

				throw new IOException("SOAP fault from " + m_endPoint + ": " + (code == null ? "" : code.getTextContent().trim())
						+ " " + (string == null ? "" : string.getTextContent().trim()));
			}

			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " from " + m_endPoint);

			if (body == null)
				throw new IOException("No SOAP body in the answer from " + m_endPoint);

			Object		result = read(body);

			return result instanceof ComposedValue ? (ComposedValue)result : new ComposedValue();
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static void		appendChildren(StringBuilder xml, ComposedValue value)
	{
		for (String key : value.getChildrenKeys())
		{
			Object	child = value.get(key);

			if (child == null)
				xml.append("<").append(key).append(" xsi:nil=\"true\"/>");
			else
			{
				xml.append("<").append(key).append(">");

				if (child instanceof ComposedValue)
					appendChildren(xml, (ComposedValue)child);
				else
					xml.append(escape(child.toString()));

				xml.append("</").append(key).append(">");
			}
		}
	}

	/**
	 * An element with child elements (or marked as a SOAP array) becomes a ComposedValue keyed by
	 * the children's local names; a repeated name is keyed name#1, name#2... after the first. Any
	 * other element is its text, or null when xsi:nil="true".
	 */
	private static Object	read(Element element)
	{
		boolean	composed = element.hasAttributeNS(SOAP_ENC, "arrayType") || element.getAttributeNS(XSI, "type").endsWith("Array");

		for (Node node = element.getFirstChild(); node != null && !composed; node = node.getNextSibling())
			composed = node instanceof Element;

		if (!composed)
			return "true".equals(element.getAttributeNS(XSI, "nil")) ? null : element.getTextContent();

		ComposedValue	value = new ComposedValue();

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (!(node instanceof Element))
				continue;

			String	key = node.getLocalName();

			for (int i = 1; value.getChildrenKeys().contains(key); ++i)
				key = node.getLocalName() + "#" + i;

			value.put(key, read((Element)node));
		}

		return value;
	}

	private static Element	firstChild(Element parent, String localName)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && localName.equals(node.getLocalName()))
				return (Element)node;

		return null;
	}

	private static String	escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
