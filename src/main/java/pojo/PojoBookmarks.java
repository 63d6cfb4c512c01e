/*
 * Holds one bookmark's type, link, title and sent time as strings; the sent time starts as an
 * empty string rather than null, while the others start null.
 */
package pojo;

public class PojoBookmarks {

	String  type;
	String  hRef;
	String  Title;
	String  isosenttime="";
	
	
	public String getType() {
		return type;
	}
	public String gethRef() {
		return hRef;
	}
	public String getTitle() {
		return Title;
	}
	
	public String getIsosenttime() {
		return isosenttime;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void sethRef(String hRef) {
		this.hRef = hRef;
	}
	public void setTitle(String title) {
		Title = title;
	}
	
	public void setIsosenttime(String isosenttime) {
		this.isosenttime = isosenttime;
	}
	
}
