/*
 * The start: runs an Activity under Robolectric, against the stub server, for a person at the
 * terminal (launched by start/run). It prints the top window, the showing dialog or else the
 * activity: its texts, [buttons] and [x] checkboxes, a web page's URL, progress bars and images;
 * typing a label taps it, `back` presses Back, an empty line waits, `quit` ends. Activities that
 * get started are followed. System property start.class names the first Activity.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Terminal {
	/**
	 * Controllers of the activities still open, the top one current; follow pushes and pops them.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Label to view, rebuilt by each render; with putIfAbsent, the first view met in walk order
	 * keeps a label used twice.
	 */
	private final Map<String, View> targets = new LinkedHashMap<>();
	private StringBuilder screen;
	/**
	 * How many toasts have been printed already, so render prints only the newer ones.
	 */
	private int toasts;

	public static void main(String[] args) {
		// Running through JUnit lets the Robolectric runner set up the Android environment before
		// run.
		for (Failure f : new JUnitCore().run(Terminal.class).getFailures()) {
			System.out.println(f.getTrace());
		}
		// Ends the JVM even while other threads, such as the server's, still run, and ends with 0
		// even after failures.
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		// The server is never stopped; it serves the whole session.
		StubServer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		Class<?> first = Class.forName(System.getProperty("start.class"));
		stack.push(Robolectric.buildActivity(first.asSubclass(Activity.class)).setup());
		// The first pass, with an empty line, only settles and prints the first screen; the loop
		// ends on quit or at end of input.
		for (String line = ""; line != null && !line.equals("quit"); line = in.readLine()) {
			line = line.trim();
			View v = targets.get(line);
			// "back" is checked first, so a view labelled back can't be tapped.
			if (line.equals("back")) {
				Dialog d = dialog();
				// Sends down, then up, to the showing dialog if there is one, else to the top
				// activity.
				for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
					long now = SystemClock.uptimeMillis();
					KeyEvent e = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
					if (d != null) {
						d.dispatchKeyEvent(e);
					} else {
						top().dispatchKeyEvent(e);
					}
				}
			} else if (v != null && v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				// A list row is tapped through performItemClick, so the list's item-click listener
				// runs as for a real tap.
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			} else if (v != null) {
				v.performClick();
			} else if (!line.isEmpty()) {
				System.out.println("(no such label: " + line + ")");
			}
			// False once the app has ended; run then returns and main exits.
			if (!settle()) {
				return;
			}
			System.out.print("> ");
			System.out.flush();
		}
	}

	/** Lets the app run until its screen stays the same a while, printing the screen as it changes. */
	private boolean settle() throws Exception {
		String last = "";
		// Each round moves the looper clock on by 100 ms and sleeps 20 ms of real time so
		// background threads progress. It stops after 40 rounds in a row with the same screen, or
		// after 3000 rounds: a screen that never changes is printed once, then settles after 41
		// rounds.
		for (int same = 0, i = 0; same < 40 && i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			if (!follow()) {
				return false;
			}
			String s = render();
			same = s.equals(last) ? same + 1 : 0;
			if (same == 0) {
				System.out.print(last = s);
			}
		}
		return true;
	}

	/** Builds the activities the top one starts and drops the finished ones; false once none is left. */
	private boolean follow() {
		// Each call takes one started intent off the queue, so several started at once are
		// followed one per round.
		Intent next = shadowOf(top()).getNextStartedActivity();
		if (next != null) {
			Class<?> cls = null;
			try {
				// An intent without a component makes getComponent() null; the
				// NullPointerException is caught and it is reported as started outside.
				cls = Class.forName(next.getComponent().getClassName());
			} catch (Exception e) {
				System.out.println("(started outside the app: " + next + ")");
			}
			if (cls != null && Activity.class.isAssignableFrom(cls)) {
				stack.peek().pause().stop();
				stack.push(Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup());
			}
		}
		// Pops every finished activity and restarts and resumes the one uncovered.
		while (top().isFinishing()) {
			stack.pop().pause().stop().destroy();
			if (stack.isEmpty()) {
				System.out.println("(the app has ended)");
				return false;
			}
			stack.peek().restart().resume();
		}
		return true;
	}

	private Activity top() {
		return stack.peek().get();
	}

	private Dialog dialog() {
		// Walks back from the end so the latest dialog still showing wins; null when none is.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private String render() {
		screen = new StringBuilder();
		// Cleared so typed labels only reach views on the current screen.
		targets.clear();
		Dialog d = dialog();
		screen.append("\n== ").append((d != null ? d : top()).getClass().getSimpleName()).append(" ==\n");
		walk((d != null ? d.getWindow() : top().getWindow()).getDecorView(), null);
		// Toasts are printed at once, not added to screen, so they don't count toward the
		// unchanged-screen test in settle.
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
		}
		return screen.toString();
	}

	/** Prints a visible view and its children; tap is the clickable view around it, if any. */
	private void walk(View v, View tap) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// tap passes down to the children, so a text inside a clickable row taps the row. Buttons
		// count even without a listener.
		if (v.hasOnClickListeners() || v instanceof Button || v.getParent() instanceof AdapterView) {
			tap = v;
		}
		String label = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		// A clickable leaf with no text is named by its content description, else by its resource
		// entry name when it has an id.
		if ((label == null || label.isEmpty()) && v.hasOnClickListeners() && !(v instanceof ViewGroup)) {
			label = v.getContentDescription() != null ? v.getContentDescription().toString()
					: v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		}
		if (label != null && !label.isEmpty()) {
			targets.putIfAbsent(label, tap != null ? tap : v);
			screen.append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + label
					: tap != null ? "[" + label + "]" : label).append('\n');
		} else if (v instanceof WebView) {
			screen.append("(web page ").append(((WebView) v).getUrl()).append(")\n");
		} else if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			// Whole percent of max, with max at least 1: 40 of 100 prints 40%.
			screen.append(p.isIndeterminate() ? "(busy)\n"
					: "(progress " + p.getProgress() * 100 / Math.max(1, p.getMax()) + "%)\n");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				|| !(v instanceof ViewGroup) && !v.getClass().getName().matches("(com\\.)?android\\..*")) {
			screen.append("(").append(v.getClass().getSimpleName()).append(")\n");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			walk(((ViewGroup) v).getChildAt(i), tap);
		}
	}
}
