/*
 * Feeds literal XML to the app's SAX handlers and checks the objects they build: diary events,
 * task rows, bookmarks and the school lookup answer. The handlers build addresses from static
 * ConstantCodes values. credentials saves those values before each test and sets known ones, and
 * restore puts them back afterwards. parse runs a handler over a string with the platform
 * SAXParserFactory and returns the handler so its lists can be read.
 */
package xmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalnonor.constantclass.ConstantCodes;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import phone.PhoneRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import pojo.PojoBookmarks;
import pojo.PojoEvents;
import pojo.PojoTaskRow;

/** The readers of the site's answers: diary, tasks, bookmarks and the school code check. */
@RunWith(PhoneRunner.class)
public class HandlersTest {

	/**
	 * The base address set in ConstantCodes; every expected address below is built from it.
	 */
	private static final String BASE = "https://appgateway.example:443";
	private String[] saved;

	@Before
	public void credentials() {
		// BASE_DASHBOARD_URL is only saved and restored, since parsing bookmarks overwrites it.
		saved = new String[] { ConstantCodes.BASE_URL, ConstantCodes.DEVICE_ID, ConstantCodes.APPLICATION_TOKEN_SECRET,
				ConstantCodes.BASE_DASHBOARD_URL };
		ConstantCodes.BASE_URL = BASE;
		ConstantCodes.DEVICE_ID = "device-42";
		ConstantCodes.APPLICATION_TOKEN_SECRET = "secret-7";
	}

	@After
	public void restore() {
		ConstantCodes.BASE_URL = saved[0];
		ConstantCodes.DEVICE_ID = saved[1];
		ConstantCodes.APPLICATION_TOKEN_SECRET = saved[2];
		ConstantCodes.BASE_DASHBOARD_URL = saved[3];
	}

	private static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
		// A StringReader-backed InputSource gives the parser characters directly, with no byte
		// encoding in between.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	@Test
	public void diaryEventsTakeTheirDayAndAttendees() throws Exception {
		List<PojoEvents> events = parse(new HandlerCalPersonal(), "<component>"
				+ "<day date='17/06/2026' dayofweek='Wednesday' month='June' dayofmonth='17'>"
				+ "<event subject='Maths' isostartdate='s9' isoenddate='e10' description='Algebra'"
				+ " location='Room 4' starttime='09:00' endtime='10:00' minutelength='60' minutestart='540'>"
				+ "<attendee role='chairperson' guid='teacher-1' name='Mr Smith' url='/users/teacher-1'/>"
				+ "<attendee role='attendee' guid='group-1' name='10A Maths' url='/groups/group-1'/>"
				+ "<attendee role='observer' guid='group-2' name='10B' url='/groups/group-2'/></event></day>"
				+ "<event subject='Club'><attendee role='chairperson' guid='teacher-2' name='Ms Jones'/></event></component>")
				.getPersonlist();
		// The second event sits outside any day element.
		assertEquals(2, events.size());
		PojoEvents e = events.get(0);
		assertEquals("17/06/2026|Wednesday|June|17", e.getDate() + "|" + e.getDayofweek() + "|" + e.getMonth() + "|" + e.getDayofmonth());
		assertEquals("Maths|s9|e10|Algebra|Room 4|09:00|10:00|60|540", e.getSubject() + "|" + e.getIsostartdate()
				+ "|" + e.getIsoenddate() + "|" + e.getDescription() + "|" + e.getLocation() + "|" + e.getStarttime() + "|" + e.getEndtime() + "|"
				+ e.getMinutelength() + "|" + e.getMinutestart());
		assertEquals("chairperson|teacher-1|Mr Smith|/users/teacher-1", e.getCrole() + "|" + e.getCguid() + "|" + e.getCname() + "|" + e.getCurl());
		// When several non-chairperson attendees come in turn, the last one's values are the ones
		// kept, here the observer.
		assertEquals("observer|group-2|10B|/groups/group-2", e.getRrole() + "|" + e.getSguid() + "|" + e.getRname() + "|" + e.getRurl());
		// getGuid returns the chairperson's profile picture address, built from the base, the
		// guid, the device id and the secret.
		assertEquals(BASE + "/profilepic.aspx?guid=teacher-1&size=regular&ffauth_device_id=device-42&ffauth_secret=secret-7", e.getGuid());

		PojoEvents outside = events.get(1);
		// An event outside a day has empty day fields and location, a null start date, and null
		// group fields when it has no other attendee.
		assertEquals("||||", outside.getDate() + "|" + outside.getDayofweek() + "|" + outside.getMonth() + "|" + outside.getDayofmonth() + "|"
				+ outside.getLocation());
		assertNull(outside.getIsostartdate());
		assertEquals("chairperson|teacher-2|Ms Jones", outside.getCrole() + "|" + outside.getCguid() + "|" + outside.getCname());
		assertNull(outside.getSguid());
		assertNull(outside.getRname());
	}

