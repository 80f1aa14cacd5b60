package org.garsanex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the prepared game: the engine draws into a SurfaceView under the touch controls, and the
 * lower screen goes to a secondary display while the engine wants it.
 */
public final class RetunedGameActivity extends Activity implements SurfaceHolder.Callback {
  private static native void start(Activity activity, String[] arguments, TextureFolder textures);
  private static native void surface(Surface surface, int width, int height);
  /** The largest short side the engine renders at; 0 or less turns off scaling. */
  private static native int maximumShortSide();

  private TextureFolder textures;
  private TouchOverlay overlay;
  private RetunedDualScreen dual;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    StartupDiagnostics.stage(this, "game / loading engine");
    System.loadLibrary("retuned");
    StartupDiagnostics.stage(this, "game / reading launch settings");
    String[] arguments;
    try {
      JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(getExternalFilesDir(null), "native-launch.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("arguments");
      arguments = new String[list.length()];
      for (int i = 0; i < arguments.length; i++) arguments[i] = list.getString(i);
    } catch (Exception error) {
      throw new IllegalStateException("Launch settings cannot be read", error);
    }
    textures = new TextureFolder(this);
    StartupDiagnostics.stage(this, "game / starting engine");
    start(this, arguments, textures);
    FrameLayout root = new FrameLayout(this);
    SurfaceView view = new SurfaceView(this);
    view.getHolder().addCallback(this);
    root.addView(view);
    overlay = new TouchOverlay(this);
    root.addView(overlay);
    setContentView(root);
    dual = new RetunedDualScreen(this);
    StartupDiagnostics.stage(this, "game running");
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {}

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    int[] size = SurfaceExtentPolicy.fit(width, height, maximumShortSide());
    // Once the fixed size is in place the next change reports it, and fitting it again keeps it.
    holder.setFixedSize(size[0], size[1]);
    surface(holder.getSurface(), size[0], size[1]);
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) { surface(null, 0, 0); }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == TextureFolder.REQUEST) textures.result(result, data);
  }

  @Override protected void onDestroy() {
    if (dual != null) dual.close();
    if (overlay != null) overlay.cancelInputs();
    super.onDestroy();
  }
}
