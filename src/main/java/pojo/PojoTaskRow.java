/*
 * Holds one row's data as strings, two boolean flags and a drawable resource id, and can be
 * written and read as a whole through Java serialization. Every string field starts as an empty
 * string and every flag as false, so a freshly built row reads back "" and false rather than null
 * until a setter stores null. Each setter stores its argument as given and each getter returns its
 * field, with nothing parsed or checked. Two names break the pattern: page_type is reached through
 * getPage_Type and setPage_Type, and setSubject is overloaded for the subject text and the
 * isSubject flag.
 */
package pojo;

import com.zalnonor.R;

import java.io.Serializable;

public class PojoTaskRow implements Serializable {
	/**
	 * Kept at 1: a stream written while this class had other fields still matches it, and fields
	 * missing from the stream are left null or false, since field initializers do not run during
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;
	String icon="";
	String id="";
	String notice_archived="";
	String page_id="";
	String isosenttime="";
	String isoduedate="";
	String isostartdate="";
	String postback_href="";
	String modify_href="";
	/**
	 * colour is a string field separate from the int color below; setting one does not change the
	 * other.
	 */
	String colour="";
	String orange="";
	String colourable="";
	String test_status="";
	String type="";
	String from="";
	String from_href="";
	String from_guid="";
	String can_archive="";
	String date="";
	String importance="";
	String link_title="";
	String link_href="";
	String to="";
	String single_to_guid="";
	String duedate="";
	String duediff="";
	String senttime="";
	String msg="";
	/**
	 * Capitalised field; setHtmlmsg assigns it without this. because its parameter is lowercase
	 * and so does not hide it.
	 */
	String Htmlmsg="";
	String page_type="";
	String startdate="";
	String taskStatus="";
	String pseudo_to_guid="";
	String pseudo_from_guid="";
	String subject="";
	/**
	 * Both flags start false; isDisplaySetcionTask shares its name with its getter, which Java
	 * allows because fields and methods live in separate namespaces.
	 */
	boolean isDisplaySetcionTask=false;
	boolean isSubject=false;
	String senttoself="";
	
	/**
	 * Drawable resource id, default circle; only setColor changes it, as nothing here derives it
	 * from the subject.
	 */
	int color=R.drawable.circle;
	
	
	/**
	 * Static, so it reports the class's serialization id without needing a row.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getIcon() {
		return icon;
	}
	public String getId() {
		return id;
	}
	public String getNotice_archived() {
		return notice_archived;
	}
	public String getPage_id() {
		return page_id;
	}
	public String getIsosenttime() {
		return isosenttime;
	}
	public String getIsoduedate() {
		return isoduedate;
	}
	public String getIsostartdate() {
		return isostartdate;
	}
	public String getPostback_href() {
		return postback_href;
	}
	public String getModify_href() {
		return modify_href;
	}
	public String getColour() {
		return colour;
	}
	public String getOrange() {
		return orange;
	}
	public String getColourable() {
		return colourable;
	}
	public String getTest_status() {
		return test_status;
	}
	public String getType() {
		return type;
	}
	public String getFrom() {
		return from;
	}
	public String getFrom_href() {
		return from_href;
	}
	public String getFrom_guid() {
		return from_guid;
	}
	public String getCan_archive() {
		return can_archive;
	}
	public String getDate() {
		return date;
	}
	public String getImportance() {
		return importance;
	}
	public String getLink_title() {
		return link_title;
	}
	public String getLink_href() {
		return link_href;
	}
	public String getTo() {
		return to;
	}
	public String getSingle_to_guid() {
		return single_to_guid;
	}
	public String getDuedate() {
		return duedate;
	}
	public String getDuediff() {
		return duediff;
	}
	public String getSenttime() {
		return senttime;
	}
	public String getMsg() {
		return msg;
	}
	public String getHtmlmsg() {
		return Htmlmsg;
	}
	public String getPage_Type() {
		return page_type;
	}
	public String getStartdate() {
		return startdate;
	}
	public String getTaskStatus() {
		return taskStatus;
	}
	public String getPseudo_to_guid() {
		return pseudo_to_guid;
	}
	public String getPseudo_from_guid() {
		return pseudo_from_guid;
	}
	public String getSubject() {
		return subject;
	}
	
	/**
	 * Getter named like the field; the setter drops the is prefix.
	 */
	public boolean isDisplaySetcionTask() {
		return isDisplaySetcionTask;
	}
	public boolean isSubject() {
		return isSubject;
	}
	public String getSenttoself() {
		return senttoself;
	}
	public int getColor() {
		return color;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setNotice_archived(String notice_archived) {
		this.notice_archived = notice_archived;
	}
	public void setPage_id(String page_id) {
		this.page_id = page_id;
	}
	public void setIsosenttime(String isosenttime) {
		this.isosenttime = isosenttime;
	}
	public void setIsoduedate(String isoduedate) {
		this.isoduedate = isoduedate;
	}
	public void setIsostartdate(String isostartdate) {
		this.isostartdate = isostartdate;
	}
	public void setPostback_href(String postback_href) {
		this.postback_href = postback_href;
	}
	public void setModify_href(String modify_href) {
		this.modify_href = modify_href;
	}
	public void setColour(String colour) {
		this.colour = colour;
	}
	public void setOrange(String orange) {
		this.orange = orange;
	}
	public void setColourable(String colourable) {
		this.colourable = colourable;
	}
	public void setTest_status(String test_status) {
		this.test_status = test_status;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setFrom_href(String from_href) {
		this.from_href = from_href;
	}
	public void setFrom_guid(String from_guid) {
		this.from_guid = from_guid;
	}
	public void setCan_archive(String can_archive) {
		this.can_archive = can_archive;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setImportance(String importance) {
		this.importance = importance;
	}
	public void setLink_title(String link_title) {
		this.link_title = link_title;
	}
	public void setLink_href(String link_href) {
		this.link_href = link_href;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setSingle_to_guid(String single_to_guid) {
		this.single_to_guid = single_to_guid;
	}
	public void setDuedate(String duedate) {
		this.duedate = duedate;
	}
	public void setDuediff(String duediff) {
		this.duediff = duediff;
	}
	public void setSenttime(String senttime) {
		this.senttime = senttime;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setHtmlmsg(String htmlmsg) {
		Htmlmsg = htmlmsg;
	}
	public void setPage_Type(String page_type) {
		this.page_type = page_type;
	}
	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}
	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}
	public void setPseudo_to_guid(String pseudo_to_guid) {
		this.pseudo_to_guid = pseudo_to_guid;
	}
	public void setPseudo_from_guid(String pseudo_from_guid) {
		this.pseudo_from_guid = pseudo_from_guid;
	}
	/**
	 * Overloaded with setSubject(boolean) below: the compiler picks by argument type, so
	 * setSubject("x") sets the text and setSubject(true) sets the flag; setSubject(null) resolves
	 * here, since a null cannot be a boolean.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setDisplaySetcionTask(boolean isDisplaySetcionTask) {
		this.isDisplaySetcionTask = isDisplaySetcionTask;
	}
	/**
	 * Sets the isSubject flag read by isSubject(), not the subject text.
	 */
	public void setSubject(boolean isSubject) {
		this.isSubject = isSubject;
	}
	public void setSenttoself(String senttoself) {
		this.senttoself = senttoself;
	}
	/**
	 * Stores any int as given; nothing checks that it names a drawable.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
}
