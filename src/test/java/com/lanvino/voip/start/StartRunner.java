package com.lanvino.voip.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (the README's start command): Robolectric as the Android host launches the
 * app from its manifest and follows it; the labels given in -Dpress (comma-separated, e.g.
 * Accept,Cancel) are pressed in turn as a user would; "field=text" types text into the field of that hint. Prints each screen reached and saves its
 * screenshot as target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Host.Binding.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            host.launch();
            int n = 0;
            show(host, n);
            for (String label : System.getProperty("press", "").split(",")) {
                if (label.trim().isEmpty())
                    continue;
                System.out.println("Pressing \"" + label.trim() + "\"" + (host.press(label.trim()) ? "" : ": not on screen"));
                show(host, ++n);
            }
        } finally {
            host.close();
        }
    }

    private static void show(Host host, int n) throws Exception {
        System.out.println("== Screen " + n);
        System.out.print(host.describe());
        if (host.top() != null) {
            File png = new File("target/start-" + n + ".png");
            host.screenshot(png);
            System.out.println("Screenshot: " + png.getPath());
        }
    }
}
