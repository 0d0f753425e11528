package ru.pelrevel.demo.smeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static ru.pelrevel.demo.smeter.AppHarness.text;

/**
 * The app's start under Robolectric, its host here; not a test. The receiver stand-in starts,
 * MainActivity is launched as a user launches it, with the permissions granted, and the main
 * looper runs for a few seconds. Then what the screen shows is printed and a PNG of the window
 * is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		try (AppHarness.Receiver receiver = new AppHarness.Receiver()) {
			ActivityController<MainActivity> controller = AppHarness.launchMain();
			MainActivity activity = controller.get();
			for (int i = 0; i < 150; i++) {
				NativeLib.Sleep(20);
				AppHarness.idle();
			}

			System.out.println("Title:    " + activity.getActionBar().getTitle());
			System.out.println("Record:   " + text(activity, R.id.tvRecordStateWindow));
			System.out.println("RX1:      " + text(activity, R.id.tvRxPgsWindow1));
			System.out.println("RX2:      " + text(activity, R.id.tvRxPgsWindow2));
			System.out.println("Messages: " + text(activity, R.id.tvMessagesWindow));
			ListView list = (ListView) activity.findViewById(R.id.listView);
			System.out.println("Files:    " + list.getAdapter().getCount() + " rows");
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				System.out.println("          " + ((Item) list.getAdapter().getItem(i)).getFile().getName());

			View window = activity.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen:   target/screen.png");
			AppHarness.close(controller);
		}
	}
}
