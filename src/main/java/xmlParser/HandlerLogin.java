package xmlParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the app gateway's answer for a school code: the text of its exist, enable, address and
 * port elements. The list is handed out only once the whole answer has been parsed.
 */
public class HandlerLogin extends DefaultHandler {

	private SitesList sitesList;
	private SitesList parsing;
	private StringBuilder content = new StringBuilder();

	public static class SitesList {
		public String exist = "";
		public String enable = "";
		public String address = "";
		public String port = "";
	}

	@Override
	public void startDocument() throws SAXException {
		parsing = new SitesList();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		content.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = content.toString().trim();
		if (localName.equalsIgnoreCase("exist")) {
			parsing.exist = value;
		} else if (localName.equalsIgnoreCase("enable")) {
			parsing.enable = value;
		} else if (localName.equalsIgnoreCase("address")) {
			parsing.address = value;
		} else if (localName.equalsIgnoreCase("port")) {
			parsing.port = value;
		}
		content.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		sitesList = parsing;
	}

	/**
	 * Null until an answer has been parsed to its end.
	 */
	public SitesList getlist() {
		return sitesList;
	}
}
