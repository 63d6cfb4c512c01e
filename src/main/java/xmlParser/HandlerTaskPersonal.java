/*
 * Reads a component of notice elements into a list of PojoTaskRow as a SAX parser calls in. Each
 * notice start creates a row and copies every listed attribute that is present into its matching
 * setter; attributes that are absent leave their setter uncalled. Text is collected in content
 * between a start tag and the next end tag, and a closing message element stores it as the current
 * row's message. A notice joins the list when it closes. getPersonlist returns that list, or null
 * if no component was opened.
 */
package xmlParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pojo.PojoTaskRow;

public class HandlerTaskPersonal extends DefaultHandler{

	/**
	 * Set by every start tag and cleared by every end tag, so characters keeps only text that
	 * comes before an element's first end tag.
	 */
	private java.lang.Boolean currentElement = false;
	private ArrayList<PojoTaskRow> persolist;
	private PojoTaskRow pojoTaskRow;
	/**
	 * Shared buffer for element text. It is emptied at every start and end tag, so it holds at
	 * most the text of one stretch between tags.
	 */
	private StringBuilder content = new StringBuilder();
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		// Text before this start tag belongs to the parent, not to this element.
		content.setLength(0);

		if (localName.equalsIgnoreCase("component")) {
			// A new component replaces the list, dropping rows read under an earlier one.
			persolist= new ArrayList<PojoTaskRow>();
		
		}	 
		
