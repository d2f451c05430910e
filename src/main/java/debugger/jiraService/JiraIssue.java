/*
 * Builds an issue from settable fields and sends it to the tracker's SOAP service through a
 * JiraService session. create sends the fields and stores the returned issue key. attachData,
 * attachFiles and getAttachmentURLs need that key and return false or null while it is unset.
 * Every remote call goes through loggedCall, so a null result, from a missing login token or a
 * failed call, also becomes false or null here.
 */
package debugger.jiraService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import soapdust.BASE64Encoder;
import soapdust.ComposedValue;

public class JiraIssue
	{
		private String				m_assignee;
		private String				m_description;
		/**
		 * These defaults apply when setType or setProject is never called; getComposedValue sends
		 * the "Bug" default as type id "1".
		 */
		private String				m_type = "Bug";
		private String				m_project = "GLITCH";
		private String				m_reporter;
		private String				m_summary;
		/**
		 * Null until create succeeds; a failed create leaves any earlier key in place.
		 */
		private String				m_key;
		
						
		public void					setAssignee(String assignee)
		{
			this.m_assignee = assignee;
		}
		
		public void					setDescription(String description)
		{
			this.m_description = description;
		}
		
		public void					setProject(String project)
		{
			this.m_project = project;
		}
		
		public void					setReporter(String reporter)
		{
			this.m_reporter = reporter;
		}
		
		public void					setSummary(String summary)
		{
			this.m_summary = summary;
		}
		
		public void					setType(String type)
		{
			this.m_type = type;
		}
		
		
		/**
		 * Sends dataValues, Base64-encoded, as one attachment named dataName in slot in0. Returns
		 * true only when the service returns the string "true".
		 */
		public boolean				attachData(JiraService service, String dataName, String dataValues) throws IOException
						{
							if (m_key == null)
								return false;
								
							ComposedValue	attachmentListComposedValue = new ComposedValue();
							ComposedValue	dataListComposedValue = new ComposedValue();
						
							attachmentListComposedValue.put("in0", dataName);
							dataListComposedValue.put("in0", BASE64Encoder.encode(dataValues));
						
							
							// loggedCall puts the session token first, so the service receives
							// token, issue key, names and contents in that order.
							ComposedValue	result = service.loggedCall("addBase64EncodedAttachmentsToIssue", m_key, attachmentListComposedValue, dataListComposedValue);
							
							if (result == null)
								return false;
									
							return result.getComposedValue("addBase64EncodedAttachmentsToIssueResponse").getStringValue("addBase64EncodedAttachmentsToIssueReturn").equals("true");
						}
		
		
		public boolean				attachFiles(JiraService service, Map<String, String> attachments) throws IOException
						{
							if (m_key == null)
								return false;
						
							ComposedValue	attachmentListComposedValue = new ComposedValue();
							ComposedValue	dataListComposedValue = new ComposedValue();
							
							int i = 0;
							
							// Names and file contents use the same index, so slot inN in both
							// values describes one attachment; two entries fill in0 and in1 in
							// each.
							for (Map.Entry<String, String> attachment : attachments.entrySet())
							{
								attachmentListComposedValue.put("in" + i, attachment.getKey());
								dataListComposedValue.put("in" + i, convertFileToBase64String(attachment.getValue()));
								
								++i;
							}
										
							ComposedValue	result = service.loggedCall("addBase64EncodedAttachmentsToIssue", m_key, attachmentListComposedValue, dataListComposedValue);
							
							if (result == null)
								return false;
									
							return result.getComposedValue("addBase64EncodedAttachmentsToIssueResponse").getStringValue("addBase64EncodedAttachmentsToIssueReturn").equals("true");
						}
		
		
		public boolean				create(JiraService service)
		{
			ComposedValue	result = service.loggedCall("createIssue", getComposedValue());
			
			if (result == null)
				return false;
							
							
			ComposedValue	issueReturn = result.getComposedValue("createIssueResponse").getComposedValue("createIssueReturn");
							
			m_key = issueReturn.getStringValue("key");
			return true;
		}
		
		
		public Map<String, String>	getAttachmentURLs(JiraService service)
						{
							if (m_key == null)
								return null;
							
							
							ComposedValue	result = service.loggedCall("getAttachmentsFromIssue", m_key);

							if (result == null)
								return null;
								
							ComposedValue	attachmentResults = result.getComposedValue("getAttachmentsFromIssueResponse").getComposedValue("getAttachmentsFromIssueReturn");
							Map<String, String>	map = new HashMap<String, String>();
							String			attachmentRoot = service.getAttachmentRoot();
							
							// Each child of the return value is one attachment; with id "42" and
							// filename "log.txt", the URL is the attachment root followed by
							// "/42/log.txt".
							Set<String>		attachmentKeys = attachmentResults.getChildrenKeys();
							
							for (String attachmentResult : attachmentKeys)
							{
								ComposedValue	attachmentObject = attachmentResults.getComposedValue(attachmentResult);
								
								String fileName = attachmentObject.getStringValue("filename");
								String id = attachmentObject.getStringValue("id");
						
							// The map is keyed by file name, so if two attachments share a name,
							// only the last one read is kept.
							map.put(fileName, attachmentRoot + "/" + id + "/" + fileName);
							}
							
							return map;
						}
		
		
		private String				convertFileToBase64String(String filename) throws IOException
						{
							try (BufferedInputStream	iunputStream = new BufferedInputStream(new FileInputStream(filename)))
							{
								// Sizes the buffer from available(), fills it with one read, then
								// returns the buffer's Base64 text.
								byte[]			buffer = new byte[iunputStream.available()];

								iunputStream.read(buffer);
								return new String(BASE64Encoder.encode(buffer));
							}
						}
		
		
		private ComposedValue		getComposedValue()
		{
			ComposedValue	issueComposedValue = new ComposedValue();
							
			issueComposedValue.put("assignee", m_assignee);
			
			// A null description or summary is replaced with placeholder text, while assignee and
			// reporter are sent even when null.
			if (m_description == null){
				issueComposedValue.put("description", "No description");
			} else {
				issueComposedValue.put("description", m_description);
			}
			issueComposedValue.put("project", m_project);
			issueComposedValue.put("reporter", m_reporter);
			
			if (m_summary == null)
				issueComposedValue.put("summary", "No summary");
			else
				issueComposedValue.put("summary", m_summary);
			
			
			// Bug is sent as its type id 1; any other type is sent as given, as the type's id.
			if (m_type.equals("Bug")) {
				issueComposedValue.put("type", "1");
			}else {
				issueComposedValue.put("type", m_type);
			}
			
			
			return issueComposedValue;
		}
	}
