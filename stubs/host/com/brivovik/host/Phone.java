/*
 * The start: stands in for the phone that runs the app. It is the host's part only: Robolectric runs the
 * app's own classes, and this class launches MainActivity, follows every activity and service the app
 * starts, plays the user's steps and prints what each screen shows. Run it with
 *   mvn -q test -Dtest=Phone -Dphone="tap btn_setting; key BACK"
 * Steps (separated by ';', IDs are R.id names):
 *   tap ID · type ID TEXT · row ID N · long ID N (long-press a list row) · key MENU|BACK · menu TITLE ·
 *   dialog ok|cancel|N · wait MS · seek ID MS · notify ID (a button of the app's notification) ·
 *   media PLAY_PAUSE|NEXT|PREVIOUS (a headset's media button)
 * Before the launch the phone's external storage receives a copy of the folder -Dsdcard names (stubs/sdcard by
 * default), the owner's files. At the end the screen is written to target/phone.png, if the app is still open.
 */
package com.brivovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovik.activity.DefineCode;
import com.brivovik.database.DatabaseHelper;
import com.brivovik.midi.ChantMidiPlayReceiver;
import com.brivovik.midi.ChantMidiPlayService;
import com.brivovik.midi.MidiPlayerMgr;
import com.brivovik.midi.PlayerReceiver;
import com.brivovik.midi.PlayerService;
import com.brivovik.midi.VEMidiJniMgr;
import com.brivovik.player.hymnlite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int toastsSeen = 0;
	private int startId = 1;
	public final StringBuilder log = new StringBuilder();

	@Test
	public void run() throws Exception {
		ScoreFtpServer.start();
		start();
		System.out.println(screen());
		String steps = System.getProperty("phone", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() > 0) {
				System.out.println("> " + step.trim());
				step(step.trim());
				System.out.println(screen());
			}
		}
		if (current() == null) {
			System.out.println("(no screen is left: no screenshot written)");
		} else {
			screenshot(new File("target/phone.png"));
		}
	}

	/** Launches the app as the launcher does. */
	public Phone start() {
		// a new process: the app's statics that outlive a screen start empty
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MidiPlayerMgr.class, "m_Instance", null);
		ReflectionHelpers.setStaticField(VEMidiJniMgr.class, "m_Instance", null);
		PlayerService.mMediaPlayer = null;
		PlayerService.mMidiFile = null;
		PlayerService.mOptions = null;
		PlayerService.mSheet = null;
		fillStorage(Paths.get(System.getProperty("sdcard", "stubs/sdcard")), Paths.get(DefineCode.strExtStore));
		Application app = RuntimeEnvironment.getApplication();
		launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN), -1);
		settle();
		return this;
	}

	/** The phone's storage holds its owner's files: copies the folder into the external storage the app reads. */
	private static void fillStorage(Path from, Path to) {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs several steps separated by ';'. */
	public Phone steps(String steps) {
		for (String step : steps.split(";")) {
			if (step.trim().length() > 0) {
				step(step.trim());
			}
		}
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> sc = services.get(cls);
		return sc == null ? null : (T) sc.get();
	}

	public void step(String step) {
		String[] w = step.split("\\s+", 3);
		switch (w[0]) {
		case "tap":
			View v = find(w[1]);
			if (!v.performClick()) {
				v.callOnClick();
			}
			break;
		case "type": {
			EditText edit = (EditText) find(w[1]);
			edit.requestFocus();
			edit.setText(w.length > 2 ? w[2] : "");
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			break;
		}
		case "row": {
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			int n = Integer.parseInt(w[2]);
			list.performItemClick(rowView(list, n), n, list.getItemIdAtPosition(n));
			break;
		}
		case "long": {
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			list.showContextMenuForChild(rowView(list, Integer.parseInt(w[2])));
			break;
		}
		case "key":
			key("MENU".equals(w[1]) ? KeyEvent.KEYCODE_MENU : "BACK".equals(w[1]) ? KeyEvent.KEYCODE_BACK
					: Integer.parseInt(w[1]));
			break;
		case "menu":
			menu(step.substring(5).trim());
			break;
		case "dialog":
			dialog(w[1]);
			break;
		case "wait":
			waitMs(Long.parseLong(w[1]));
			return;
		case "notify": {
			// the user taps a button of the app's latest notification
			android.app.Notification n = shadowOf(app().getSystemService(NotificationManager.class))
					.getAllNotifications().stream().reduce((a, b) -> b).get();
			View shown = n.contentView.apply(app(), new FrameLayout(app()));
			shown.findViewById(id(w[1])).performClick();
			break;
		}
		case "media":
			// a headset's media button: the system hands it to the receiver the playing service registered
			// (to that one only: Robolectric's broadcast would reach every receiver of the action)
			BroadcastReceiver receiver = services.containsKey(ChantMidiPlayService.class) ? new ChantMidiPlayReceiver()
					: new PlayerReceiver();
			int code = KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + w[1]);
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				receiver.onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
						.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
			}
			break;
		case "seek":
			seek((SeekBar) find(w[1]), Integer.parseInt(w[2]));
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
		settle();
	}

	/** Real time passes and the main looper runs. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			long before = System.nanoTime();
			try {
				Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - before));
			idle();
			follow();
		}
		settle();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static int id(String idName) {
		int id = idName.startsWith("android:") ? app().getResources().getIdentifier(idName.substring(8), "id", "android")
				: app().getResources().getIdentifier(idName, "id", app().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id " + idName);
		}
		return id;
	}

	/** The visible view with that R.id name: a showing dialog's first, then the activity's. */
	public View find(String idName) {
		int id = id(idName);
		Dialog d = dialog();
		View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
		if (v == null) {
			v = current().getWindow().getDecorView().findViewById(id);
		}
		if (v == null) {
			throw new IllegalStateException("no view " + idName + " on " + current().getClass().getSimpleName());
		}
		return v;
	}

	private View rowView(AdapterView<?> list, int n) {
		View v = list.getChildAt(n - list.getFirstVisiblePosition());
		if (v == null && list instanceof ListView) {
			((ListView) list).setSelection(n);
			settle();
			v = list.getChildAt(n - list.getFirstVisiblePosition());
		}
		return v != null ? v : list.getAdapter().getView(n, null, list);
	}

	private void key(int code) {
		Dialog d = dialog();
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0);
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			current().dispatchKeyEvent(down);
			current().dispatchKeyEvent(up);
		}
	}

	/** Picks the item with that title from the showing menu (a context menu shows as a list dialog). */
	private void menu(String title) {
		Dialog d = dialog();
		if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
			ListView list = ((AlertDialog) d).getListView();
			for (int i = 0; i < list.getCount(); i++) {
				if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
					list.performItemClick(rowView(list, i), i, list.getItemIdAtPosition(i));
					return;
				}
			}
		}
		throw new IllegalStateException("no menu item " + title);
	}

	private void dialog(String what) {
		AlertDialog d = (AlertDialog) dialog();
		if ("ok".equals(what)) {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else if ("cancel".equals(what)) {
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			ListView list = d.getListView();
			int n = Integer.parseInt(what);
			list.performItemClick(rowView(list, n), n, list.getItemIdAtPosition(n));
		}
	}

	/** Moves the seek bar as a finger would. */
	private void seek(SeekBar bar, int value) {
		ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
	}

	/** The dialog showing now, if any. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// a context menu's dialog is made on the window's decor context, which leads to the app, not the activity
			Context owner = owner(shown.get(i).getContext());
			if (shown.get(i).isShowing() && (owner == current() || !(owner instanceof Activity))) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static Context owner(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	/** Runs the main looper and follows what the app started, until nothing more happens. */
	public void settle() {
		for (int i = 0; i < 20; i++) {
			idle();
			if (!follow()) {
				break;
			}
		}
	}

	/** Runs the main looper's due tasks; a task that posts itself again at once runs for 300 ms at most. */
	private static void idle() {
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 300;
		while (!looper.isIdle() && System.currentTimeMillis() < end) {
			looper.runOneTask();
		}
	}

	private boolean follow() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stopService(intent);
			changed = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			changed = true;
		}
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				ReflectionHelpers.setField(shadowOf(e.getValue().get()), "selfStopped", false);
				stopService(new Intent(app, e.getKey()));
				changed = true;
			}
		}
		if (!stack.isEmpty()) {
			// an activity's start is listed both for the activity (with its request code) and for the app
			ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
			intent = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				launch(started.intent, started.requestCode);
				changed = true;
			} else if (intent != null) {
				launch(intent, -1);
				changed = true;
			}
			if (current() != null && current().isFinishing()) {
				finishTop();
				changed = true;
			}
		}
		return changed;
	}

	private void launch(Intent intent, int requestCode) {
		ComponentName c = intent.getComponent();
		if (c == null) {
			log("(starts outside the app: " + intent + ")");
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (prev != null) {
			prev.pause();
		}
		ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(cls, intent);
		stack.add(ctrl);
		requestCodes.add(requestCode);
		ctrl.create();
		follow();
		ctrl.start().postCreate(null).resume().postResume().visible().topActivityResumed(true);
		if (prev != null && !prev.get().isFinishing()) {
			prev.stop();
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		top.pause().stop().destroy();
		if (stack.isEmpty()) {
			log("(the app has closed)");
			return;
		}
		ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
		if (requestCode >= 0) {
			ShadowActivity result = shadowOf(top.get());
			ReflectionHelpers.callInstanceMethod(Activity.class, parent.get(), "onActivityResult",
					ClassParameter.from(int.class, requestCode),
					ClassParameter.from(int.class, result.getResultCode()),
					ClassParameter.from(Intent.class, result.getResultIntent()));
		}
		parent.restart().resume().postResume().topActivityResumed(true);
	}

	private void startService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		Class<? extends Service> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		ServiceController<? extends Service> sc = services.get(cls);
		if (sc == null) {
			sc = Robolectric.buildService(cls, intent).create();
			services.put(cls, sc);
			IBinder binder = sc.get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), binder);
		}
		sc.get().onStartCommand(intent, 0, startId++);
	}

	private void stopService(Intent intent) {
		try {
			ServiceController<? extends Service> sc = services.remove(Class.forName(intent.getComponent().getClassName()));
			if (sc != null) {
				sc.destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private void log(String line) {
		log.append(line).append('\n');
	}

	/** What the screen shows now: the activity, its visible texts, new toasts and a showing dialog. */
	public String screen() {
		StringBuilder out = new StringBuilder(log);
		log.setLength(0);
		Activity a = current();
		if (a == null) {
			return out.append("[no activity]").toString();
		}
		out.append("[").append(a.getClass().getSimpleName()).append("]\n");
		texts(a.getWindow().getDecorView(), out);
		List<Toast> toasts = shadowOf(a.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			out.append("dialog:\n");
			texts(d.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** All texts shown on the screen now, one a line. */
	public String texts() {
		StringBuilder out = new StringBuilder();
		texts(current().getWindow().getDecorView(), out);
		Dialog d = dialog();
		if (d != null) {
			texts(d.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String id = v.getId() > 0 ? name(v.getId()) : "";
			out.append("  ").append(id.isEmpty() ? "" : id + ": ").append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ProgressBar) {
			out.append("  ").append(name(v.getId())).append(": ").append(((ProgressBar) v).getProgress())
					.append('/').append(((ProgressBar) v).getMax()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private String name(int id) {
		try {
			return id > 0 ? current().getResources().getResourceEntryName(id) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Draws the screen, with a showing dialog over it, into a PNG file. */
	public void screenshot(File file) throws Exception {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		decor.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.drawColor(0x80000000);
			canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
