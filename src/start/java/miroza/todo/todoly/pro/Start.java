package miroza.todo.todoly.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.TodolyServer;

/**
 * The app's start here: Robolectric is its Android host. Starts the Todo.ly stand-in
 * (stubs/TodolyServer.java) on a free port of 127.0.0.1, points the app at it, launches
 * the launcher activity, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 lets the server bind any free port; getPort then reports the one it actually got.
		TodolyServer server = new TodolyServer(0, Paths.get("stubs/seed.txt"));
		System.setProperty("todoly.apiurl", "http://127.0.0.1:" + server.getPort() + "/api/");
		try {
			// setup() takes the activity through create, start and resume, and idle() runs what
			// those steps posted to the main looper.
			TodolyTodoToday activity = Robolectric.buildActivity(TodolyTodoToday.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			View screen = activity.getWindow().getDecorView();
			System.out.println("== " + activity.getTitle() + " ==");
			print(screen);
			// The latest dialog may already have been dismissed, which is why it is drawn only
			// while isShowing is true.
			Dialog dialog = ShadowDialog.getLatestDialog();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			screen.draw(canvas);
			if (dialog != null && dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				System.out.println("== dialog ==");
				print(window);
				// The dialog is centred over the screen. For example, a 480 by 800 screen and a
				// 400 by 300 dialog give an offset of (40, 250).
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(picture saved as target/screen.png)");
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints depth first, parents before children. isShown is false when the view or any ancestor
	 * is not visible, so a hidden branch is skipped whole, and empty TextViews print nothing.
	 */
	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
