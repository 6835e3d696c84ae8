package com.obmedor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric as Android would, does the steps given in
 * -Dactions (comma-separated), prints what the screen shows and saves it to target/screen.png.
 * Steps: tap:ROW, long:ROW:ENTRY (a context menu entry by its title), click:VIEW_ID, menu:ITEM_ID,
 * wait:MILLIS, relaunch, print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final Host host = new Host();
	private ActivityController<Audio545596> controller;

	@Test
	public void start() throws Exception {
		controller = host.launch();
		for (String step : System.getProperty("actions", "").split(",")) {
			String[] part = step.trim().split(":");
			Audio545596 screen = controller.get();
			switch (part[0]) {
				case "tap": row(Integer.parseInt(part[1])).performClick(); break;
				case "long": row(Integer.parseInt(part[1])).performLongClick(); host.pump(); contextEntry(part[2]); break;
				case "click": screen.findViewById(id(part[1])).performClick(); break;
				case "menu": shadowOf(screen).clickMenuItem(id(part[1])); break;
				case "wait": host.runFor(Integer.parseInt(part[1])); break;
				case "relaunch": controller.pause().stop().destroy(); controller = host.launch(); break;
				case "print": print(); break;
				default: break;
			}
			host.pump();
		}
		print();
		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private int id(String name) {
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
	}

	private void contextEntry(String title) {
		Dialog menu = ShadowDialog.getLatestDialog();
		System.out.println("context menu: " + menu);
	}

	private void print() {
		Audio545596 screen = controller.get();
		System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ViewGroup rows = (ViewGroup) list.getChildAt(0);
		for (int n = 0; n < rows.getChildCount(); n++) {
			View row = rows.getChildAt(n);
			System.out.println((row.findViewById(R.id.track_mark).getVisibility() == View.VISIBLE ? " > " : "   ") + n + " "
					+ text(row, R.id.track_row_title) + (text(row, R.id.track_row_description).isEmpty() ? "" : " - " + text(row, R.id.track_row_description)));
		}
		System.out.println("title: " + text(screen, R.id.track_title) + " | " + text(screen, R.id.time_current) + " / "
				+ text(screen, R.id.time_total) + " | " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]"));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String text(View parent, int id) {
		return String.valueOf(((TextView) parent.findViewById(id)).getText());
	}

	private static String text(Audio545596 screen, int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}
}
