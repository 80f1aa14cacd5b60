/*
 * The start of a development run (the host's part, as a phone's launcher would do it): launches
 * GarsaNexActivity in Robolectric with the app's manifest, resources and assets, prints every
 * text and button on screen and saves a picture of the screen as target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
package org.garsanex.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.garsanex.android.GarsaNexActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    FeatureInfo vulkan = new FeatureInfo();
    vulkan.name = "android.hardware.vulkan.version";
    vulkan.version = 0x403000;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
    var activity = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    print(root);
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    try (var output = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
    System.out.println("Screen saved to target/start.png");
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
    else if (view instanceof TextView) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
