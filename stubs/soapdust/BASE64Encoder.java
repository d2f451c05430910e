// Replacement of the SOAP client library the JIRA report uses (stand-in written from its callers):
// Base64 encoding of attachment contents, as JiraIssue calls it (delegates to java.util.Base64).
package soapdust;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder
{
	/** Encodes the UTF-8 bytes of a text. */
	public static String	encode(String text)
	{
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String	encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
