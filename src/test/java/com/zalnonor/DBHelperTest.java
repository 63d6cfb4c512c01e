/*
 * Checks the app's database helper against the test's open database handle. It covers inserts that
 * replace a table's rows, the names and dates InsertTask fills in, and values holding apostrophes.
 * It also covers the filters and orders of the task queries, the newest-five rule for recommended
 * links, one diary subject per chairperson, and queued changes that keep the credentials set in
 * ConstantCodes at insert time. The builders fill rows with fixed defaults, and rows() flattens a
 * cursor into a string so one assertion compares a whole result, order included.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import pojo.PojoBookmarks;
import pojo.PojoEvents;
import pojo.PojoTaskRow;

/** The app database's writes and queries that the task, diary and bookmark screens rest on. */
public class DBHelperTest extends AppTestBase {

	/**
	 * A fresh helper per test, built on the application context; each query runs on the base's
	 * open db.
	 */
	private DBHelper helper;

	@Before
	public void helper() {
		helper = dbHelper();
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		// A growable copy, since the bookmark test adds to the list after building it.
		return new ArrayList<T>(Arrays.asList(items));
	}

	private static PojoTaskRow task(String id, String fromGuid, String toGuid, String due, String start) {
		PojoTaskRow t = new PojoTaskRow();
		t.setId(id);
		t.setFrom_guid(fromGuid);
		t.setSingle_to_guid(toGuid);
		t.setIsoduedate(due);
		t.setIsostartdate(start);
		// Fixed defaults: the sent time "sent" shows up as the start date when none is given, and
		// Teacher and Group are the names kept when the diary has no match.
		t.setIsosenttime("sent");
		t.setTest_status("waiting");
		t.setNotice_archived("no");
		t.setFrom("Teacher");
		t.setTo("Group");
		return t;
	}

	private static PojoEvents event(String subject, String date, String crole, String cguid, String cname, String sguid) {
		PojoEvents e = new PojoEvents();
		e.setSubject(subject);
		e.setDate(date);
		e.setCrole(crole);
		e.setCguid(cguid);
		e.setCname(cname);
		e.setSguid(sguid);
		return e;
	}

	private static PojoBookmarks bookmark(String type, String title, String sent) {
		PojoBookmarks b = new PojoBookmarks();
		b.setType(type);
		b.setTitle(title);
		b.setIsosenttime(sent);
		return b;
	}

