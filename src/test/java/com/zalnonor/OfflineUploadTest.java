/*
 * Checks that task and status changes queued in the offlinetask and TaskStatus tables are sent to
 * the site when a connectivity broadcast reports the network as connected. Each test signs in
 * through the shared base, queues rows with DBHelper, fakes the broadcast with network, then reads
 * the two tables, the isOfflineDataChnages preference and the site's task list. The second test
 * shows that rows the site refuses are kept. It also shows that a row queued after the base
 * address is blanked is dropped, while the row left behind keeps the base address it was queued
 * with.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What was queued offline goes to the site when the network comes back. */
public class OfflineUploadTest extends AppTestBase {

	/**
	 * Both the due date and the start date of each queued task are today, in this month-day-year
	 * pattern.
	 */
	private static final String TODAY = new SimpleDateFormat("MMM dd, yyyy").format(new Date());

	private void network(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		// Builds a Wi-Fi NetworkInfo in the given states and sends it under EXTRA_NETWORK_INFO, so
		// receivers for CONNECTIVITY_ACTION read it as on a phone; idle lets any upload they start
		// finish before the caller asserts.
		NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	private void queue(String message, String from, String to) {
		DBHelper dbHelper = dbHelper();
		dbHelper.InsertOfflineTask(db, "0", "Maths", TODAY, TODAY, message, from, to);
		// Queues a status change for notice 101; once uploaded, the site lists that notice as
		// test_status complete.
		dbHelper.InsertTaskStatus(db, "101", "done");
	}

	@Test
	public void queuedTasksAndChangesAreSentOnConnect() throws Exception {
		signIn();
		queue("Bring a protractor", "teacher-smith", "group-10a-maths");
		// A personal task has "Personal Task" as both sender and recipient; the site lists its
		// recipient as "You".
		dbHelper().InsertOfflineTask(db, "0", "Personal Task", TODAY, TODAY, "Tidy my desk", "Personal Task", "Personal Task");
		network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		// After a successful upload both queues are empty and the offline-changes flag is set.
		assertEquals(0, count("offlinetask"));
		assertEquals(0, count("TaskStatus"));
		assertTrue(prefs.getBoolean(app.getString(R.string.isOfflineDataChnages), false));
		String tasks = siteTasks();
		assertTrue(tasks.matches("(?s).*to=\"10A Maths\"[^>]*><message>Bring a protractor</message>.*"));
		assertTrue(tasks.matches("(?s).*to=\"You\"[^>]*><message>Tidy my desk</message>.*"));
		assertTrue(tasks.matches("(?s).*<notice id=\"101\"[^>]*test_status=\"complete\".*"));
	}

	@Test
	public void refusedRowsStayQueuedAndRowsWithoutASiteAreDropped() throws Exception {
		signIn();
		// With a revoked secret the site refuses the upload, so the queued rows have to stay.
		ConstantCodes.APPLICATION_TOKEN_SECRET = "revoked";
		queue("Bring a protractor", "teacher-smith", "group-10a-maths");
		// A disconnect broadcast starts no upload, so the row is still queued afterwards.
		network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		assertEquals(1, count("offlinetask"));
		network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(1, count("offlinetask"));
		assertEquals(1, count("TaskStatus"));
		// Nothing was accepted, so the flag keeps its false default.
		assertFalse(prefs.getBoolean(app.getString(R.string.isOfflineDataChnages), false));

		// A row queued with the base address blank has no site to go to, so the next connect drops
		// it.
		ConstantCodes.BASE_URL = "";
		queue("Bring a ruler", "teacher-smith", "group-10a-maths");
		network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(1, count("offlinetask"));
		assertEquals(1, count("TaskStatus"));
		// The row left over is the first, refused one, which still holds the base address it was
		// queued with.
		assertEquals(BASE_URL, android.database.DatabaseUtils.stringForQuery(db, "SELECT baseurl FROM offlinetask", null));
	}
}
