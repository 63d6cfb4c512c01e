/*
 * Carries one event's data as plain strings plus a drawable resource id for its circle. Nothing is
 * parsed, checked or derived here: each setter stores its argument and each getter returns the
 * field as it is. Fields given an empty-string default read back as "" until set, while the others
 * read back as null, so code reading them must tell the two apart.
 */
package pojo;

import com.zalnonor.R;

public class PojoEvents {
	
 /**
  * Set only through setGuid, setSguid and setCguid; no link between the three is checked.
  */
 String guid;
 String sguid;
 String cguid;
 /**
  * Two groups of five fields, prefixed r and c, each with role, attendee_duid, name, url and
  * member; every one starts null and has its own getter and setter.
  */
 String rrole;
 String rattendee_duid;
 String rname;
 String rurl;
 String rmember;
 String crole;
 String cattendee_duid;
 String cname;
 String curl;
 String cmember;
 /**
  * Starts as an empty string, unlike the guid and attendee fields above, so getName returns ""
  * rather than null until setName stores something else.
  */
 String name="";
 /**
  * Minute values kept as strings and never converted here, so a malformed number passes through
  * unchanged; both start null.
  */
 String minutestart;
 String minutelength;
 String icon="";
 /**
  * Dates kept as given; nothing checks that the end date follows the start date.
  */
 String isostartdate;
 String isoenddate;
 /**
  * starttime defaults to an empty string but endtime to null, so an unset pair reads back as ""
  * and null.
  */
 String starttime="";
 String endtime;
 String location="";
 String subject;
 String description;
 /**
  * From type to nicedate every field defaults to an empty string.
  */
 String type="";
 String year="";
 String firstdaymo="";
 String dayofweek="";
 String dayofmonth="";
 String date="";
 String month="";
 String nicedate="";
	/**
	 * Drawable resource id, default circle; here it changes only through setColor, since
	 * setSubject does not derive one from the subject as PojoAddtask does.
	 */
	int color=R.drawable.circle;
	public String getSubject() {
		return subject;
	}
	
	public String getIsostartdate() {
		return isostartdate;
	}
	public String getIsoenddate() {
		return isoenddate;
	}
	public String getDescription() {
		return description;
	}
	public String getLocation() {
		return location;
	}
	public String getStarttime() {
		return starttime;
	}
	public String getEndtime() {
		return endtime;
	}
	public String getGuid() {
		return guid;
	}
	public String getCguid() {
		return cguid;
	}
	public String getSguid() {
		return sguid;
	}
	public String getMinutelength() {
		return minutelength;
	}
	public String getMinutestart() {
		return minutestart;
	}
	public String getCrole() {
		return crole;
	}
	public String getCattendee_duid() {
		return cattendee_duid;
	}
	public String getCname() {
		return cname;
	}
	public String getCurl() {
		return curl;
	}
	public String getCmember() {
		return cmember;
	}
	public String getRrole() {
		return rrole;
	}
	public String getRattendee_duid() {
		return rattendee_duid;
	}
	public String getRname() {
		return rname;
	}
	public String getRurl() {
		return rurl;
	}
	public String getRmember() {
		return rmember;
	}
	public String getIcon() {
		return icon;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getYear() {
		return year;
	}
	public String getFirstdaymo() {
		return firstdaymo;
	}
	public String getDayofweek() {
		return dayofweek;
	}
	public String getDayofmonth() {
		return dayofmonth;
	}
	public String getDate() {
		return date;
	}
	public String getMonth() {
		return month;
	}
	public String getNicedate() {
		return nicedate;
	}
	
	public int getColor() {
		return color;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setIsostartdate(String isostartdate) {
		this.isostartdate = isostartdate;
	}
	public void setIsoenddate(String isoenddate) {
		this.isoenddate = isoenddate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public void setCguid(String cguid) {
		this.cguid = cguid;
	}
	public void setSguid(String sguid) {
		this.sguid = sguid;
	}
	public void setMinutelength(String minutelength) {
		this.minutelength = minutelength;
	}
	public void setMinutestart(String minutestart) {
		this.minutestart = minutestart;
	}
	public void setCrole(String crole) {
		this.crole = crole;
	}
	public void setCattendee_duid(String cattendee_duid) {
		this.cattendee_duid = cattendee_duid;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public void setCurl(String curl) {
		this.curl = curl;
	}
	public void setCmember(String cmember) {
		this.cmember = cmember;
	}
	public void setRrole(String rrole) {
		this.rrole = rrole;
	}
	public void setRattendee_duid(String rattendee_duid) {
		this.rattendee_duid = rattendee_duid;
	}
	public void setRname(String rname) {
		this.rname = rname;
	}
	public void setRurl(String rurl) {
		this.rurl = rurl;
	}
	public void setRmember(String rmember) {
		this.rmember = rmember;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public void setFirstdaymo(String firstdaymo) {
		this.firstdaymo = firstdaymo;
	}
	public void setDayofweek(String dayofweek) {
		this.dayofweek = dayofweek;
	}
	public void setDayofmonth(String dayofmonth) {
		this.dayofmonth = dayofmonth;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public void setNicedate(String nicedate) {
		this.nicedate = nicedate;
	}
	/**
	 * Accepts any int without a check; the default is a drawable resource id.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
}
