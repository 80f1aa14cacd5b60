/*
 * Draws an on-screen game controller over the view's content and turns touches into native button
 * and axis calls. Each frame, onDraw polls the native state flags and control size. When either
 * changes, it unpacks them, drops held inputs and rebuilds the Control list through
 * layoutControls, which also reports button anchors to the native HUD. onTouchEvent hit-tests that
 * list, binds each pointer id to one control in fingers, and sends presses, stick vectors and
 * releases. Native calls that fail to link are caught, so the view still constructs and polls
 * without the library.
 */
package org.garsanex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class TouchOverlay extends View {
 private static native int state();
 private static native void displayMetrics(float density, float height);
 private static native void hudDisplay(float width, float height);
 private static native void hudAnchor(int action, float x, float y);
 private static native void enabled(boolean value);
 private static native float opacity();
 private static native float size(); private static native void axis(int id, int value); private static native void button(int id, boolean pressed);

 /**
  * One touch target. Shape 0 is a face button, 1 a pill button, 2 a stick region and 3 one arm of
  * the directional cross; only shapes 0 and 1 get their own drawable.
  */
 private final class Control {
  final int id, shape;
  final RectF bounds;
  final String label;
  final Drawable drawable;
  /**
   * Pointer id holding this control, or -1 when free, so a second finger cannot take a control
   * that is already held.
   */
  int pointer = -1;
  /**
   * x,y is the stick vector inside the unit circle; cx,cy is the stick centre, which moves per
   * touch for floating sticks.
   */
  float x, y, cx, cy;
  boolean down;
  Control(int id,String label,float left,float top,float width,float height,int shape){
   this.id=id; this.label=label; bounds=new RectF(left,top,left+width,top+height); this.shape=shape;
   cx=bounds.centerX(); cy=bounds.centerY();
   drawable=(shape==2||shape==3)?null:image(artworkFor(id,shape));
  }
  void release(){
   // Sends the neutral value for each kind of control: both stick axes go to 0, and ids 100 and up
   // go to the minimum of their axis (104 resets axis 4). Other non-negative ids release their
   // button, and the toggle (-1) sends nothing.
   if(shape==2){ axis(id,0); axis(id+1,0); }else if(id>=100)axis(id-100,-32768);else if(id>=0)button(id,false);
   down=false;pointer=-1;x=0;y=0;
  }

  void move(float px,float py){
   // Radius is 51*unit, the same distance onDraw uses for the knob offset. With unit 2 the radius
   // is 102: a finger 51 px right of centre gives x 0.5 and axis value 16384, while one 204 px
   // right is clamped from 2 to 1 and gives 32767.
   float radius=(75*unit)*0.68f;
   x=(px-cx)/radius;y=(py-cy)/radius;
   float length=(float)Math.hypot(x,y);
   if(length>1){x/=length;y/=length;}
   axis(id,Math.round(x*32767));
   axis(id+1,Math.round(y*32767));
  }
 }

 private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
 private final ArrayList<Control> controls = new ArrayList<>();
 private final SparseArray<Control> fingers = new SparseArray<>();
 /**
  * These mirror the native flags and are refreshed only when state() changes; while ready is false
  * the view neither draws nor takes touches.
  */
 private boolean menu = true, shown = true, configured=true, ready = false, editor = false, floating = true;
 private boolean extras = false, itemIcons=false; private int faceLayout = 0, jumpMode=0; private float controlSize = 1f;
 /**
  * unit is the pixel scale for every layout size; left, right, bottom and top are margins that
  * include system bars.
  */
 private float unit = 1f, left, right, bottom, top;
 /**
  * Both start at -1 so the first frame unpacks the flags and builds the opacity filter.
  */
 private int lastState = -1; private float lastOpacity = -1f; private android.graphics.ColorMatrixColorFilter opacityFilter;
 private final Drawable cross=image("cross"), crossItems=image("cross_items");

 public TouchOverlay(Context context) { super(context); setBackgroundColor(android.graphics.Color.TRANSPARENT); setFocusable(false); setContentDescription("Touch controller");
  try { displayMetrics(getResources().getDisplayMetrics().density,getResources().getDisplayMetrics().heightPixels); } catch(UnsatisfiedLinkError ignored) {}
 }
 private Drawable image(String name){
  // mutate gives each instance its own state, so per-control pressed state and colour filters do
  // not leak to other users of the same resource.
  return getContext().getDrawable(getResources().getIdentifier("retuned_touch_"+name,"drawable",getContext().getPackageName())).mutate();
 }
 private boolean usesItemIcon(int action,int shape){
  if(!itemIcons)return false;
  // With jumpMode 2 the right bumper takes item art and X (action 2) keeps plain face art;
  // otherwise only face buttons 0 to 3 qualify.
  if(action==105&&jumpMode==2)return true;
  return shape==0&&action>=0&&action<4&&(action!=2||jumpMode!=2);
 }

 private String artworkFor(int action, int shape) {
  if(shape==0)return usesItemIcon(action,shape)?"face_items":"face";
  if(action==9||action==104)return "left";
  if(action==10||action==105)return usesItemIcon(action,shape)?"right_items":"right";
  return "system";
 }
 /**
  * Releases every held control, sending neutral values to native code, before forgetting the
  * pointers.
  */
 public void cancelInputs() { for (int i=0;i<fingers.size();i++) fingers.valueAt(i).release(); fingers.clear(); }
 private void add(int id,String label,float x,float y,float w,float h,int shape){ controls.add(new Control(id,label,x,y,w,h,shape)); }

 private void layoutControls() {
  // unit scales with the height relative to 390 dp, clamped to 0.82–1.35, then multiplied by
  // controlSize and density. For example, density 2 and height 780 px give a ratio of 1 and a unit
  // of 2*controlSize. Insets are added only on API 30 and up.
  controls.clear(); float w = getWidth(), h = getHeight(); unit=controlSize * Math.max(0.82f, Math.min(1.35f, h / (390f * getResources().getDisplayMetrics().density))) * getResources().getDisplayMetrics().density; left=right=bottom=top=16*unit; android.view.WindowInsets insets=getRootWindowInsets(); if(insets!=null&&android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R){ android.graphics.Insets bars=insets.getInsets(android.view.WindowInsets.Type.systemBars()|android.view.WindowInsets.Type.displayCutout()); left+=bars.left;right+=bars.right;bottom+=bars.bottom;top+=bars.top; }
  // In editor mode the list stays empty, so nothing is drawn or hit.
  if(!editor){
  if (shown) {
   // Bumpers 104 and 105 appear only with extras or a non-zero jumpMode, and they push 9 and 10
   // down by one pill plus the gap.
   float button=63*unit, pill=34.5f*unit, gap=10*unit; boolean bumpers=extras||jumpMode!=0;
   if(bumpers)add(104,"",left,top,button,pill,1);
   add(9,"",left,top+(bumpers?pill+gap:0),button,pill,1);
   if(bumpers)add(105,"",w-right-button,top,button,pill,1);
   add(10,"",w-right-button,top+(bumpers?pill+gap:0),button,pill,1);
   float size=44*unit,cx=w-right-93*unit,cy=h-bottom-93*unit;
   // faceLayout 0 places A right, B bottom, X top and Y left. Any value other than 0 and 2 rotates
   // them to A bottom, B right, X left and Y top, and 2 enlarges A by 1.35.
   if(faceLayout==2){
    float lift=size*0.675f; add(0,"A",cx+12*unit-lift,cy+20*unit-lift,size*1.35f,size*1.35f,0); add(1,"B",cx-44*unit-size/2,cy+28.6f*unit-size/2,size,size,0); add(2,"X",cx+44*unit-size/2,cy-24.2f*unit-size/2,size,size,0); add(3,"Y",cx-8*unit-size/2,cy-44*unit-size/2,size,size,0);
   } else {add(0,"A",cx+(faceLayout==0?44:0)*unit-size/2,cy+(faceLayout==0?0:44)*unit-size/2,size,size,0);add(1,"B",cx+(faceLayout==0?0:44)*unit-size/2,cy+(faceLayout==0?44:0)*unit-size/2,size,size,0);add(2,"X",cx+(faceLayout==0?0:-44)*unit-size/2,cy+(faceLayout==0?-44:0)*unit-size/2,size,size,0);add(3,"Y",cx+(faceLayout==0?-44:0)*unit-size/2,cy+(faceLayout==0?0:-44)*unit-size/2,size,size,0);}
   add(6,"Start",w/2+62*unit,h-bottom-30*unit,76*unit,30*unit,1);
   // The cross is a 96*unit square split into thirds, with ids 11 to 14 as the up, down, left and
   // right arms. It sits below the shoulder buttons but starts no higher than 252*unit above the
   // bottom margin.
   float crossSize=96*unit, x=left, y=Math.max(top+(bumpers?114:58)*unit,h-bottom-252*unit);
   add(11,"",x+crossSize/3,y,crossSize/3,crossSize/3,3);
   add(12,"",x+crossSize/3,y+crossSize*2/3,crossSize/3,crossSize/3,3);
   add(13,"",x,y+crossSize/3,crossSize/3,crossSize/3,3);
   add(14,"",x+crossSize*2/3,y+crossSize/3,crossSize/3,crossSize/3,3);
   // Stick regions fill the left 46% and right 48% of the view, so the 6% strip between them
   // starts no stick. Each stick id is the first of its two axes (0/1 and 2/3).
   add(0,"",0,0,w*0.46f,h,2);
   add(2,"",w*0.52f,0,w*0.48f,h,2);
  }
  if (shown&&!menu) add(4,"Settings",w/2-138*unit,h-bottom-30*unit,76*unit,30*unit,1);
  try{ hudDisplay(w,h);
  // In the HUD, face buttons keep slots 0–3, cross arms 11–14 map to slots 4–7, and the right
  // bumper is slot 8. Positions are passed as fractions of the view size.
  for(Control control:controls){int slot=control.shape==0&&control.id>=0&&control.id<4?control.id:(control.shape==3?control.id-7:-1);if(control.id==105)slot=8;if(slot>=0)hudAnchor(slot,control.bounds.centerX()/w,control.bounds.centerY()/h);} }catch(UnsatisfiedLinkError ignored){}
  // Id -1 is the toggle that shows or hides the other controls.
  if(configured)add(-1,"◉",w-right-30*unit,h-bottom-30*unit,30*unit,30*unit,0);
  }
 }

 /**
  * Bounds move with the size, so held controls are released first to avoid stale pointer bindings.
  */
 @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){ cancelInputs(); try{displayMetrics(getResources().getDisplayMetrics().density,height);}catch(UnsatisfiedLinkError ignored){} layoutControls(); }

 @Override protected void onDraw(Canvas canvas) {
  super.onDraw(canvas);
  try {
   int flags = state(); float currentSize=size();
   // The layout is rebuilt only when the flags or the control size changed, and rebuilding also
   // drops all held inputs.
   if (flags != lastState || controlSize != currentSize) {
    displayMetrics(getResources().getDisplayMetrics().density,getHeight());
    // Unpack the native state bit field.
    jumpMode=(flags>>10)&3; itemIcons=(flags&0x100)!=0; extras = (flags & 0x80) != 0; controlSize=currentSize;
    // For example, flags 0x407 mean ready, menu and shown, with jumpMode 1 and faceLayout 0.
    editor=(flags & 0x20) != 0;
    floating = (flags & 0x40) != 0;
    faceLayout = (flags>>3)&3; cancelInputs(); lastState = flags; ready = (flags & 1) != 0;
    menu = (flags&2)!=0; shown=(flags&4)!=0;configured=(flags&0x200)!=0; layoutControls();
   }
  } catch (UnsatisfiedLinkError unavailable) { postInvalidateOnAnimation(); return; }
  // When not ready or while editing, nothing is drawn but the state is still polled every frame.
  if (!ready || editor) { postInvalidateOnAnimation(); return; }
  // The matrix scales only alpha, by opacity/0.28: 0.28 leaves the artwork as is and 0.14 halves
  // it. The filter is rebuilt only when the opacity changes.
  float currentOpacity=opacity(); if(currentOpacity!=lastOpacity){ lastOpacity=currentOpacity; opacityFilter=new android.graphics.ColorMatrixColorFilter(new android.graphics.ColorMatrix(new float[]{1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,currentOpacity/0.28f,0})); }
  paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(14 * unit);
  for (Control control : controls) {
   if (control.shape == 2) {
    // An idle stick is hidden unless it is the left stick in fixed mode, which rests at its home
    // point 75*unit in from the bottom-left margins.
    if (!control.down){if(floating||control.id!=0)continue;control.cx=left+75*unit;control.cy=getHeight()-bottom-75*unit;}
    paint.setColor(0x20ffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*unit); canvas.drawCircle(control.cx,control.cy,75*unit,paint);
    // The knob is offset by the stick vector times 51*unit, matching the radius in move.
    canvas.drawCircle(control.cx+control.x*51*unit,control.cy+control.y*51*unit,24*unit,paint); continue;
   }
   if(control.shape==3){
    // Only the up arm draws, and it draws the whole cross: its left edge minus 32*unit is the
    // cross origin, so the 96*unit image covers all four arms.
    if(control.id==11){int dpadLeft=Math.round(control.bounds.left-32*unit),dpadTop=Math.round(control.bounds.top);Drawable drawable=itemIcons?crossItems:cross;drawable.setBounds(dpadLeft,dpadTop,Math.round(dpadLeft+96*unit),Math.round(dpadTop+96*unit));drawable.setColorFilter(opacityFilter);drawable.draw(canvas);}
    continue;
   }
   // The pressed state lets the drawable show its pressed artwork while a finger holds the
   // control.
   control.drawable.setState(control.down ? new int[]{android.R.attr.state_pressed} : new int[0]);
   control.drawable.setBounds(Math.round(control.bounds.left),Math.round(control.bounds.top),Math.round(control.bounds.right),Math.round(control.bounds.bottom));
   control.drawable.setColorFilter(opacityFilter); control.drawable.draw(canvas);
   // Label alpha is 37 at opacity 0.28, scaled the same way and capped at 255. Item-icon labels
   // are smaller and sit 80% of the way into the button. Subtracting half of ascent plus descent
   // centres the text vertically.
   paint.setStyle(Paint.Style.FILL); paint.setColor((Math.min(255,Math.round(37*currentOpacity/0.28f))<<24)|0xffffff);String text=control.label;if(control.shape==3)text=control.id==11?"▲":control.id==12?"▼":control.id==13?"◀":"▶";boolean icon=usesItemIcon(control.id,control.shape);paint.setTextSize((icon?10:14)*unit);float textX=icon?control.bounds.left+control.bounds.width()*0.80f:control.bounds.centerX(),textY=icon?control.bounds.top+control.bounds.height()*0.80f:control.bounds.centerY(); canvas.drawText(text,textX,textY-(paint.ascent()+paint.descent())/2f,paint);
  }
  // The view redraws every frame so that changes to native state and opacity are picked up.
  postInvalidateOnAnimation();
 }

 @Override public boolean onTouchEvent(MotionEvent event) {
  // Returning false lets touches pass through when the view is not ready or is in editor mode.
  if (!ready || editor) return false;
  int action = event.getActionMasked(), index = event.getActionIndex(), pointer = event.getPointerId(index);
  if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
   float x = event.getX(index), y = event.getY(index); Control hit=null;
   // Buttons win over stick regions, and controls already held by another pointer are skipped.
   for(Control control:controls)if(control.shape!=2&&control.pointer<0&&control.bounds.contains(x,y)){hit=control;break;}
   // While menu is set, sticks only start in the bottom 28% of the height.
   if(hit==null)for(Control control:controls)if(control.shape==2&&control.pointer<0&&control.bounds.contains(x,y)&&!(menu&&y<getHeight()*0.72f)){hit=control;break;}
   // A miss still consumes the event while other fingers are held.
   if (hit == null) return fingers.size() > 0;
   // The toggle flips visibility, tells native code, and rebuilds the layout; it is never bound to
   // a pointer.
   if(hit.id==-1){cancelInputs();enabled(!shown);shown=!shown;layoutControls();return true;}
   // Ids 100 and up drive axis id-100 to full positive instead of pressing a button; for example,
   // 105 sets axis 5 to 32767.
   hit.pointer = pointer; hit.down = true; fingers.put(pointer, hit);
   // Floating sticks and the right stick centre on the touch point. The fixed left stick centres
   // at its home point, so the first touch already yields a vector.
   if (hit.shape==2){hit.cx=(floating||hit.id!=0)?x:(hit.id==0?left+75*unit:getWidth()-right-75*unit);hit.cy=(floating||hit.id!=0)?y:getHeight()-bottom-75*unit;hit.move(x,y);}
   else if(hit.id>=100)axis(hit.id-100,32767);
   else button(hit.id,true);
   return true;
  }
  if (action == MotionEvent.ACTION_MOVE) {
   for (int i = 0; i < event.getPointerCount(); i++) {
    Control tracked=fingers.get(event.getPointerId(i));
    // Only sticks follow movement; buttons stay pressed until their pointer lifts, even if it
    // slides off them.
    if(tracked!=null&&tracked.shape==2)tracked.move(event.getX(i),event.getY(i));
   }
   return fingers.size() > 0;
  }
  if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
   // Only the lifting pointer's control is released.
   Control tracked = fingers.get(pointer); if (tracked != null) { tracked.release(); fingers.remove(pointer); return true; }
  }
  // A cancel releases every held control.
  if (action == MotionEvent.ACTION_CANCEL){cancelInputs();return true;}
  return fingers.size() > 0;
 }
}
