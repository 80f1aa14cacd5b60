/*
 * Draws a three-cell equipment panel of boots, tunic and shard in the space below a 4:3 screen
 * area, and turns taps on the first two cells into native selections. Each frame reads a packed
 * int from native state(), which decides whether the panel shows, which art each cell uses and how
 * opaque it is. It then schedules the next frame 33 ms later. The frame's cell rectangles, panel
 * top and state are kept in fields for the touch handler. Artwork is decoded once in the
 * constructor from PNG files in a directory found through the launch manifest.
 */
package org.garsanex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the equipment panel below the lower screen and forwards taps on it; equipment state and
 * selection come from native code.
 */
final class RetunedEquipmentStrip extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hit rectangles, rebuilt on every frame and reused by onTouchEvent.
     */
    private final RectF[] cells = new RectF[3];
    private final Bitmap[] boots = new Bitmap[3];
    private final Bitmap[] tunics = new Bitmap[3];
    private Bitmap skin, stone, agony;
    /**
     * snapshot holds the last state() value; pressed is the cell index under the current press, or
     * -1.
     */
    private int snapshot = 0, pressed = -1;
    /**
     * Y coordinate where the panel starts, set by onDraw.
     */
    private float top = 0f;

    RetunedEquipmentStrip(Context context) {
        super(context);
        for (int i = 0; i < 3; i++) cells[i] = new RectF();
        setFocusable(false);
        setContentDescription("Quick boots, tunic, and Shard of Agony");
        // Each call to art re-reads the launch manifest; a missing or undecodable file leaves the
        // field null.
        skin = art("button");
        stone = art("stone");
        agony = art("agony");
        for (int i = 0; i < 3; i++) {
            boots[i] = art("boots-" + (i + 1));
            tunics[i] = art("tunic-" + (i + 1));
        }
    }

    private File artworkDirectory() {
        File files = getContext().getExternalFilesDir(null);
        try {
            File manifest = new File(files, "native-launch.json");
            JSONObject launch = new JSONObject(new String(
                    Files.readAllBytes(manifest.toPath()),
                    StandardCharsets.UTF_8));
            JSONArray arguments = launch.getJSONArray("arguments");
            // Looks for the value after the --a32-process-manifest argument and uses a
            // lower-equipment folder beside that file, if it exists.
            for (int i = 0; i + 1 < arguments.length(); i++) {
                if ("--a32-process-manifest".equals(arguments.getString(i))) {
                    File parent = new File(arguments.getString(i + 1))
                            .getParentFile();
                    File art = new File(parent, "lower-equipment");
                    if (art.isDirectory()) return art;
                }
            }
        } catch (Exception e) {
            // A missing or malformed launch manifest is only logged, and the app's files directory
            // is used instead.
            Log.w("ReTunedEquipment", "Using existing artwork cache", e);
        }
        return new File(getContext().getFilesDir(), "lower-equipment");
    }

    private Bitmap art(String name) {
        File directory = artworkDirectory();
        return BitmapFactory.decodeFile(new File(directory, name + ".png")
                .getPath());
    }

    private boolean enabled(int cell) {
        // Only the first two cells can be enabled, and only while bit 0 of the state is set.
        if ((snapshot & 1) == 0 || cell >= 2) return false;
        // Cell 0 reads a three-bit mask at bits 8 to 10 and cell 1 at bits 11 to 13; cell 0 also
        // counts one extra when bit 8 is clear. For cell 0, a mask of 0b100 gives one bit plus one
        // extra, so it is enabled; a mask of 0b001 gives one and is not.
        int mask = (snapshot >> (cell == 0 ? 8 : 11)) & 7;
        int magicBoots = cell == 0 && (snapshot & (1 << 8)) == 0 ? 1 : 0;
        return Integer.bitCount(mask) + magicBoots > 1;
    }

    @Override protected void onDraw(Canvas canvas) {
        snapshot = state();
        float surfaceWidth = getWidth();
        float surfaceHeight = getHeight();
        float contentWidth = Math.min(surfaceWidth, surfaceHeight * 4f / 3f);
        float contentHeight = contentWidth * 3f / 4f;
        // A 1000 by 1000 view gives a 1000 by 750 screen area, so the panel is the lower 250
        // pixels.
        top = contentHeight;
        float panelHeight = surfaceHeight - top;
        // The panel is hidden when disabled, when shorter than 48 pixels, when state bit 14 is
        // clear, or when the base art failed to load. The redraw is still scheduled so the panel
        // reappears once these change.
        if (!panelEnabled() || panelHeight < 48 || (snapshot & (1 << 14)) == 0
                || skin == null || stone == null) {
            postInvalidateDelayed(33);
            return;
        }
        paint.setAlpha(255);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(stone, null,
                new RectF(0, top, surfaceWidth, surfaceHeight), paint);
        // Top edge shading is 2 percent of the panel height, kept between 1 and 3 pixels.
        float edge = Math.max(1f, Math.min(3f, panelHeight * .02f));
        paint.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawRect(0, top, surfaceWidth, top + edge, paint);
        paint.setColor(Color.argb(40, 255, 255, 255));
        canvas.drawRect(0, top + edge, surfaceWidth, top + edge + 1, paint);
        paint.setColor(Color.WHITE);
        // Cells are at most 1.65 panel heights wide; in the 250-pixel example each is 333 pixels,
        // limited by a third of the width.
        float cellWidth = Math.min(surfaceWidth / 3f, panelHeight * 1.65f);
        float startX = (surfaceWidth - cellWidth * 3f) / 2f;
        float icon = panelHeight * 0.9f;
        // Three equal cells centred below the 4:3 screen: boots, tunic, and the Shard of Agony.
        for (int i = 0; i < 3; i++) {
            RectF cell = cells[i];
            cell.set(startX + i * cellWidth, top,
                    startX + (i + 1) * cellWidth, surfaceHeight);
            boolean agonyCell = i == 2;
            // The shard cell is drawn only while state bit 1 is set, though its rectangle is still
            // updated.
            if (agonyCell && (snapshot & 2) == 0) continue;
            boolean selected = agonyCell ? (snapshot & 4) != 0
                    : enabled(i);
            RectF active = new RectF(cell.centerX() - icon / 2f,
                    top + (panelHeight - icon) / 2f,
                    cell.centerX() + icon / 2f,
                    top + (panelHeight + icon) / 2f);
            paint.setAlpha(255);
            canvas.drawBitmap(skin, null, active, paint);
            int shift = i == 0 ? 4 : 6;
            // Boots level comes from bits 4 and 5 and tunic level from bits 6 and 7. Levels 0 and
            // 1 both pick the first image, and 3 picks the third.
            int level = (snapshot >> shift) & 3;
            Bitmap art = agonyCell ? agony
                    : (i == 0 ? boots : tunics)[Math.max(0, Math.min(2, level - 1))];
            if (art != null) {
                float inset = icon * .15f;
                RectF graphic = new RectF(active);
                graphic.inset(inset, inset);
                // Cells that are not enabled are dimmed to alpha 130; an unselected shard only to
                // 185.
                paint.setAlpha(agonyCell ? (selected ? 255 : 185)
                        : (selected ? 255 : 130));
                canvas.drawBitmap(art, null, graphic, paint);
            }
            if (agonyCell && selected) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                // Stroke settings are set back to fill afterwards, because the paint is shared
                // with the next cell and frame.
                paint.setStrokeWidth(3);
                paint.setColor(Color.rgb(160, 235, 255));
                canvas.drawRoundRect(active, 10, 10, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        paint.setAlpha(255);
        postInvalidateDelayed(33);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning false for a press above the panel, or while it is hidden, leaves the touch
            // for the surface view beneath.
            if (!panelEnabled() || event.getY() < top
                    || (snapshot & (1 << 14)) == 0) return false;
            pressed = -1;
            // Only the boots and tunic cells take presses; the shard cell never does.
            for (int i = 0; i < 2; i++)
                if (cells[i].contains(event.getX(), event.getY())
                        && enabled(i)) pressed = i;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Selects only when the release is still inside the pressed cell and that cell is
            // still enabled. Native code receives 1 for boots and 2 for tunic.
            if (pressed >= 0 && cells[pressed].contains(event.getX(), event.getY())
                    && enabled(pressed)) select(pressed + 1);
            pressed = -1;
            performClick();
            return true;
        }
        // A cancelled gesture drops the press without selecting.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = -1;
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    private static native int state();
    private static native void select(int cell);
    /**
     * Also read by RetunedDualScreen to decide where the screen area sits.
     */
    static native boolean panelEnabled();
}