	@Test
	public void noticesBecomeTaskRows() throws Exception {
		// Indented as a site may send it: the text between tags belongs to no message.
		List<PojoTaskRow> rows = parse(new HandlerTaskPersonal(), "<component>\n  "
				+ "<notice id='101' notice_archived='no' page_id='7' page_type='page' isosenttime='s1'"
				+ " isoduedate='d1' isostartdate='st1' postback_href='/pb' modify_href='/mod'"
				+ " colour='red' colourable='yes' test_status='waiting' type='onlinetask' from='Mr Smith' from_guid='t-1'"
				+ " pseudo_from_guid='pt-1' can_archive='yes' date='16/06' importance='high' link_title='Quiz'"
				+ " link_href='/p12' to='10A' single_to_guid='group-1' pseudo_to_guid='pg-1' duedate='18/06'"
				+ " duediff='1' senttime='16:00' startdate='15/06' senttoself='no'>\n    <message>Tom &amp; Jerry's quiz</message></notice>"
				+ "<notice id='102'/></component>").getPersonlist();
		assertEquals(2, rows.size());
		PojoTaskRow t = rows.get(0);
		assertEquals("101|no|7|page|s1|d1|st1|/pb|/mod|red|yes|waiting|onlinetask",
				String.join("|", t.getId(), t.getNotice_archived(), t.getPage_id(), t.getPage_Type(), t.getIsosenttime(), t.getIsoduedate(),
						t.getIsostartdate(), t.getPostback_href(), t.getModify_href(), t.getColour(), t.getColourable(), t.getTest_status(),
						t.getType()));
		assertEquals("Mr Smith|t-1|pt-1|yes|16/06|high|Quiz|/p12|10A|group-1|pg-1|18/06|1|16:00|15/06|no",
				String.join("|", t.getFrom(), t.getFrom_guid(), t.getPseudo_from_guid(), t.getCan_archive(), t.getDate(), t.getImportance(),
						t.getLink_title(), t.getLink_href(), t.getTo(), t.getSingle_to_guid(), t.getPseudo_to_guid(), t.getDuedate(),
						t.getDuediff(), t.getSenttime(), t.getStartdate(), t.getSenttoself()));
		// The entity is decoded, and the indentation between tags is not part of the message.
		assertEquals("Tom & Jerry's quiz", t.getMsg());

		PojoTaskRow bare = rows.get(1);
		// A bare notice gets empty strings, not nulls, for the attributes it lacks.
		assertEquals("102||||||", String.join("|", bare.getId(), bare.getIsoduedate(), bare.getIsostartdate(), bare.getPseudo_to_guid(),
				bare.getSenttoself(), bare.getTo(), bare.getMsg()));
	}

	@Test
	public void bookmarksGetTheSiteAddressAndTheDashboard() throws Exception {
		List<PojoBookmarks> marks = parse(new HandlerBookMarks(), "<page site_dashboard_href='" + BASE + "/dashboard'>\n  "
				+ "<bookmark type='personal' href='/links/1'><label>School library</label></bookmark>"
				+ "<notice type='recommended' link_href='/page.aspx?id=7' isosenttime='2026-06-16T09:00:00'><message>Revision guide</message></notice>"
				+ "<notice type='recommended'><message>No link</message></notice></page>").getBokmarksList();
		// The handler writes the page's dashboard address into ConstantCodes.
		assertEquals(BASE + "/dashboard", ConstantCodes.BASE_DASHBOARD_URL);
		assertEquals(3, marks.size());
		// Relative hrefs get the base prefix; a notice with no link has a null href, printed here
		// as "null", and a bookmark has an empty send time.
		String[] expected = { "personal|" + BASE + "/links/1|School library|", "recommended|" + BASE + "/page.aspx?id=7|Revision guide|2026-06-16T09:00:00",
				"recommended|null|No link|" };
		for (int i = 0; i < expected.length; i++) {
			PojoBookmarks b = marks.get(i);
			assertEquals(expected[i], b.getType() + "|" + b.gethRef() + "|" + b.getTitle() + "|" + b.getIsosenttime());
		}

		parse(new HandlerBookMarks(), "<page><bookmark type='personal' href='/x'><label>x</label></bookmark></page>");
		// A page without the dashboard attribute resets the address to null.
		assertNull(ConstantCodes.BASE_DASHBOARD_URL);
	}

	@Test
	public void schoolAnswerIsHandedOutOnlyWhenComplete() throws Exception {
		// No answer is handed out before anything has been parsed.
		assertNull(new HandlerLogin().getlist());

		HandlerLogin.SitesList site = parse(new HandlerLogin(),
				"<school><exist> true </exist><enable>true</enable><address>appgateway.example</address><port>443</port></school>").getlist();
		assertEquals("true|true|appgateway.example|443", site.exist + "|" + site.enable + "|" + site.address + "|" + site.port);

		HandlerLogin truncated = new HandlerLogin();
		try {
			// A cut-off answer makes the parser throw SAXParseException, and getlist then stays
			// null.
			parse(truncated, "<school><exist>true</exist><enable>true</enable><address>appgate");
			fail("a truncated answer parsed");
		} catch (SAXParseException expected) {
			assertNull(truncated.getlist());
		}
	}
}
