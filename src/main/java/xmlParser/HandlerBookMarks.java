/*
 * Turns a page XML document into a list of PojoBookmarks, one for each notice or bookmark element,
 * as a SAX parser calls in. startElement creates the list when page opens, and creates a fresh
 * entry filled from attributes when notice or bookmark opens. characters gathers text into
 * currentValue. endElement copies that text into the entry's title when label or message closes,
 * and adds the entry to the list when notice or bookmark closes.
 */
package xmlParser;

import android.util.Log;

import com.zalnonor.constantclass.ConstantCodes;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pojo.PojoBookmarks;

public class HandlerBookMarks extends DefaultHandler{

	/**
	 * True only between a start tag and the next end tag, so text that follows a child's end tag
	 * inside its parent is dropped.
	 */
	private java.lang.Boolean currentElement = false;
	ArrayList<PojoBookmarks> bookmarksList;
	private String currentValue = "";
	PojoBookmarks pojoBookmark;
	StringBuilder content =new  StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.currentElement=true;
		// Text before this start tag belongs to the parent, not to this element.
		currentValue="";
		
		if (localName.equalsIgnoreCase("page")) {
		// Writes a shared static in ConstantCodes while parsing, so other code sees the dashboard
		// URL once a page element has been read. It becomes null if the attribute is absent.
		ConstantCodes.BASE_DASHBOARD_URL=attributes.getValue("site_dashboard_href");
		// The list exists only from here on, so a notice or bookmark must close inside a page or
		// endElement has no list to add to.
		bookmarksList= new ArrayList<PojoBookmarks>();
		} else if (localName.equalsIgnoreCase("notice")) {
			pojoBookmark= new PojoBookmarks();
			int indextype= attributes.getIndex("type");
			if(indextype !=-1){
			pojoBookmark.setType(attributes.getValue("type"));
			}
			int indexhref= attributes.getIndex("link_href");
			if(indexhref !=-1){
				// Links are stored absolute: with link_href "/x" the stored value is BASE_URL
				// followed by "/x".
				pojoBookmark.sethRef(ConstantCodes.BASE_URL+attributes.getValue("link_href"));
			}
			int indexsentime= attributes.getIndex("isosenttime");
			if(indexsentime !=-1){
				pojoBookmark.setIsosenttime(attributes.getValue("isosenttime"));
			}
			
		} else if (localName.equalsIgnoreCase("bookmark")) {
			pojoBookmark= new PojoBookmarks();
			int indextype= attributes.getIndex("type");
			if(indextype !=-1){
			pojoBookmark.setType(attributes.getValue("type"));
			}
			int indexhref= attributes.getIndex("href");
			if(indexhref !=-1){
				pojoBookmark.sethRef(ConstantCodes.BASE_URL+attributes.getValue("href"));
			}
		
		}
		else if (localName.equalsIgnoreCase("user")) {
		//not used 
		}
		else if (localName.equalsIgnoreCase("action")) {
		//not used
		}
		else if (localName.equalsIgnoreCase("message")) {
		content = new StringBuilder();
		}
		else if (localName.equalsIgnoreCase("htmlMessage")) {
			content = new StringBuilder();
		}
		
	 
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("page")) {
		
		} else if (localName.equalsIgnoreCase("notice")) {
			bookmarksList.add(pojoBookmark);
			pojoBookmark=null;
		}
		else if (localName.equalsIgnoreCase("label")) {
			// Needs an entry in progress, so label and message only count inside notice or
			// bookmark. If both appear, the one that closes last sets the title. For <bookmark
			// href="/x"><label>Home</label></bookmark> the title is "Home".
			pojoBookmark.setTitle(currentValue);
		}
		else if (localName.equalsIgnoreCase("bookmark")) {
			bookmarksList.add(pojoBookmark);
			Log.e("bookmark title is", pojoBookmark.getTitle());
			pojoBookmark=null;
		
		}
		else if (localName.equalsIgnoreCase("message")) {
			pojoBookmark.setTitle(currentValue);
		}
		else if (localName.equalsIgnoreCase("htmlMessage")) {
		
		}
		else if (localName.equalsIgnoreCase("user")) {
			//not used
		}
		currentValue="";
		this.currentElement = false;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if(currentElement)
		currentValue = currentValue + new String(ch, start, length);
	}

	public ArrayList<PojoBookmarks> getBokmarksList() {
		return bookmarksList;
	}

	
	


}
