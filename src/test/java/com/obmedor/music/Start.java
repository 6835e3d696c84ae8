package com.obmedor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * The start: launches the app under Robolectric as Android would, does the steps given in
 * -Dactions (comma-separated), prints what the screen shows and saves it to target/screen.png.
 * Steps: tap:ROW, long:ROW:ENTRY (a context menu entry by its title), click:VIEW_ID, menu:ITEM_ID,
 * dialog:positive|negative|cancel, wait:MILLIS, relaunch, print.
 * For the audio cache: item:ROW:GROUP (the context case GROUP on a row, for cases no entry reaches),
 * cache:ACTION:NAME=VALUE (an AudioCacheService action with one extra), sleep:MILLIS (like wait, as
 * real time passes, for downloads on their own thread) and files (the map files and cached audio);
 * the cache's broadcasts are printed as they come.
 * -Dappfiles=PATH,... puts files into the app's private storage before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final Host host = new Host();
	private ActivityController<Audio545596> controller;

	@Test
	public void start() throws Exception {
		// Registered before the launch so the first launch's broadcasts are printed too.
		logCache();
		// Files that an earlier version left in the app's private storage: -Dappfiles=PATH,...
		for (String path : System.getProperty("appfiles", "").split(",")) {
			if (!path.isEmpty()) {
				// Files.copy fails if a file of that name is already there.
				Files.copy(new File(path).toPath(), new File(host.app.getFilesDir(), new File(path).getName()).toPath());
			}
		}
		controller = host.launch();
		// With no actions, the one empty step falls to default and does nothing.
		for (String step : System.getProperty("actions", "").split(",")) {
			// Values cannot hold ':'; only the cache step splits the step again to allow it.
			String[] part = step.trim().split(":");
			Audio545596 screen = controller.get();
			switch (part[0]) {
				case "tap": Host.row(screen, Integer.parseInt(part[1])).performClick(); break;
				// Pumped so the context menu dialog exists when its entry is looked up.
				case "long": Host.row(screen, Integer.parseInt(part[1])).performLongClick(); host.pump(); contextEntry(part[2]); break;
				case "click": screen.findViewById(id(part[1])).performClick(); break;
				case "menu": menu(screen, id(part[1])); break;
				case "wait": host.runFor(Integer.parseInt(part[1])); break;
				case "dialog": dialogButton(part[1]); break;
				// Unlike the tests' relaunch, there is no pump between teardown and launch.
				case "relaunch": controller.pause().stop().destroy(); controller = host.launch(); break;
				case "print": print(); break;
				case "device": host.device(part[1], screen); break;
				case "sounds": for (String setting : new String[] { "ringtone", "notification_sound", "alarm_alert" }) System.out.println(setting + ": " + host.sound(setting)); break;
				// RoboMenu.add takes group, item id, order and title, so item:ROW:GROUP makes a
				// menu item with id ROW in group GROUP.
				case "item": screen.onContextItemSelected(new RoboMenu().add(Integer.parseInt(part[2]), Integer.parseInt(part[1]), 0, "")); break;
				case "cache": cache(part[1], step.trim().split(":", 3)[2]); break;
				// Real time in 100 ms steps, each followed by 100 ms on the host's clock;
				// sleep:350 runs four steps, 400 ms of each.
				case "sleep": for (int t = 0; t < Integer.parseInt(part[1]); t += 100) { Thread.sleep(100); host.runFor(100); } break;
				case "files": files(); break;
				default: break;
			}
			host.pump();
		}
		print();
		View root = controller.get().getWindow().getDecorView();
		// The bitmap gets drawn pixels only through the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must exist under the working directory, or the stream cannot be
		// opened.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private int id(String name) {
		// 0 when no id has this name.
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}

	private void menu(Audio545596 screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The options menu may lack the refresh item.
		if (refresh != null && refresh.isActionViewExpanded()) {
			System.out.println("refresh: spinning");
		}
	}

	private void contextEntry(String title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int n = 0; n < entries.getCount(); n++) {
			// String.valueOf makes a null item compare as "null" instead of throwing.
			if (String.valueOf(entries.getItemAtPosition(n)).equals(title)) {
				shadowOf(menu).clickOnItem(n);
			}
		}
	}

	private void print() {
		Audio545596 screen = controller.get();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()
				+ (refresh == null ? "" : refresh.isActionViewExpanded() ? " [refresh: spinning]" : " [refresh]"));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The rows sit in the RecyclerView's first child, as the tests also assume.
		ViewGroup rows = (ViewGroup) list.getChildAt(0);
		for (int n = 0; n < rows.getChildCount(); n++) {
			View row = rows.getChildAt(n);
			// " > " marks the row whose track mark is visible.
			System.out.println((row.findViewById(R.id.track_mark).getVisibility() == View.VISIBLE ? " > " : "   ") + n + " "
					+ text(row, R.id.track_row_title) + (text(row, R.id.track_row_description).isEmpty() ? "" : " - " + text(row, R.id.track_row_description)));
		}
		View current = screen.findViewById(R.id.time_current);
		System.out.println("title: " + text(screen, R.id.track_title) + " | "
				+ (current.getVisibility() == View.VISIBLE ? text(screen, R.id.time_current) : "    ") + " / "
				+ text(screen, R.id.time_total) + " | " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]"));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Takes each started activity off Robolectric's queue, so each is printed once.
		for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder shown = new StringBuilder("dialog:");
			texts(dialog.getWindow().getDecorView(), shown);
			System.out.println(shown);
		}
	}

	/** The text of each shown TextView under a view, in order. */
	private static void texts(View view, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				texts(((ViewGroup) view).getChildAt(n), out);
			}
		}
	}

	/** Presses a button of the shown dialog (positive or negative), or cancels it. */
	private void dialogButton(String which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Any word but "cancel" and "positive" presses the negative button.
		if (which.equals("cancel")) {
			dialog.cancel();
		} else {
			((AlertDialog) dialog).getButton(which.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
	}

	/** Starts the audio cache service with an action (DOWNLOAD, DELETE, SAVE_CACHE...) and one extra, NAME=VALUE. */
	private void cache(String action, String extra) {
		// Limit 2 so the VALUE may hold '='.
		String[] pair = extra.split("=", 2);
		host.app.startService(new Intent("com.obmedor.music.AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra("com.obmedor.music.extra." + pair[0], pair[1]));
	}

	/** Prints each broadcast of the audio cache as it comes, with its extras. */
	private void logCache() {
		IntentFilter filter = new IntentFilter();
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" ")) {
			filter.addAction("com.obmedor.music.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder("cache: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				// Sorted by key so the line's order is stable; each key is shortened to the part
				// after its last dot.
				for (String key : new TreeSet<>(intent.getExtras().keySet())) {
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}, filter);
	}

	/** Prints the app's private files and its audio cache, with their sizes, and the cache's map files. */
	private void files() throws Exception {
		for (File dir : new File[] { host.app.getFilesDir(), new File(AudioCacheMap.EMPTY.getDirectory()) }) {
			StringBuilder line = new StringBuilder("files: " + dir);
			StringBuilder maps = new StringBuilder();
			// list() is null for a missing directory, which then prints its header alone; names
			// are sorted.
			for (String name : new TreeSet<>(Arrays.asList(dir.list() != null ? dir.list() : new String[0]))) {
				line.append(' ').append(name).append(" (").append(new File(dir, name).length()).append(')');
				if (name.endsWith(".dat")) {
					maps.append("\n  ").append(name).append(": ").append(new String(Files.readAllBytes(new File(dir, name).toPath())));
				}
			}
			System.out.println(line.append(maps));
		}
	}

	private static String text(View parent, int id) {
		return String.valueOf(((TextView) parent.findViewById(id)).getText());
	}

	private static String text(Audio545596 screen, int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}
}
