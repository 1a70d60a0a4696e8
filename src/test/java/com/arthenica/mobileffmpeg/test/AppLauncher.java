/*
 * Starts MainActivity through TestSupport and prints what its main window shows: the toolbar
 * title, each drawer menu item, each visible Button or text on the current screen's view tree, and
 * then the path of a PNG drawn from the window with native graphics. It has no assertions, and a
 * failure to make the picture is printed instead of thrown.
 */
package com.arthenica.mobileffmpeg.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.add.subtitle.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app under Robolectric (the host) and prints what its main window shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() {
        MainActivity activity = TestSupport.launch();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        }
        TestSupport.first(TestSupport.screen(activity).requireView(), view -> {
            // Views other than TextView get empty text and are not printed; an empty TextView with
            // a hint prints the hint in brackets.
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : "";
            if (shown.length() == 0 && view instanceof TextView && ((TextView) view).getHint() != null) {
                shown = "(" + ((TextView) view).getHint() + ")";
            }
            if (shown.length() > 0 && view.isShown()) {
                System.out.println((view instanceof Button ? "Button: " : "Text: ") + shown);
            }
            return false;
        });
        View window = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream("target/main-window.png")) {
            // The bitmap takes the decor view's current width and height; any Throwable from
            // making, drawing or writing it ends up in the printed message.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Picture: target/main-window.png");
        } catch (Throwable e) {
            System.out.println("No picture on this machine: " + e);
        }
    }
}
