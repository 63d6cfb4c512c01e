/*
 * Drives the app's push IntentService with fake receive intents and checks what the user gets.
 * When the app is not on screen, the user gets a notification whose tap opens a session page, a
 * task or the school-code screen. When BaseActivity.isApplicationVisible is set, a PushDialogue
 * activity is started instead. push sends one message and idles so any fetch it starts can finish,
 * and deleted sends the push service's deleted-messages notice. notified reads notification 0 and
 * returns the intent behind its tap, and session builds the page address expected for a signed-in
 * user.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.myapplication.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import pojo.PojoTaskRow;

/** Push messages and the dialogue that shows them while the app is on screen. */
public class PushTest extends AppTestBase {

	/** A message from the push service, handed to the app's service as on a phone. */
	private void push(String type, String id, String pageid) {
		// The message text becomes the notification's ticker text, "News " plus the type; the
		// type, id and pageid extras choose what a tap opens.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "News " + type)
				.putExtra("type", type).putExtra("id", id).putExtra("pageid", pageid);
		// handleIntent runs the service's work on the test thread, so its effects are in place
		// when the call returns.
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		idle();
	}

	/** The push service's notice that it deleted pending messages. */
	private void deleted(int total) {
		// total_deleted travels as a string; the notice's text is gcm_deleted formatted with that
		// count.
		Intent notice = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", String.valueOf(total));
		Robolectric.buildIntentService(GCMIntentService.class, notice).create().handleIntent();
	}

	/** The notification's text and what a tap on it opens. */
	private Intent notified(String text) {
		// Every check reads id 0, so each new notification has to replace the previous one under
		// that id.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(text, notification.tickerText.toString());
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private String session(String page) {
		// A signed-in tap opens this getsession address, which carries the secret and device id,
		// with the target page as prelogin.
		return BASE_URL + "/login/api/getsession?ffauth_secret=" + ConstantCodes.APPLICATION_TOKEN_SECRET + "&ffauth_device_id=" + DEVICE_ID
				+ "&prelogin=" + page;
	}

	@Test
	public void eachTypeNotifiesWithWhatItNames() throws Exception {
		signIn();
		push("0", "", "");
		assertEquals(session("/messages"), notified("News 0").getDataString());

		// Type 1 with an id opens TaskDetail on that task's row; the Task table holds 9 rows after
		// the push.
		push("1", "104", "");
		Intent task = notified("News 1");
		assertEquals(TaskDetail.class.getName(), task.getComponent().getClassName());
		assertEquals("Write a paragraph about Roman roads", ((PojoTaskRow) task.getSerializableExtra("TaskRow")).getMsg());
		assertEquals(9, count("Task"));
		push("2", "105", "");
		assertEquals("105", ((PojoTaskRow) notified("News 2").getSerializableExtra("TaskRow")).getId());

		// Type 3 takes its target from pageid, not id, and builds "/page.aspx?id=7".
		push("3", "", "7");
		assertEquals(session("/page.aspx?id=7"), notified("News 3").getDataString());
		assertEquals(9, count("Bookmark"));

		deleted(3);
		notified(app.getString(R.string.gcm_deleted, 3));

		// With the preferences cleared the sign-in is forgotten, so a tap leads to the school-code
		// screen instead.
		prefs.edit().clear().commit();
		push("0", "", "");
		assertEquals(SchoolCodeActivity.class.getName(), notified("News 0").getComponent().getClassName());
	}

	@Test
	public void aDeletedMessagesNoticeBeforeAnyMessageOpensTheMessagesPage() throws Exception {
		signIn();
		// A deleted-messages notice that comes before any message still opens the messages page.
		deleted(4);
		assertEquals(session("/messages"), notified(app.getString(R.string.gcm_deleted, 4)).getDataString());

		// While the app is visible, the service starts the dialogue, and that start intent is used
		// to build it.
		BaseActivity.isApplicationVisible = true;
		deleted(6);
		PushDialogue dialogue = Robolectric.buildActivity(PushDialogue.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.gcm_deleted, 6), ((android.widget.TextView) dialogue.findViewById(R.id.txtdialogmsg)).getText().toString());
		dialogue.findViewById(R.id.btnView).performClick();
		assertEquals(session("/messages"), shadowOf(dialogue).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPushWithoutATypeNotifiesNothingAndItsDialogueStaysOpen() throws Exception {
		signIn();
		// A push with no type posts no notification at all.
		push(null, "", "");
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));

		BaseActivity.isApplicationVisible = true;
		push(null, "", "");
		PushDialogue dialogue = Robolectric.buildActivity(PushDialogue.class, shadowOf(app).getNextStartedActivity()).setup().get();
		dialogue.findViewById(R.id.btnView).performClick();
		// With no type, View neither closes the dialogue nor opens anything.
		assertFalse(dialogue.isFinishing());
		assertNull(shadowOf(dialogue).getNextStartedActivity());
	}

	@Test
	public void onScreenAPushOpensTheDialogueWhoseViewOpensWhatItNames() throws Exception {
		signIn();
		BaseActivity.isApplicationVisible = true;
		push("1", "104", "");
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialogue.class.getName(), shown.getComponent().getClassName());
		PushDialogue dialogue = Robolectric.buildActivity(PushDialogue.class, shown).setup().get();
		assertEquals("News 1", ((android.widget.TextView) dialogue.findViewById(R.id.txtdialogmsg)).getText().toString());
		dialogue.findViewById(R.id.btnView).performClick();
		Intent task = shadowOf(dialogue).getNextStartedActivity();
		assertEquals(TaskDetail.class.getName(), task.getComponent().getClassName());
		assertEquals("104", ((PojoTaskRow) task.getSerializableExtra("TaskRow")).getId());
		assertTrue(dialogue.isFinishing());

		// A dialogue built without an intent still opens page 9, so View reads the type and page
		// from these static fields.
		MyApplication.type = "3";
		MyApplication.pageid = "9";
		dialogue = Robolectric.buildActivity(PushDialogue.class).setup().get();
		dialogue.findViewById(R.id.btnView).performClick();
		assertEquals(session("/page.aspx?id=9"), shadowOf(dialogue).getNextStartedActivity().getDataString());

		dialogue = Robolectric.buildActivity(PushDialogue.class).setup().get();
		// OK only closes the dialogue.
		dialogue.findViewById(R.id.btnok).performClick();
		assertTrue(dialogue.isFinishing());
		assertEquals(null, shadowOf(dialogue).getNextStartedActivity());
	}
}
