package in.co.selrivio.checklistadfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric standing in for Android: the launcher opens MainActivity, the
 * tasks on screen are printed and the window is written to target/screenshot.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Starts from an empty app, so the list holds the seeded tutorial tasks.
        MainActivity activity = Screens.launch().get();
        ViewGroup rows = Screens.rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            boolean ticked = ((CheckBox) row.findViewById(R.id.check_box)).isChecked();
            TextView title = row.findViewById(R.id.title);
            TextView nextAlarm = row.findViewById(R.id.next_alarm);
            System.out.println((ticked ? "[x] " : "[ ] ") + title.getText() + "  " + nextAlarm.getText());
        }
        View window = activity.getWindow().getDecorView();
        // The window has been laid out by launch; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in the NATIVE graphics mode.
        window.draw(new Canvas(bitmap));
        // The target directory must exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
