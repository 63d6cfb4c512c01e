/*
 * Holds one task entry's ids, subject, name and date as strings, and picks a circle drawable from
 * the subject, so equal subjects get the same circle.
 */
package pojo;

import com.zalnonor.R;

public class PojoAddtask {

	String sguid;
	String cguid;
	String subject;
	String Date;
	String name;
	
	/**
	 * Drawable resource id used until setSubject picks one from the text.
	 */
	int color=R.drawable.circle;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getcGuid() {
		return cguid;
	}

	public void setcGuid(String guid) {
		this.cguid = guid;
	}

	public String getsGuid() {
		return sguid;
	}

	public void setsGuid(String guid) {
		this.sguid = guid;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * The subject must not be null, since its length is read. Adds the char codes at even
	 * positions and picks circle0 to circle11 by the sum mod 12; for "abc" that is 97 + 99 = 196,
	 * and 196 % 12 = 4, so circle4.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
		int col=0;
		for(int i=0;i<subject.length();i++)
		{
			if(i%2==0)
			{	
				col+=subject.charAt(i);
			}
		}
		// While the sum stays non-negative exactly one branch matches; a sum that overflows to
		// negative matches none and keeps the previous color.
		if(col%12==0)
		{
			 setColor(R.drawable.circle0);
		}
		else if(col%12==1)
		{
			 setColor(R.drawable.circle1);
		}
		else if(col%12==2)
		{
			 setColor(R.drawable.circle2);
		}
		else if(col%12==3)
		{
			 setColor(R.drawable.circle3);
		}
		else if(col%12==4)
		{
			 setColor(R.drawable.circle4);
		}
		else if(col%12==5)
		{
			 setColor(R.drawable.circle5);
		}
		else if(col%12==6)
		{
			 setColor(R.drawable.circle6);
		}
		else if(col%12==7)
		{
			 setColor(R.drawable.circle7);
		}
		else if(col%12==8)
		{
			 setColor(R.drawable.circle8);
		}
		else if(col%12==9)
		{
			 setColor(R.drawable.circle9);
		}
		else if(col%12==10)
		{
			 setColor(R.drawable.circle10);
		}
		else if(col%12==11)
		{
			 setColor(R.drawable.circle11);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

}