		else if (localName.equalsIgnoreCase("notice")) {
			// The row stays referenced after its notice closes, so a message element that comes
			// after it still writes into the last added row.
			pojoTaskRow =new PojoTaskRow();
			
			// Each attribute is looked up by name and copied only when getIndex finds it. Values
			// are stored as given strings, with no parsing of dates, numbers or flags.
			int index=attributes.getIndex("id");
			if(index !=-1)
			pojoTaskRow.setId( attributes.getValue("id").toString());
			
			int indexnotice_archived=attributes.getIndex("notice_archived");
			if(indexnotice_archived !=-1)
			pojoTaskRow.setNotice_archived(attributes.getValue("notice_archived").toString());
			
			int indexpage_id=attributes.getIndex("page_id");
			if(indexpage_id !=-1)
			pojoTaskRow.setPage_id(attributes.getValue("page_id").toString());
			
			int indexpage_type=attributes.getIndex("page_type");
			if(indexpage_type !=-1)
			pojoTaskRow.setPage_Type(attributes.getValue("page_type").toString());
			

			int a_isosenttime= attributes.getIndex("isosenttime");
			if(a_isosenttime !=-1)
			pojoTaskRow.setIsosenttime(attributes.getValue("isosenttime").toString());
			
			int a_isoduedate= attributes.getIndex("isoduedate");
			if(a_isoduedate !=-1)
			pojoTaskRow.setIsoduedate(attributes.getValue("isoduedate").toString());
			
			int a_isostartdate= attributes.getIndex("isostartdate");
			if(a_isostartdate !=-1)
			pojoTaskRow.setIsostartdate(attributes.getValue("isostartdate").toString());
			
			int a_postback= attributes.getIndex("postback_href");
			if(a_postback !=-1)
			pojoTaskRow.setPostback_href(attributes.getValue("postback_href").toString());
			
			int a_modify= attributes.getIndex("modify_href");
			if(a_modify !=-1)
			pojoTaskRow.setModify_href(attributes.getValue("modify_href").toString());
			
			int a_colour= attributes.getIndex("colour");
			if(a_colour !=-1)
			pojoTaskRow.setColour(attributes.getValue("colour").toString());
		
			int a_colourable= attributes.getIndex("colourable");
			if(a_colourable !=-1)
			pojoTaskRow.setColourable(attributes.getValue("colourable").toString());
			
			int a_test_status= attributes.getIndex("test_status");
			if(a_test_status !=-1)
			pojoTaskRow.setTest_status(attributes.getValue("test_status").toString());
			
			int a_type= attributes.getIndex("type");
			if(a_type !=-1)
			pojoTaskRow.setType(attributes.getValue("type").toString());
			
			int a_from= attributes.getIndex("from");
			if(a_from !=-1)
			pojoTaskRow.setFrom(attributes.getValue("from").toString());
			
			
			int a_pseudo_from_guid= attributes.getIndex("pseudo_from_guid");
			if(a_pseudo_from_guid !=-1)
			pojoTaskRow.setPseudo_from_guid(attributes.getValue("pseudo_from_guid").toString());
			
			int a_from_guid= attributes.getIndex("from_guid");
			if(a_from_guid !=-1)
			pojoTaskRow.setFrom_guid(attributes.getValue("from_guid").toString());
			
			int a_can_archive= attributes.getIndex("can_archive");
			if(a_can_archive !=-1)
			pojoTaskRow.setCan_archive(attributes.getValue("can_archive").toString());
			
			int a_date= attributes.getIndex("date");
			if(a_date !=-1)
			pojoTaskRow.setDate(attributes.getValue("date").toString());
			
			int a_importance= attributes.getIndex("importance");
			if(a_importance !=-1)
			pojoTaskRow.setImportance(attributes.getValue("importance").toString());
			
			int a_linktitle= attributes.getIndex("link_title");
			if(a_linktitle !=-1)
			pojoTaskRow.setLink_title(attributes.getValue("link_title").toString());
			
			int a_link_href= attributes.getIndex("link_href");
			if(a_link_href !=-1)
			pojoTaskRow.setLink_href(attributes.getValue("link_href").toString());
			
			int a_to= attributes.getIndex("to");
			if(a_to !=-1)
			pojoTaskRow.setTo(attributes.getValue("to").toString());
			
			int a_pseudo_to_guid= attributes.getIndex("pseudo_to_guid");
			if(a_pseudo_to_guid !=-1)
			pojoTaskRow.setPseudo_to_guid(attributes.getValue("pseudo_to_guid").toString());
			
			int a_single_to_guid= attributes.getIndex("single_to_guid");
			if(a_single_to_guid !=-1)
			pojoTaskRow.setSingle_to_guid(attributes.getValue("single_to_guid").toString());
			
			int a_duedate= attributes.getIndex("duedate");
			if(a_duedate !=-1)
			pojoTaskRow.setDuedate(attributes.getValue("duedate").toString());
			
			int a_duediff= attributes.getIndex("duediff");
			if(a_duediff !=-1)
			pojoTaskRow.setDuediff(attributes.getValue("duediff").toString());
			
			int a_senttime= attributes.getIndex("senttime");
			if(a_senttime !=-1)
			pojoTaskRow.setSenttime(attributes.getValue("senttime").toString());
			
			int a_startdate= attributes.getIndex("startdate");
			if(a_startdate !=-1)
			pojoTaskRow.setStartdate(attributes.getValue("startdate").toString());
			
			int a_senttoself= attributes.getIndex("senttoself");
			if(a_senttoself !=-1)
			pojoTaskRow.setSenttoself(attributes.getValue("senttoself").toString());
			
			
		} 
		else if(localName.equalsIgnoreCase("message")){
			
		}
		
	 
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// End tags for component and message are matched case-sensitively, unlike in startElement,
		// so a closing tag spelled Message would not store the text.
		if (localName.equals("component")) {
		} else if (localName.equalsIgnoreCase("notice")) {
			// The list must already exist, which needs a component start before the first notice
			// ends.
			persolist.add(pojoTaskRow);
		} 
	
		else if (localName.equals("message")) {
			// Only text with no child element in between is kept. For
			// <message>abc<b>x</b>def</message>, the b start clears abc, and the b end clears x
			// and stops collection, so def is dropped and the stored message is empty.
			pojoTaskRow.setMsg(content.toString());
		}
		else if (localName.equalsIgnoreCase("htmlmessage")) {
		}
	
		 // Resetting both here keeps this element's text out of the next element.
		 this.currentElement = false;
	     this.content.setLength(0); 
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if(currentElement)
		this.content.append(new String(ch, start, length));
	}

	public ArrayList<PojoTaskRow> getPersonlist() {
		return persolist;
	}

}