	/** The given columns, rows joined by "," and columns by "|"; closes the cursor. */
	private static String rows(Cursor c, String... columns) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(s.length() == 0 ? "" : ",");
			for (int i = 0; i < columns.length; i++) {
				// getColumnIndexOrThrow fails the test on a misspelt column instead of reading
				// index -1.
				s.append(i == 0 ? "" : "|").append(c.getString(c.getColumnIndexOrThrow(columns[i])));
			}
		}
		c.close();
		return s.toString();
	}

	@Test
	public void insertsReplaceAllRowsOnlyForANonEmptyList() {
		helper.InsertTask(db, list(task("1", "t", "g", "", ""), task("2", "t", "g", "", "")));
		helper.InsertTask(db, list(task("3", "t", "g", "", "")));
		helper.InsertTask(db, new ArrayList<PojoTaskRow>());
		helper.InsertTask(db, null);
		// Each non-empty insert replaced every earlier row, so [1,2] then [3] leaves 3, while the
		// empty list and null left it unchanged.
		assertEquals("3", rows(helper.getTask(db), "id"));

		helper.InsertDiary(db, list(event("Maths", "d", "chairperson", "t", "T", "g"), event("Art", "d", "chairperson", "t", "T", "g")));
		helper.InsertDiary(db, list(event("English", "d", "chairperson", "t", "T", "g")));
		helper.InsertDiary(db, new ArrayList<PojoEvents>());
		helper.InsertDiary(db, null);
		assertEquals("English", rows(helper.getDairy(db), "subject"));

		helper.InsertBookMarks(db, list(bookmark("personal", "a", ""), bookmark("personal", "b", "")));
		helper.InsertBookMarks(db, list(bookmark("personal", "c", "")));
		helper.InsertBookMarks(db, new ArrayList<PojoBookmarks>());
		helper.InsertBookMarks(db, null);
		assertEquals("c", rows(helper.getPersonalBookmarks(db, "personal"), "title"));
	}

	@Test
	public void insertTaskTakesNamesFromTheDiaryAndStartFromSentTime() {
		helper.InsertDiary(db, list(event("Maths", "d", "chairperson", "teacher-1", "Mr Smith", "group-1"),
				event("Art", "d", "chairperson", "teacher-2", "Ms Jones", "group-2")));
		PojoTaskRow known = task("1", "t", "g", "", "06-03");
		known.setPseudo_from_guid("teacher-1");
		known.setPseudo_to_guid("group-2");
		PojoTaskRow unknown = task("2", "t", "g", "", " ");
		unknown.setPseudo_from_guid("teacher-9");
		unknown.setPseudo_to_guid("group-9");
		helper.InsertTask(db, list(known, unknown));
		// from_person comes from the diary event whose cguid is the pseudo from guid (teacher-1
		// gives Mr Smith), and to_person from the one whose sguid is the pseudo to guid (group-2
		// gives Ms Jones). Without a match the row keeps Teacher and Group, and a blank start date
		// becomes the sent time.
		assertEquals("1|Mr Smith|Ms Jones|06-03,2|Teacher|Group|sent",
				rows(helper.getTask(db), "id", "from_person", "to_person", "isostartdate"));
	}

	@Test
	public void valuesWithQuotesAreStoredAndFound() {
		PojoTaskRow t = task("1", "t", "g", "06-20", "");
		t.setFrom("O'Brien");
		t.setTo("Mrs O'Neil");
		t.setSenttoself("yes");
		t.setMsg("Don't forget");
		helper.InsertTask(db, list(t));
		assertEquals("1|Don't forget", rows(helper.getTask(db, "Mrs O'Neil", true), "id", "msg"));
		assertEquals("06-20", rows(helper.getduedate(db, "O'Brien"), "isoduedate"));

		helper.InsertBookMarks(db, list(bookmark("teacher's", "Pupils' page", "")));
		assertEquals("Pupils' page", rows(helper.getPersonalBookmarks(db, "teacher's"), "title"));
		assertEquals("Pupils' page", rows(helper.getRecoBookmarks(db, "teacher's"), "title"));

		helper.InsertDiary(db, list(event("Pupils' council", "St Patrick's Day", "chairperson", "t", "T", "g")));
		assertEquals("Pupils' council", rows(helper.getDiary(db, "St Patrick's Day"), "subject"));
		// The quoted text is matched as a literal value, so it finds no diary day.
		assertEquals("", rows(helper.getDiary(db, "x' OR '1'='1"), "subject"));
	}

	@Test
	public void taskQueriesFilterAndOrder() {
		PojoTaskRow pseudo = task("b", "other", "other", "06-18", "06-05");
		pseudo.setPseudo_from_guid("t-1");
		pseudo.setPseudo_to_guid("g-1");
		PojoTaskRow done = task("c", "t-1", "g-1", "06-17", "06-07");
		done.setTest_status("complete");
		PojoTaskRow archived = task("d", "t-1", "g-1", "06-16", "06-08");
		archived.setNotice_archived("yes");
		PojoTaskRow self = task("f", "me", "me", "06-25", "06-02");
		self.setTo("You");
		self.setSenttoself("yes");
		PojoTaskRow notSelf = task("g", "me", "me", "06-26", "06-06");
		notSelf.setTo("You");
		notSelf.setSenttoself("no");
		helper.InsertTask(db, list(task("a", "t-1", "g-1", "06-20", "06-01"), pseudo, done, archived,
				task("e", "t-2", "g-1", "06-19", "06-03"), self, notSelf));

		// Open tasks only, with c complete and d archived left out; true orders by due date
		// (06-18, 06-19, 06-20, 06-25, 06-26), false by start date (06-01 for a up to 06-06 for
		// g).
		assertEquals("b,e,a,f,g", rows(helper.getTask(db, true), "id"));
		assertEquals("a,f,e,b,g", rows(helper.getTask(db, false), "id"));
		// Matches the guids either directly or through the pseudo ones, so b joins a while e, from
		// t-2, does not.
		assertEquals("b,a", rows(helper.getTask(db, "t-1", "g-1", true), "id"));
		assertEquals("a,b", rows(helper.getTask(db, "t-1", "g-1", false), "id"));
		// Sent to You and marked sent to self: g has senttoself no and is left out.
		assertEquals("f", rows(helper.getTask(db, "You", true), "id"));

		// Same filters and orders, but completed and archived tasks come back too, d (06-16)
		// before c (06-17).
		assertEquals("d,c,b,a", rows(helper.getCompletedTask(db, "t-1", "g-1", true), "id"));
		assertEquals("a,b,c,d", rows(helper.getCompletedTask(db, "t-1", "g-1", false), "id"));
		assertEquals("d,c,b,e,a,f,g", rows(helper.getCompletedTask(db, true), "id"));
		assertEquals("f", rows(helper.getCompletedTask(db, "You", true), "id"));
	}

	@Test
	public void recommendedBookmarksAreTheNewestFive() {
		ArrayList<PojoBookmarks> marks = list(bookmark("personal", "mine", "06-30"));
		for (int day = 10; day <= 15; day++) {
			marks.add(bookmark("recommended", "r" + day, "2026-06-" + day + "T09:00:00"));
		}
		helper.InsertBookMarks(db, marks);
		// Six recommended links are sorted newest sent time first and cut to five, so r10 drops
		// out; the personal one stays in its own list.
		assertEquals("r15,r14,r13,r12,r11", rows(helper.getRecoBookmarks(db, "recommended"), "title"));
		assertEquals("mine", rows(helper.getPersonalBookmarks(db, "personal"), "title"));
	}

	@Test
	public void diarySubjectsAreOnePerSubjectAndChairperson() {
		helper.InsertDiary(db, list(event("Maths", "16/06/2026", "chairperson", "t-2", "B", "g-2"),
				event("Maths", "16/06/2026", "chairperson", "t-1", "A", "g-1"), event("Maths", "17/06/2026", "chairperson", "t-1", "A", "g-1"),
				event("English", "17/06/2026", "chairperson", "t-1", "A", "g-3"), event("Art", "17/06/2026", "attendee", "t-3", "C", "g-4")));
		// The attendee row for Art is left out, and Maths with t-1 on two days gives one row;
		// results come ordered by subject, then chairperson guid.
		assertEquals("English|t-1,Maths|t-1,Maths|t-2", rows(helper.getDiary(db), "subject", "cguid"));
	}

	@Test
	public void queuedChangesKeepTheCredentialsOfTheirTime() {
		// ConstantCodes holds these in static fields that outlive the test, so they are saved here
		// and put back in finally.
		String secret = ConstantCodes.APPLICATION_TOKEN_SECRET, device = ConstantCodes.DEVICE_ID, base = ConstantCodes.BASE_URL;
		try {
			ConstantCodes.APPLICATION_TOKEN_SECRET = "secret-1";
			ConstantCodes.DEVICE_ID = "device-1";
			ConstantCodes.BASE_URL = "https://one.example";
			long first = helper.InsertOfflineTask(db, "0", "Maths", "s1", "d1", "Read", "t-1", "g-1");
			long status = helper.InsertTaskStatus(db, "101", "complete");
			ConstantCodes.APPLICATION_TOKEN_SECRET = "secret-2";
			ConstantCodes.DEVICE_ID = "device-2";
			ConstantCodes.BASE_URL = "https://two.example";
			// Inserted after the credentials change; the first rows must still hold secret-1,
			// device-1 and the first URL.
			long second = helper.InsertOfflineTask(db, "0", "Art", "s2", "d2", "Paint", "t-2", "g-2");

			assertEquals(first + "|Maths|g-1|secret-1|device-1|https://one.example," + second + "|Art|g-2|secret-2|device-2|https://two.example",
					rows(helper.getOfflineTask(db), "id", "subjects", "pseudo_to_guid", "ffauth_secret", "ffauth_device_id", "baseurl"));
			assertEquals(status + "|101|complete|secret-1|device-1|https://one.example",
					rows(helper.getTaskStatus(db), "id", "notice_id", "action", "ffauth_secret", "ffauth_device_id", "baseurl"));

			// The id column equals the rowid each insert returned, and deleterecord reports one
			// row removed.
			assertEquals(1, helper.deleterecord(db, "offlineTask", "rowid = ?", String.valueOf(first)));
			assertEquals(String.valueOf(second), rows(helper.getOfflineTask(db), "id"));
			assertEquals(1, helper.deleterecord(db, "TaskStatus", "rowid = ?", String.valueOf(status)));
			assertEquals(0, count("TaskStatus"));
		} finally {
			ConstantCodes.APPLICATION_TOKEN_SECRET = secret;
			ConstantCodes.DEVICE_ID = device;
			ConstantCodes.BASE_URL = base;
		}
	}
}
