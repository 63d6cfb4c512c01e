/*
 * Callback contract: one method takes a diary date string, the other a flag saying whether the
 * data change came from the calendar.
 */
package com.ixbedex;

public interface ChangeListner {

	void chnageDiary(String date);
	void onDataChange(boolean isFromCalander);	
	
}
