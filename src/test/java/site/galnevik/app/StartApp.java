/*
 * Prints the text of the card and login views and the state of the remember box and both buttons,
 * then draws the whole window into a bitmap and saves it as a PNG. The NATIVE graphics mode makes
 * Robolectric render real pixels, and the h720dp qualifier sets the screen height the layout is
 * given.
 */
package site.galnevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric hosts the app only inside a JUnit run, so this launches MainActivity
 * as Android would, prints what the screen shows and writes it to target/screen.png.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Runs anything the activity posted during setup, so the printed values are the settled
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
        int[] shown = {R.id.hdrUser, R.id.hdrState, R.id.valUser, R.id.valIp, R.id.valType,
                R.id.valDays, R.id.valConnTime, R.id.user, R.id.status};
        for (int id : shown) {
            TextView v = a.findViewById(id);
            // getResourceEntryName turns each id into its layout name, such as valIp.
            System.out.println(a.getResources().getResourceEntryName(id) + ": " + v.getText());
        }
        System.out.println("remember: " + ((android.widget.CheckBox) a.findViewById(R.id.remember)).isChecked()
                + ", btnConn enabled: " + a.findViewById(R.id.btnConn).isEnabled()
                + ", btnDisc enabled: " + a.findViewById(R.id.btnDisc).isEnabled());

        View root = a.getWindow().getDecorView();
        // setupActivity has already measured and laid out the decor view, so its size gives the
        // bitmap's size.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
