/*
 * Builds a list of PojoEvents from a calendar XML component as a SAX parser calls in. While a day
 * element is open, its attributes are held in four fields and copied into each event that starts
 * inside it. Event attributes go straight into a new entry. Attendee elements fill either the
 * creator or the recipient fields, depending on iscall. An event joins the list when its end tag
 * arrives, and then iscall and the current entry are reset. getPersonlist returns the list, or
 * null if no component element was seen.
 */
package xmlParser;

import com.zalnonor.constantclass.ConstantCodes;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pojo.PojoEvents;

public class HandlerCalPersonal extends DefaultHandler {

	/**
	 * Date parts of the open day. They are null outside any day, so events outside a day carry no
	 * date.
	 */
	String Date;
	String Dayofmonth;
	String Dayofweek;
	String Month;
	private ArrayList<PojoEvents> eventlist;
	private PojoEvents pojoEvent;
	/**
	 * False until the first attendee of the current event has been handled. It selects the creator
	 * fields for that attendee and the recipient fields for later ones.
	 */
	private boolean iscall = false;
	private StringBuilder content = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("component")) {
			// Each component start replaces the list, so only events from the last component are
			// returned.
			eventlist = new ArrayList<PojoEvents>();
		}
		if (localName.equalsIgnoreCase("day")) {

			int indexdate = attributes.getIndex("date");
			if (indexdate != -1) {
				Date = attributes.getValue("date");
			}
			int indexdayofweek = attributes.getIndex("dayofweek");
			if (indexdayofweek != -1) {
				Dayofweek = attributes.getValue("dayofweek");
			}
			int indexmonth = attributes.getIndex("month");
			if (indexmonth != -1) {
				Month = attributes.getValue("month");
			}
			int indexdayofmonth = attributes.getIndex("dayofmonth");
			if (indexdayofmonth != -1) {
				Dayofmonth = attributes.getValue("dayofmonth");
			}

		} else if (localName.equalsIgnoreCase("event")) {
			pojoEvent = new PojoEvents();
			// Values are copied only when set, which leaves the entry's own defaults in place for
			// events outside a day.
			if (Date != null)
				pojoEvent.setDate(Date);
			if (Dayofweek != null)
				pojoEvent.setDayofweek(Dayofweek);
			if (Month != null)
				pojoEvent.setMonth(Month);
			if (Dayofmonth != null)
				pojoEvent.setDayofmonth(Dayofmonth);

			int indexsubject = attributes.getIndex("subject");
			if (indexsubject != -1) {
				pojoEvent.setSubject(attributes.getValue("subject").toString());
			}
			int indexstartdate = attributes.getIndex("isostartdate");
			if (indexstartdate != -1) {
				pojoEvent.setIsostartdate(attributes.getValue("isostartdate")
						.toString());
			}

			int indexisoenddate = attributes.getIndex("isoenddate");
			if (indexisoenddate != -1) {
				pojoEvent.setIsoenddate(attributes.getValue("isoenddate")
						.toString());
			}

			int indexdescription = attributes.getIndex("description");
			if (indexdescription != -1) {
				pojoEvent
						.setDescription(attributes.getValue("description")
								.toString());
			}

			int indexlocation = attributes.getIndex("location");
			if (indexlocation != -1) {
				pojoEvent.setLocation(attributes.getValue("location")
						.toString());
			}

			int indexstarttime = attributes.getIndex("starttime");
			if (indexstarttime != -1) {
				pojoEvent.setStarttime(attributes.getValue("starttime")
						.toString());
			}

			int indexendtime = attributes.getIndex("endtime");
			if (indexendtime != -1) {
				pojoEvent
						.setEndtime(attributes.getValue("endtime").toString());
			}

			int indexminutelength = attributes.getIndex("minutelength");
			if (indexminutelength != -1) {
				pojoEvent.setMinutelength(attributes.getValue("minutelength")
						.toString());
			}

			int indexminutestart = attributes.getIndex("minutestart");
			if (indexminutestart != -1) {
				pojoEvent.setMinutestart(attributes.getValue("minutestart")
						.toString());
			}

		}

		else if (localName.equalsIgnoreCase("attendee")) {

			// Attendee handling assumes an event is open, because pojoEvent is null outside one.
			int indexrole = attributes.getIndex("role");
			if (indexrole != -1) {
				if (iscall) {
					// Recipient fields are overwritten by each later attendee. With attendees A, B
					// and C, the creator fields come from A and the recipient fields from C.
					pojoEvent.setRrole(attributes.getValue("role").toString());
				} else {
					pojoEvent.setCrole(attributes.getValue("role").toString());
				}
			}
			int indexguid = attributes.getIndex("guid");
			if (indexguid != -1) {
				if (iscall) {
					pojoEvent.setSguid(attributes.getValue("guid").toString());
				} else {
					pojoEvent.setCguid(attributes.getValue("guid").toString());
					// Builds the creator's profile picture address from BASE_URL, the guid, and
					// the device id and token secret held in ConstantCodes. Guid g1 gives BASE_URL
					// followed by "/profilepic.aspx?guid=g1&size=regular&ffauth_device_id=", the
					// device id, "&ffauth_secret=" and the secret.
					pojoEvent.setGuid(ConstantCodes.BASE_URL
							+ "/profilepic.aspx?guid="
							+ attributes.getValue("guid").toString()
							+ "&size=regular"
							+ "&ffauth_device_id="+ConstantCodes.DEVICE_ID
							+ "&ffauth_secret="+ConstantCodes.APPLICATION_TOKEN_SECRET);
				}
			}
			
			int indexname= attributes.getIndex("name");
			if(indexname !=-1){
				if(iscall){
				
				pojoEvent.setRname(attributes.getValue("name").toString());}
				else{
					pojoEvent.setCname(attributes.getValue("name").toString());
				}
			}
			int indexurl= attributes.getIndex("url");
			if(indexurl !=-1){
				if(iscall){
				
				pojoEvent.setRurl(attributes.getValue("url").toString());}
				else{
					pojoEvent.setCurl(attributes.getValue("url").toString());
				}
			}
			
			
			
			// the first attendee is the creator, later ones are recipients
			iscall=true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("day")) {
			// Clearing here keeps one day's date from carrying over into events of the next day or
			// into events outside any day.
			Date = null;
			Dayofmonth = null;
			Dayofweek = null;
			Month = null;
		} else if (localName.equalsIgnoreCase("event")) {
			// Requires a component to have opened first, since eventlist is created only there.
			eventlist.add(pojoEvent);
			// Reset so that the next event's first attendee is again treated as the creator.
			iscall = false;
			pojoEvent = null;
		} else if (localName.equalsIgnoreCase("attendee")) {

		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		content.append(ch, start, length);
	}

	public ArrayList<PojoEvents> getPersonlist() {
		return eventlist;
	}

}
