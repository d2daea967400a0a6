/*
 * Exercises adding, editing, checking and deleting sites through MainActivity and EditSiteActivity
 * under Robolectric. save fills in the edit form, presses Save and waits for the background page
 * fetch, which either finishes the form or shows a toast. Results are then read straight from the
 * database through TestSupport. The row check boxes decide which of the add, edit and delete icons
 * show, and the free build refuses a second site.
 */
package com.melsanor.updatemonitorfree;

import static com.melsanor.updatemonitorfree.TestSupport.HOST;
import static com.melsanor.updatemonitorfree.TestSupport.insertSite;
import static com.melsanor.updatemonitorfree.TestSupport.lastToast;
import static com.melsanor.updatemonitorfree.TestSupport.serve;
import static com.melsanor.updatemonitorfree.TestSupport.storedCount;
import static com.melsanor.updatemonitorfree.TestSupport.storedSite;
import static com.melsanor.updatemonitorfree.TestSupport.wifiOnly;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteListTest {
	/**
	 * Kept so a test can pause and resume the same MainActivity to make it reload its list.
	 */
	private ActivityController<MainActivity> main;

	private MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** Opens EditSiteActivity with this intent, fills in what is given, presses Save and waits. */
	private EditSiteActivity save(Intent intent, String label, String url, String textToFind) throws Exception {
		EditSiteActivity edit = Robolectric.buildActivity(EditSiteActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.EditTextLabel)).setText(label);
		((EditText) edit.findViewById(R.id.editText1)).setText(url);
		// Null leaves the radio buttons untouched, so no text to find is entered.
		if (textToFind != null) {
			((RadioButton) edit.findViewById(R.id.radiocontaintext)).performClick();
			((EditText) edit.findViewById(R.id.editText2)).setText(textToFind);
		}
		// The toast count is taken before the click, so the wait can tell a new toast from older
		// ones.
		int toasts = ShadowToast.shownToastCount();
		edit.findViewById(R.id.button1).performClick();
		// Waits until the form finishes on success or a new toast appears on failure.
		TestSupport.waitFor(() -> edit.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return edit;
	}

	private Intent editIntent() {
		// A plain intent with no extras, used for adds that don't go through MainActivity.
		return new Intent(RuntimeEnvironment.getApplication(), EditSiteActivity.class);
	}

	private void check(MainActivity m, int row) {
		ListView lv = (ListView) m.findViewById(R.id.listView1);
		// Clicks the check box in the list's visible child, so row counts among the children
		// currently shown.
		lv.getChildAt(row).findViewById(R.id.checkBox1).performClick();
	}

	/**
	 * Takes the expected View visibility constants for the add, edit and delete icons, in that
	 * order.
	 */
	private void assertIcons(MainActivity m, int add, int edit, int delete) {
		assertEquals(add, m.findViewById(R.id.imageView1).getVisibility());
		assertEquals(edit, m.findViewById(R.id.editic).getVisibility());
		assertEquals(delete, m.findViewById(R.id.deleteic).getVisibility());
	}

	@Test
	public void addStoresHttpUrlAndPageTextThenListsSite() throws Exception {
		serve("/news.html", 200, "<html><head><title>News</title></head><body><p>Price <b>10</b></p></body></html>");
		MainActivity m = startMain();
		m.findViewById(R.id.imageView1).performClick();
		Intent started = shadowOf(m).getNextStartedActivity();
		assertEquals(EditSiteActivity.class.getName(), started.getComponent().getClassName());

		EditSiteActivity edit = save(started, "news", HOST + "/news.html", null);

		assertTrue(edit.isFinishing());
		// The stored text is the page text with markup removed and the title first: News Price 10.
		assertArrayEquals(new String[] { "http://" + HOST + "/news.html", "", "News Price 10" }, storedSite("news"));
		// Pausing and resuming makes the activity rebuild its list, which now has one row and
		// replaces the empty box.
		main.pause().resume();
		assertEquals(1, ((ListView) m.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals(View.VISIBLE, m.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.box).getVisibility());
	}

	@Test
	public void addWithContainsTextOnWifiOnlyDeviceStoresTextToFind() throws Exception {
		serve("/shop.html", 200, "<html><body>Apples sold out</body></html>");
		wifiOnly();
		save(editIntent(), "shop", "http://" + HOST + "/shop.html", "in stock");
		assertArrayEquals(new String[] { "http://" + HOST + "/shop.html", "in stock", "Apples sold out" }, storedSite("shop"));
	}

	@Test
	public void addMistakesStoreNothing() throws Exception {
		serve("/down.html", 500, "<html><body>Server error</body></html>");
		// An ftp URL is refused with the invalid-URL toast.
		save(editIntent(), "ftp", "ftp://" + HOST + "/news.html", null);
		assertEquals("Url is not valid or page isn't reachable", lastToast());

		// A reachable page that answers 500 gives the unable-to-create toast instead.
		save(editIntent(), "down", HOST + "/down.html", null);
		assertEquals("Unable to create website, please check your input", lastToast());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is marked disconnected and no Wi-Fi is set, so the form reports that there is no
		// network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		save(editIntent(), "offline", HOST + "/news.html", null);
		assertEquals("Please activate a network connection before", lastToast());
		// None of the three failures stored a row.
		assertEquals(0, storedCount());
	}

	@Test
	public void freeBuildRefusesSecondSite() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		MainActivity m = startMain();
		m.findViewById(R.id.imageView1).performClick();
		// With one site already stored, the add icon shows the PRO toast and opens no form.
		assertEquals("Try PRO to monitor unlimited sites", lastToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void checkingRowsSwitchesIcons() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		insertSite("two", "http://" + HOST + "/two.html", "Two", "");
		MainActivity m = startMain();
		assertIcons(m, View.VISIBLE, View.GONE, View.GONE);
		check(m, 0);
		assertIcons(m, View.GONE, View.VISIBLE, View.VISIBLE);
		// A row's view recycled for another site shows that site's own state.
		ListView lv = (ListView) m.findViewById(R.id.listView1);
		// Binds site 1 into row 0's view, as a list does when it recycles views, and the icons
		// must not change.
		View recycled = lv.getAdapter().getView(1, lv.getChildAt(0), lv);
		assertFalse(((CheckBox) recycled.findViewById(R.id.checkBox1)).isChecked());
		assertIcons(m, View.GONE, View.VISIBLE, View.VISIBLE);
		// Binds the view back to site 0, so later clicks on row 0 reach that site's check box
		// again.
		lv.getAdapter().getView(0, recycled, lv);
		check(m, 1);
		// With two rows checked, edit is hidden because it works on one site only, while delete
		// stays.
		assertIcons(m, View.GONE, View.GONE, View.VISIBLE);
		check(m, 0);
		check(m, 1);
		assertIcons(m, View.VISIBLE, View.GONE, View.GONE);
	}

	@Test
	public void editOpensFilledFormAndSaveReplacesSite() throws Exception {
		serve("/pears.html", 200, "<html><body>Pears 4</body></html>");
		insertSite("fruit", "http://" + HOST + "/apples.html", "Apples 3", "Apples");
		insertSite("veg", "http://" + HOST + "/veg.html", "Leeks", "");
		MainActivity m = startMain();
		check(m, 0);
		check(m, 1);
		// The edit icon is clicked even though two checks hide it, and its handler still refuses
		// with a toast.
		m.findViewById(R.id.editic).performClick();
		assertEquals("Please select only one item to edit", lastToast());
		assertNull(shadowOf(m).getNextStartedActivity());

		// Unchecking row 1 leaves only fruit, at row 0, selected.
		check(m, 1);
		m.findViewById(R.id.editic).performClick();
		Intent started = shadowOf(m).getNextStartedActivity();
		EditSiteActivity form = Robolectric.buildActivity(EditSiteActivity.class, started).setup().get();
		assertEquals("fruit", ((EditText) form.findViewById(R.id.EditTextLabel)).getText().toString());
		assertEquals("http://" + HOST + "/apples.html", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
		// The form opens with the stored label and URL, the contains-text choice and the text to
		// find.
		assertTrue(((RadioButton) form.findViewById(R.id.radiocontaintext)).isChecked());
		assertEquals("Apples", ((EditText) form.findViewById(R.id.editText2)).getText().toString());

		serve("/gone.html", 500, "<html><body>Server error</body></html>");
		// A failed save while editing leaves the old record untouched.
		save(started, "fruit", HOST + "/gone.html", null);
		assertEquals("Unable to create website, please check your input", lastToast());
		assertArrayEquals(new String[] { "http://" + HOST + "/apples.html", "Apples", "Apples 3" }, storedSite("fruit"));

		EditSiteActivity edit = save(started, "fruit", HOST + "/pears.html", "Pears");
		assertTrue(edit.isFinishing());
		// A successful save replaces fruit in place, and the count staying at 2 shows no extra row
		// was added.
		assertArrayEquals(new String[] { "http://" + HOST + "/pears.html", "Pears", "Pears 4" }, storedSite("fruit"));
		assertEquals(2, storedCount());
	}

	@Test
	public void deleteAsksThenRemovesCheckedSites() {
		insertSite("one", "http://" + HOST + "/one.html", "One", "");
		insertSite("two", "http://" + HOST + "/two.html", "Two", "");
		MainActivity m = startMain();
		m.findViewById(R.id.deleteic).performClick();
		assertEquals("No elements selected!!", lastToast());
		// With nothing checked, the delete icon only shows a toast and opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		check(m, 0);
		check(m, 1);
		m.findViewById(R.id.deleteic).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message counts the checked sites.
		assertEquals("Delete 2 sites?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The looper is idled so whatever the button click posted runs before the store is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, storedCount());

		// Cancel kept both checks, so delete can be pressed again without checking the rows again.
		m.findViewById(R.id.deleteic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, storedCount());
		// Removing the last site brings back the empty box and the add-only icons.
		assertEquals(View.GONE, m.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.box).getVisibility());
		assertIcons(m, View.VISIBLE, View.GONE, View.GONE);
	}
}
