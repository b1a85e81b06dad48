/*
 * Robolectric tests drive MainActivity against a local HTTP server that is started once per class.
 * The server is reached through the poetry.api property, which HttpClient puts in place of the
 * real API host. Each test builds the activity, lets its worker threads run, then checks list
 * contents, the refresh spinner and tab visibility. finishWork must run before assertions so that
 * results posted to the main looper have reached the views.
 */
package com.calmelor.poetry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PoetryApi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static String api;

	@BeforeClass
	public static void startApi() throws Exception {
		// Port 0 makes the server pick a free port, which is read back from its bound address to
		// build the base URL.
		api = "http://127.0.0.1:" + PoetryApi.start(0).getAddress().getPort();
	}

	@Before
	public void pointAtApi() {
		// The property is reset before every test because some tests point it at a silent socket
		// or a /gone path.
		System.setProperty("poetry.api", api);
	}

	/** Waits for the activity's worker threads to end, then handles the messages they sent. */
	@After
	public void finishWork() throws InterruptedException {
		// Only threads alive in this snapshot are joined; a worker started after it is not waited
		// for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MainActivity.LoadDataThread || t instanceof MainActivity.Search)
				t.join();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void startsOnHomeTabWithSpinnerUntilFailedLoadEnds() throws Exception {
		// The socket accepts connections into its backlog but never answers, so the first load
		// stays pending while the spinner is checked.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("poetry.api", "http://127.0.0.1:" + silent.getLocalPort());
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			assertTabs(activity, View.VISIBLE, View.GONE);
			assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.main_srl)).isRefreshing());
			// Closing the socket makes the pending request fail, so the load thread can end and
			// the join in finishWork returns.
			silent.close();
			finishWork();
			assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.main_srl)).isRefreshing());
			assertEquals(0, ((ListView) activity.findViewById(R.id.main_lv)).getCount());
		}
	}

	@Test
	public void homeFeedShowsTwentyPoemsFromTheApi() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		finishWork();
		ListView lv = activity.findViewById(R.id.main_lv);
		assertEquals(20, lv.getCount());
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.main_srl)).isRefreshing());
		View row = lv.getAdapter().getView(0, null, lv);
		String content = ((TextView) row.findViewById(R.id.textView5)).getText().toString();
		assertTrue(content.contains("\n"));
		String shown = ((TextView) row.findViewById(R.id.textView3)).getText() + "\t"
				+ ((TextView) row.findViewById(R.id.textView4)).getText() + "\t" + content.replace('\n', '|');
		// The row is rebuilt in poems.tsv's tab-separated form, with line breaks turned back into
		// '|', so it must equal one line of that file; the message shows the row if it does not.
		assertTrue(shown, Files.readAllLines(Paths.get("stubs", "poems.tsv")).contains(shown));
	}

	@Test
	public void pullToRefreshStacksTwentyMoreOnTop() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		finishWork();
		ListView lv = activity.findViewById(R.id.main_lv);
		List<Object> old = rows(lv, 0, 20);
		// The listener is read from SwipeRefreshLayout's private mListener field so a refresh can
		// be triggered without a swipe gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		SwipeRefreshLayout.OnRefreshListener refresh =
				(SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.main_srl));
		refresh.onRefresh();
		finishWork();
		assertEquals(40, lv.getCount());
		// The first twenty rows must now sit at positions 20 to 39, so new rows go in above them.
		assertEquals(old, rows(lv, 20, 40));
		// No server context matches a path under /gone, so the request fails and the count must
		// stay at 40.
		System.setProperty("poetry.api", api + "/gone");
		refresh.onRefresh();
		finishWork();
		assertEquals(40, lv.getCount());
	}

	@Test
	public void bottomNavigationSwitchesTabs() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		navigation.setSelectedItemId(R.id.navigation_dashboard);
		assertTabs(activity, View.GONE, View.VISIBLE);
		navigation.setSelectedItemId(R.id.navigation_home);
		assertTabs(activity, View.VISIBLE, View.GONE);
	}

	@Test
	public void searchPutsMatchesInServerOrderAboveOlderResults() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView lv = activity.findViewById(R.id.main_lv100);
		search(activity, "山");
		search(activity, "春");
		// The second search's matches come first, in server order, followed by the first search's
		// matches.
		List<String> found = Arrays.asList("春晓", "春夜喜雨", "春望", "江南春", "夜宿山寺", "山居秋暝", "山行");
		assertEquals(found, titles(lv));
		System.setProperty("poetry.api", api + "/gone");
		search(activity, "春");
		pointAtApi();
		// Neither a failed request nor a search with no matches may change the list.
		search(activity, "无此诗");
		assertEquals(found, titles(lv));
	}

	private static void assertTabs(MainActivity activity, int l1, int l2) {
		assertEquals(l1, activity.findViewById(R.id.l1).getVisibility());
		assertEquals(l2, activity.findViewById(R.id.l2).getVisibility());
		// The third tab is expected to stay hidden in every state checked.
		assertEquals(View.GONE, activity.findViewById(R.id.l3).getVisibility());
	}

	private void search(MainActivity activity, String name) throws InterruptedException {
		((EditText) activity.findViewById(R.id.editText1000)).setText(name);
		activity.findViewById(R.id.imageButton).performClick();
		finishWork();
	}

	/**
	 * from is inclusive and to is exclusive; the adapter's row objects are returned as they are,
	 * to be compared with equals.
	 */
	private static List<Object> rows(ListView lv, int from, int to) {
		List<Object> rows = new ArrayList<>();
		for (int i = from; i < to; i++)
			rows.add(lv.getItemAtPosition(i));
		return rows;
	}

	private static List<Object> titles(ListView lv) {
		List<Object> titles = new ArrayList<>();
		for (Object row : rows(lv, 0, lv.getCount()))
			titles.add(((Map<?, ?>) row).get("title"));
		return titles;
	}
}
