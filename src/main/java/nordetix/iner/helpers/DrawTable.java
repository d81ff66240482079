/*
 * Draws a scrollable, pinch-zoomable chart of one cycle's entries. It has a grid with one column
 * per cycle day, a temperature curve, rows of symbols read from each entry map, and a grey edit
 * column after the last day. The constructor sorts the entries by day and builds the paints and
 * gesture detectors. onDraw scales around the pinch focus, clamps scrolling with clipToPage, then
 * runs every draw method in a fixed order. Entry fields are strings in which the text "null" marks
 * an absent value, and the draw methods share paints whose style they change. A tap picks a day
 * column, and onEntryTouch stores that day's date and opens EntryFragment.
 */
package nordetix.iner.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.EntryFragment;

import pl.telmetix.R;

public class DrawTable extends View{

	/**
	 * paintRed and paintGreen are switched between FILL and STROKE and between stroke widths
	 * inside the draw methods, so changing one method's settings can alter how later methods in
	 * doDrawing draw.
	 */
	private Paint paintGrey = new Paint(), paintWhite = new Paint(), 
			paintBlack = new Paint(), paintYellow = new Paint(),
			paintBlack2 = new Paint(), paintBlackAlpha = new Paint(),
			paintRed = new Paint(), paintGreen = new Paint(),
			greyDot = new Paint();
	/**
	 * Dashes 10 px on and 20 px off, 3 px wide; drawBasicLine uses green for the student's basic
	 * line and red for the teacher's.
	 */
	Paint greenDot = new Paint(), redDot = new Paint();
	/**
	 * Reused by drawBasicLine and reset before each line, so earlier segments are not drawn again.
	 */
	Path path = new Path();
	/**
	 * oval bounds the 8 dp ring arcs around a temperature dot; oval1 and oval2 hold the two halves
	 * of a day column for the puerperal wave.
	 */
	private RectF oval = new RectF(), oval1 = new RectF(), oval2 = new RectF();
	/**
	 * sdf parses the stored cycle start date, year first; sdf1 formats the date that onEntryTouch
	 * writes to "curr_date", day first.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"), 
			sdf1 = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * posX and posY follow the view's scroll offset in pixels and are re-read after scrolls, fling
	 * steps and finger lifts, because clipToPage and the tap mapping work from them. rowH, colW,
	 * recH and recW are grid sizes in pixels, set at the end of the constructor.
	 */
	private float posX, posY, rowH, colW, recH, recW;
	/**
	 * Filled in onDraw with the visible area after scaling, so it is in chart coordinates;
	 * clipToPage compares it with the chart edges.
	 */
	private Rect canvasBounds = new Rect();
	
	/**
	 * The caller's own list object, sorted by day_of_cycle in the constructor.
	 */
	private ArrayList<HashMap<String, String>> source;
	/**
	 * Number of day columns: the highest day_of_cycle in source, raised to 40 when smaller. The
	 * edit column takes the two column widths after it.
	 */
	private int cycleSize;
	
	private Scroller mScroller;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mDetector;
    /**
     * Zoom applied in onDraw, kept between 1 and 3 by ScaleListener.
     */
    private float scaleFactor;
    /**
     * Offline cycle id; drawTime uses it to pick this cycle's record from the offline cycles list.
     */
    private String cycle;
    private Activity activity;
    private Context context;
    private OfflineHelper oH;
    private GetHelper gH;
    /**
     * focusX is in chart x (screen focus plus posX), while focusY stays in screen y. Both are the
     * pivot for canvas.scale, and focusX also feeds the tap mapping.
     */
    private int focusX, focusY;
    
    /**
     * Month name resources indexed by Calendar.MONTH, which runs from 0 to 11.
     */
    private int[] months_res = {R.string.month1, R.string.month2, R.string.month3, R.string.month4, R.string.month5, R.string.month6, 
    		R.string.month7, R.string.month8, R.string.month9, R.string.month10, R.string.month11, R.string.month12};
	
	/**
	 * Sorting and the day count happen only here, so entries added to source later are drawn but
	 * are neither re-sorted nor counted into cycleSize.
	 */
	public DrawTable(Activity a, ArrayList<HashMap<String, String>> src){
		
		// The View is built on the application context. The Activity is kept separately because
		// onEntryTouch casts it to ActivityMain, so callers must pass that class.
		super(a.getApplicationContext());
		
        setFocusable(true);
        setFocusableInTouchMode(true);
		
        scaleFactor = 1.f;
        
		activity = a;
		context = a.getApplicationContext();
		// Both helpers are built on the Activity; oH supplies the cycle id and the offline cycles
		// list, gH the dictionaries used by drawNeck, drawMucus and drawDoring.
		this.oH = new OfflineHelper(activity);
		this.gH = new GetHelper(activity);
		
		source = src;
		cycle = oH.getOfflineString("cycle_id");
		
		// Sorts the caller's list in place. Each entry's day_of_cycle must parse as an integer, or
		// Integer.valueOf throws and the view is not built. Example: days 12, 3, 7 come out as 3,
		// 7, 12.
		Collections.sort(source, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {               
				// A negative result puts s1 first; day 3 against day 12 gives 3 − 12 = −9.
				return Integer.valueOf(s1.get("day_of_cycle")) - Integer.valueOf(s2.get("day_of_cycle"));
			}
		});
		
		//cycle size
		cycleSize=0;
		// After sorting, the last entry holds the highest day. Entries up to day 28 still give 40
		// columns, entries up to day 45 give 45, and an empty list gives 40.
		if(source.size()!=0)
			cycleSize = Integer.valueOf(source.get(source.size()-1).get("day_of_cycle"));
		if(cycleSize <= 40) cycleSize = 40;
        
		paintGrey.setColor(Color.GRAY);
		paintGrey.setStrokeWidth(1.f);
		
		paintWhite.setColor(Color.WHITE);
		paintWhite.setAntiAlias(true);
		paintWhite.setStrokeWidth(1.f);
		
		paintBlack.setColor(Color.BLACK);
		paintBlack.setAntiAlias(true);
		// 12 dp converted to pixels, so text scales with screen density like the grid.
		paintBlack.setTextSize(getPixels(12));
		paintBlack.setStrokeWidth(1.f);
		
		paintYellow.setColor(Color.YELLOW);
		paintYellow.setAlpha(127);
		paintYellow.setAntiAlias(true);
		
		paintBlack2.setColor(Color.BLACK);
		paintBlack2.setAntiAlias(true);
		paintBlack2.setStrokeWidth(3.f);
		
		// Half-transparent black, used for temperature dots of exactly 37.05 or 37.15.
		paintBlackAlpha.setColor(Color.parseColor("#80000000"));
		paintBlackAlpha.setAntiAlias(true);
		paintBlackAlpha.setStrokeWidth(3.f);
		
		paintRed.setColor(Color.RED);
		paintRed.setAntiAlias(true);
		paintRed.setTextSize(getPixels(12));
		paintRed.setStrokeWidth(2.f);
		
		paintGreen.setColor(Color.parseColor("#009900"));
		paintGreen.setAntiAlias(true);
		paintGreen.setTextSize(getPixels(12));
		paintGreen.setStyle(Paint.Style.STROKE);
		paintGreen.setStrokeWidth(2.f);
		
		greyDot.setColor(Color.GRAY);
		greyDot.setStyle(Paint.Style.STROKE);
		greyDot.setStrokeWidth(1.f);
		// Grey dashes 5 px on and 5 px off, used for the dotted rules at rows 5 and 15.
		greyDot.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
		
		greenDot.setColor(Color.parseColor("#009900"));
		greenDot.setStyle(Paint.Style.STROKE);
		greenDot.setStrokeWidth(3.f);
		greenDot.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
		
		redDot.setColor(Color.RED);
		redDot.setStyle(Paint.Style.STROKE);
		redDot.setStrokeWidth(3.f);
		redDot.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
		
		// The scroller only computes fling positions; computeScroll applies them frame by frame.
		mScroller = new Scroller(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		// gesture detection
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous finger x minus the current one, so scrollBy with it
				// makes the chart follow the finger. The offset is not clamped here; clipToPage
				// pulls it back in the next onDraw.
				scrollBy((int) distanceX, (int) distanceY);
				posX = getScrollX();
				posY = getScrollY();
				Log.i("posx", ""+posX);
				invalidate();
				return true;
			}

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                // Velocities are negated because the scroll offset moves opposite to the finger. x
                // may run from 0 to the edit column's left edge, e.g. 50 + 40 × 30 = 1250 px at
                // density 1 with 40 days; y runs over a fixed 0 to 1000 px.
                mScroller.fling(getScrollX(), getScrollY(), -(int) vX, -(int) vY, 0, (int) (recW + cycleSize*colW), 0, 1000);
                invalidate();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling so the chart does not keep moving under the
                // finger.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                return true;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content x: the horizontal scroll offset is added, and the
                // zoom around focusX undone. Vertical position is not used.
                float posX = focusX + (e.getX() + DrawTable.this.posX - focusX) / scaleFactor;
                
                // tap on the edit column opens a new entry, tap on a day column opens that day
                if((posX < recW+(cycleSize+2)*colW && posX > recW+cycleSize*colW)){
                    // Passing cycleSize makes onEntryTouch pick the date one day after the last
                    // day column's date.
                    onEntryTouch(cycleSize);                	
                }else{
                    // Column i spans recW + i·colW to recW + (i+1)·colW and stands for day i + 1,
                    // passed as the 0-based i. With focusX 200, scaleFactor 2 and posX 100, a tap
                    // at screen x 300 gives chart x 300, which is column 8 (day 9) at density 1.
                    // Taps exactly on a column edge or in the left label column match nothing,
                    // because both bounds are strict.
                    for(int i=0; i<cycleSize; i++){
                        if((posX < recW+(i+1)*colW && posX > recW+i*colW)){
                            onEntryTouch(i);
                        }
                    }
                }            	
                return false;
            }
		});
		// With long press off, a finger held still and then lifted still reaches onSingleTapUp.
		mDetector.setIsLongpressEnabled(false);
		
		// listen to touch events
		OnTouchListener mGestureListener = new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// The scale detector sees every event first, so pinches are tracked while the
				// gesture detector scrolls; the touch counts as handled if either detector handled
				// it.
				boolean result = mScaleDetector.onTouchEvent(event);
				if (mDetector.onTouchEvent(event))
					result = true;
				// Re-reads the offset on lift so posX and posY match the view even when the last
				// move was not an onScroll.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					posX = getScrollX();
					posY = getScrollY();
					Log.i("x", canvasBounds.left + " " +canvasBounds.right);
					Log.i("y", canvasBounds.top + " " +canvasBounds.bottom);
				}
				return result;
			}
		};
		setOnTouchListener(mGestureListener);
		
		// Sizes are dp converted to pixels. The listeners above read them, which works because
		// gestures only arrive after the constructor returns.
		rowH = getPixels(18); // height of each table row
		colW = getPixels(30); // width of each table colum
		recH = getPixels(1000); // height of table
		recW = getPixels(50); // width of table
		posX = 0; // x position of map
		posY = 0; // y position of map
	}
	
	/**
	 * Pulls the visible area back inside the chart: x from 0 to the edit column's right edge, y
	 * from 0 to recH. Because the checks are else-if, a view wider than the chart keeps the chart
	 * left-aligned.
	 */
	private void clipToPage() {
		float maxX = (recW + (cycleSize + 2) *colW);
		float maxY = recH;
		// prevent map drawn off the page
		// keep the left and right edges of the map inside the view
		if (canvasBounds.left < 0) {
			// At scale 1, a clip left edge of −20 raises posX by 20, so the view's left edge lands
			// on chart x 0.
			posX -= canvasBounds.left;
		} else if (canvasBounds.right > maxX) {
			posX -= (canvasBounds.right - maxX);
		}
		// keep the top and bottom edges of the map inside the view
		if (canvasBounds.top < 0) {
			posY -= canvasBounds.top;
		} else if (canvasBounds.bottom > maxY) {
			posY -= (canvasBounds.bottom - maxY);
		}
		// Applies the corrected offset; posX and posY keep the clamped values for the tap mapping.
		scrollTo((int) posX, (int) posY);
	}
	
	// moves the view along a running fling, frame by frame
	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the fling has ended, which stops the redraw loop.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps posX and posY in step with the fling so clipToPage and taps use the current
			// offset.
			posX = getScrollX();
			posY = getScrollY();
			postInvalidate();
		}
	}
	
	//scaling
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener	{
			@Override
			public boolean onScale(ScaleGestureDetector detector){
				// Multiplies in each step's change, then clamps the total between 1 and 3: 2.5 ×
				// 1.5 = 3.75 becomes 3, and 1.2 × 0.5 = 0.6 becomes 1.
				scaleFactor *= detector.getScaleFactor();
				// Adding posX turns the screen focus into chart x; focusY below keeps the screen
				// y.
				focusX = (int) ((int) detector.getFocusX() + posX);
				
				focusY = (int) detector.getFocusY();

				// don't let the object get too small or too large
				scaleFactor = Math.max(1.f, Math.min(scaleFactor, 3.f));
				invalidate();
				return true;
			}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The canvas arrives already shifted by the scroll offset, so the pivot is in chart
		// coordinates.
		canvas.scale(scaleFactor, scaleFactor, focusX, focusY);
		// Read after scaling, so the bounds are the visible region in chart coordinates, which is
		// what clipToPage compares.
		canvas.getClipBounds(canvasBounds);
		// Clamping runs while drawing, so an overscroll from onScroll or a fling is pulled back on
		// the next frame.
		clipToPage();
		doDrawing(canvas);
	}
	
	/**
	 * Converts dp to pixels with the display density; 18 dp becomes 36 px at density 2.
	 */
	private float getPixels(int dipValue){
    	Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}
	
	/**
	 * Order matters: the grid goes first and later layers paint over it, and several methods rely
	 * on the paint style or width that earlier ones leave behind.
	 */
	private void doDrawing(Canvas canvas) {
		
		drawTable(canvas);
		drawBasicLine(canvas);
		drawTempMarkers(canvas);
		drawBleeding(canvas);
		drawTime(canvas);
		drawSoreBreasts(canvas);
		drawNeck(canvas);
		drawSex(canvas);
		drawMucus(canvas);
		drawHigherLower(canvas);
		drawEndOfInf(canvas);
		drawLastDayOfOvulatoryInf(canvas);
		drawChildbirth(canvas);
		drawPuerperal(canvas);
		drawDisruption(canvas);
		drawOvulationPain(canvas);
		drawDoring(canvas);
		drawPeakRule(canvas);
		drawPrematureRise(canvas);
		drawBegOfAbsInf(canvas);
		drawEnd(canvas);
		drawComment(canvas);
	
	}
	
	/**
	 * Draws the fixed parts: horizontal rules, dates and month names along the top, day numbers at
	 * the top and at row 21, the edit column, the left labels and the temperature scale.
	 */
	private void drawTable(Canvas canvas){
		
		// draws left background edge
		canvas.drawRect(0, 0, recW, recH, paintGrey);

		// Rows 1 to 22 each get a rule, except row 20. Row 10 is black (the 37.0 line), and rows 5
		// and 15 are dotted.
		for(int i=1; i<23; ++i){
			if(i==10){
				canvas.drawLine( recW,  rowH*i, recW+colW*cycleSize, rowH*i, paintBlack );
			}else if(i==5){
				canvas.drawLine( recW,  rowH*i, recW+colW*cycleSize, rowH*i, greyDot );
			}else if(i==15){
				canvas.drawLine( recW,  rowH*i, recW+colW*cycleSize, rowH*i, greyDot );
			}else if(i==20){
				
			}else{
				canvas.drawLine( recW,  rowH*i, recW+colW*cycleSize, rowH*i, paintGrey );
			}
		}
		// Separate rule at row 32; drawComment writes the comments below it.
		canvas.drawLine( recW,  rowH*32, recW+colW*cycleSize, rowH*32, paintGrey );
		
		//dates
		String dat;
		// The cycle start comes from the "ineradk" preferences as year-month-day text and is
		// parsed with sdf.
		SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		dat = preferences.getString("last_cycle_start", "");
		Date dt = null;
		try {
			dt = sdf.parse(dat);
		} catch (ParseException e) {}
		Calendar c = Calendar.getInstance();
		// c starts at the cycle start date and moves on one day per column in the loop below.
		c.setTime(dt);
		
		// Month and year of the first day, in row 1 over the first columns.
		canvas.drawText(activity.getResources().getString(months_res[c.get(Calendar.MONTH)])+" "+String.valueOf(c.get(Calendar.YEAR)), recW+getPixels(2), rowH+getPixels(14), paintBlack);

		
		// Day i's column spans recW + (i−1)·colW to recW + i·colW. Each number is centred by
		// taking its width from colW and halving the rest.
		for(int i=1; i<=cycleSize; ++i){
			//pioniowe linie przy każdym dniu
			canvas.drawLine( recW+i*colW,  0, recW+i*colW, recH, paintGrey );	
			
			//cyfry 1 - cl.sz
			canvas.drawText(String.valueOf(i), recW+(i-1)*colW+(colW-paintBlack.measureText(String.valueOf(i)))/2, getPixels(14), paintBlack);
			// The same day number again, at row 21 below the time row.
			canvas.drawText(String.valueOf(i), recW+(i-1)*colW+(colW-paintBlack.measureText(String.valueOf(i)))/2, getPixels(14)+21*rowH, paintBlack);
			
			//dni
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), recW+(i-1)*colW+(colW-paintBlack.measureText(String.valueOf(c.get(Calendar.DAY_OF_MONTH))))/2, getPixels(14)+2*rowH, paintBlack);
			// Moves c to the next column's date before the month check below.
			c.add(Calendar.DAY_OF_MONTH, 1);
			
			// miesiace
			if(c.get(Calendar.DAY_OF_MONTH) == 1){
				// When the next column's date is the 1st, that month's name starts at that column.
				// For a cycle starting on the 30th of a 31-day month, the new month's label goes
				// over column 3.
				canvas.drawText(activity.getResources().getString(months_res[c.get(Calendar.MONTH)])+" "+String.valueOf(c.get(Calendar.YEAR)), recW+getPixels(2)+i*colW, getPixels(14)+rowH, paintBlack);
			}
		}
		// column for editing
        canvas.drawRect(recW+cycleSize*colW, 0, recW+(cycleSize+2)*colW, recH, paintGrey );
        // The grey block two columns wide after the last day is the tap target for a new entry in
        // onSingleTapUp.
        canvas.drawLine( recW+(cycleSize+2)*colW,  0, recW+(cycleSize+2)*colW, recH, paintGrey );
        
        //add entry text 
        canvas.save();
        // Rotates −90° so the label reads bottom to top inside the edit column.
        canvas.rotate(-90, recW + getPixels(15)+(cycleSize+1)*colW, rowH*11 - getPixels(2));
        canvas.drawText(getResources().getString(R.string.dodaj_badanie), recW + getPixels(15)+(cycleSize+1)*colW, rowH*10 - getPixels(2), paintBlack);
        canvas.restore();
		
		//left column orders
		canvas.drawText(activity.getResources().getString(R.string.dzien), getPixels(5), getPixels(14), paintBlack);
		// Left-column labels for the day number, the date, the measurement time and the repeated
		// day number.
		canvas.drawText(activity.getResources().getString(R.string.data), getPixels(5), getPixels(14)+1.5f*rowH, paintBlack);
		canvas.drawText(activity.getResources().getString(R.string.czas_m), getPixels(5), getPixels(23)+19*rowH, paintBlack);
		canvas.drawText(activity.getResources().getString(R.string.dzien), getPixels(5), getPixels(14)+21*rowH, paintBlack);
		
		// z lewej
		for(int i=6;i>0;--i){
			// Digit i sits just under the rule at 10 − i rows, where a temperature of 37.i is
			// plotted; 3 marks 37.3 at row 7.
			canvas.drawText(String.valueOf(i), recW-paintBlack.measureText(String.valueOf(i))-getPixels(3), getPixels(14)+9.5f*rowH-i*rowH, paintBlack);
		}
		// 185 dp is ten 18 dp rows plus 5 dp, which puts 37.0 just under the black row-10 rule.
		canvas.drawText("37.0", recW-paintBlack.measureText("37.0")-getPixels(3), getPixels(185), paintBlack);
		// Digits 9 to 2 sit under rows 11 to 18, the heights of 36.9 down to 36.2.
		for(int i=9;i>1;--i){
			canvas.drawText(String.valueOf(i), recW-paintBlack.measureText(String.valueOf(i))-getPixels(3), getPixels(14)+19.5f*rowH-i*rowH, paintBlack);
		}
		// These labels sit in the rows where drawSex writes the student's x and drawMucus writes
		// its S.
		canvas.drawText("X:", getPixels(3), getPixels(14)+5*rowH, paintBlack);
		canvas.drawText("S:", getPixels(3), getPixels(14)+9*rowH, paintBlack);
		
		// White rules in the left column at rows 1, 3, 19, 21 and 22 separate its label blocks.
		canvas.drawLine( getPixels(0), rowH, recW, rowH, paintWhite);
		canvas.drawLine( getPixels(0), rowH*3, recW, rowH*3, paintWhite);
		canvas.drawLine( getPixels(0), rowH*19, recW, rowH*19, paintWhite);
		canvas.drawLine( getPixels(0), rowH*21, recW, rowH*21, paintWhite);
		canvas.drawLine( getPixels(0), rowH*22, recW, rowH*22, paintWhite);
	}
	/**
	 * Plots a dot for each entry with a temperature, joins dots on consecutive days, rings each
	 * dot by its disruption state, and draws the mucus-peak discs in rows 7 and 6.
	 */
	private void drawTempMarkers(Canvas canvas){
		//temperatury
		double temperature, tY;
		// peakY is the middle of row 7, the height of the student's mucus-peak disc.
		float currentX = 0, currentY = 0, prevX = 0, prevY = 0, peakX = recW, peakY = rowH*7.5f;
		Paint paint;
		// Starts at −2 so the first dot cannot be joined to anything, since no day is −1.
		int currentDOC, prevDOC = -2;
		
		for (HashMap<String, String> aSource : source) {
			currentDOC = Integer.valueOf(aSource.get("day_of_cycle"));
			if(!aSource.get("temperature").equals("null")){
				temperature = Double.valueOf( aSource.get("temperature") );
	        	// Rows counted from the 37.0 line, one row per 0.1 degree, with higher
	        	// temperatures going up. 36.5 gives 5, so y is 15 rows; 37.3 gives −3, so y is 7
	        	// rows.
	        	tY = 370 - temperature*10;
	        	
	        	paint = paintBlack2;
	        	//tuning
	        	if(temperature == 37.05 || temperature == 37.15)
	        		paint = paintBlackAlpha;
	        	// Offsets above 8 become 9 and those below −9 become −7. So 36.0 (offset 10) is
	        	// drawn at row 19, and 38.0 (offset −10) at row 3.
	        	if(tY > 8) tY = 9;
	        	if(tY < -9) tY = -7;
	        	

	        	// Dots sit in the middle of the day's column.
	        	currentX = recW + currentDOC*colW - 0.5f*colW;
	        	currentY = (float) (10*rowH + rowH*tY);
	        	
	        	// An 8 dp ring box around the 5 dp dot; the arcs below cover its right and left
	        	// quarters, −45° to 45° and 135° to 225°.
	        	oval.set(currentX - getPixels(8), currentY - getPixels(8), currentX + getPixels(8), currentY + getPixels(8));
	        	canvas.drawCircle(currentX, currentY, getPixels(5), paint);
	        	// Any disruption id other than "1", including "null", gives green arcs. With "1",
	        	// red arcs appear only when the teacher flag is "true". Each arc block leaves its
	        	// paint in FILL.
	        	if(!aSource.get("disruption_dictionary_id").equals("1")){
	        		paintGreen.setStyle(Paint.Style.STROKE);
	        		canvas.drawArc(oval, -45, 90, false, paintGreen); // obwodka/"circle"
	            	canvas.drawArc(oval, 135, 90, false, paintGreen);
	            	paintGreen.setStyle(Paint.Style.FILL);
	        	}else if(aSource.get("disruption_dictionary_teacher").equals("true")){
	        		paintRed.setStyle(Paint.Style.STROKE);
	        		canvas.drawArc(oval, -45, 90, false, paintRed); // obwodka/"circle"
	            	canvas.drawArc(oval, 135, 90, false, paintRed);
	            	paintRed.setStyle(Paint.Style.FILL);
	        	}
	        		
	        	
	        	// linia między temperaturami 
	        	if(prevX!=0 && prevY!= 0 && prevDOC == currentDOC -1)
	        		canvas.drawLine(prevX, prevY, currentX, currentY, paintBlack2 );
	        	
	        	//setting prescendors
	            prevX = currentX;
	            prevY = currentY;
	            // The previous dot is stored only for entries with a temperature. After a day
	            // without one, the next day is more than prevDOC + 1, so no line bridges the gap.
	            prevDOC = currentDOC;  	
			}
			// Reset for each entry; the peak markers below recompute it.
			peakX = 0;
        	//szczyt shluzu student
        	paintGreen.setStyle(Paint.Style.FILL);
        	// A filled green disc in row 7, raised one row when this entry's dot lies between rows
        	// 7 and 8 so the two do not overlap.
        	if(!aSource.get("mucus_peak").equals("null"))
        		if(aSource.get("mucus_peak").equals("true")){
        			peakX = recW + currentDOC*colW - 0.5f*colW;
        			if(currentY > rowH*7 && currentY < rowH*8){
        				canvas.drawCircle(peakX, peakY-rowH, getPixels(8), paintGreen);
        			}else{
        				canvas.drawCircle(peakX, peakY, getPixels(8), paintGreen);
        			}
                } 		

        	//szczyt shluzu teacher
        	paintGreen.setStyle(Paint.Style.STROKE);
        	paintRed.setStyle(Paint.Style.FILL);
        	// The teacher's peak is a red disc one row higher: in row 6, or row 5 when the dot
        	// lies in row 7.
        	if(!aSource.get("mucus_peak_teacher").equals("null"))
        		if(aSource.get("mucus_peak_teacher").equals("true")){
        			peakX = recW + currentDOC*colW - 0.5f*colW;
        			if(currentY > rowH*7 && currentY < rowH*8){
        				canvas.drawCircle(peakX, rowH*6.5f-rowH, getPixels(8), paintRed);
        			}else{
        				canvas.drawCircle(peakX, rowH*6.5f, getPixels(8), paintRed);
        			}
                }
        	paintRed.setStyle(Paint.Style.STROKE);
        	// Cleared so that an entry without a temperature does not inherit the previous dot's
        	// height in the overlap tests.
        	currentY = 0;
		}
	}
	/**
	 * Draws bleeding as red bars standing on the row-4 rule.
	 */
	private void drawBleeding(Canvas canvas){
		//krwawienia
		int bleedingID, currentDOC;
		float xL, xR, yT, yB;
		paintRed.setStyle(Paint.Style.FILL);
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("bleeding_dictionary_id").equals("null")){
				bleedingID = Integer.valueOf( aSource.get("bleeding_dictionary_id") );
				currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
				
				xL = recW + (currentDOC-1)*colW;
				xR = recW + currentDOC*colW;
				yB = rowH*4f;
				yT = rowH*4f;
				// Ids 3 and up give a bar (id − 2) quarter rows tall, so 3 gives a quarter row and
				// 6 a full row. Id 2 gives only a line along the rule, and lower ids draw nothing.
				if(bleedingID>=3){
					yT -= (bleedingID-2)*rowH*0.25f;
					canvas.drawRect(xL, yT, xR, yB, paintRed);
				}else if(bleedingID==2){
					canvas.drawLine(xL, rowH*4f, xL+colW, rowH*4f, paintRed);
				}
			}
			// The teacher's value uses the same shapes and colour, drawn over the student's in the
			// same column.
			if(!aSource.get("bleeding_dictionary_teacher_id").equals("null")){
				bleedingID = Integer.valueOf( aSource.get("bleeding_dictionary_teacher_id") );
				currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
				
				xL = recW + (currentDOC-1)*colW;
				xR = recW + currentDOC*colW;
				yB = rowH*4f;
				yT = rowH*4f;
				if(bleedingID>=3){
					yT -= (bleedingID-2)*rowH*0.25f;
					canvas.drawRect(xL, yT, xR, yB, paintRed);
				}else if(bleedingID==2){
					canvas.drawLine(xL, rowH*4f, xL+colW, rowH*4f, paintRed);
				}		
			}
		}
		// Returns paintRed to STROKE for the methods after this one.
		paintRed.setStyle(Paint.Style.STROKE);
		
	}
	/**
	 * Writes the R.string.p letter, centred in row 3, for each day with sore_breasts "true".
	 */
	private void drawSoreBreasts(Canvas canvas){
		//postrzegania
		int currentDOC;
		
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("sore_breasts").equals("null"))
				if(aSource.get("sore_breasts").equals("true")){
					currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					String p = getResources().getString(R.string.p);
					canvas.drawText(p, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(p)/2, 3*rowH+getPixels(14), paintBlack);
				}
		}
	}
	
	/**
	 * Writes the measurement method and time window from this cycle's record, then each entry's
	 * measurement time that falls outside that window.
	 */
	private void drawTime(Canvas canvas){
		int currentDOC, chour, cmin, bhour=0, bmin=0, ehour=0, emin=0;
		boolean print;
		// The offline cycles list is read again on each draw.
		ArrayList<HashMap<String, String>> cL = oH.getOfflineCyclesList();
		
		for (HashMap<String, String> aCL: cL)
			if(aCL.get("id").equals(cycle)){
				// When the record's method id is missing or "null", nothing is drawn from it and
				// every bound stays 0.
				String measurementId = aCL.get("measurement_method_dictionary_id");
				if(measurementId != null && !measurementId.equals("null")){
					// Ids 1, 2 and 3 choose the method label in row 16. Other ids get no label but
					// still get the window in row 17.
					if ( measurementId.equals("1")) canvas.drawText(getResources().getString(R.string.mouth), recW+getPixels(2), getPixels(14) + rowH*16, paintBlack);
					if ( measurementId.equals("2")) canvas.drawText(getResources().getString(R.string.per_rectum), recW+getPixels(2), getPixels(14) + rowH*16, paintBlack);
					if ( measurementId.equals("3")) canvas.drawText(getResources().getString(R.string.vaginally), recW+getPixels(2), getPixels(14) + rowH*16, paintBlack);
					// Timestamps are read by position: the hour is at characters 11–12 and the
					// minutes at 14–15, as in a "yyyy-MM-dd HH:mm" prefix.
					canvas.drawText(aCL.get("start_measurement").substring(11, 16) + " - " 
							+ aCL.get("end_measurement").substring(11, 16), recW+getPixels(2), getPixels(14) + rowH*17, paintBlack);
					bhour = Integer.valueOf(aCL.get("start_measurement").substring(11, 13));
					bmin = Integer.valueOf(aCL.get("start_measurement").substring(14, 16));
					ehour = Integer.valueOf(aCL.get("end_measurement").substring(11, 13));
					emin = Integer.valueOf(aCL.get("end_measurement").substring(14, 16));
				}
			}
		
		
		// A measurement time is drawn only when it falls outside the cycle's start to end window.
		// For example, with 06:30–07:15, the time 06:45 is hidden and 07:20 is shown, and with
		// 06:10–06:40 the time 06:05 is shown. If no cycle matches, every bound stays 0, and only
		// the time 00:00 is hidden.
		for (HashMap<String, String> aSource : source) {
			// Entries with no measurement time are skipped.
			if(!aSource.get("measured_at").equals("null")){
				currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
				chour = Integer.valueOf( aSource.get("measured_at").substring(11, 13) );
				cmin = Integer.valueOf( aSource.get("measured_at").substring(14, 16) );
				print=true;
				if(chour == bhour && cmin >= bmin && (chour != ehour || cmin <= emin))
					print = false;
				if(chour == ehour && cmin <= emin && (chour != bhour || cmin >= bmin))
					print = false;
				if(chour > bhour && chour < ehour)
					print = false;
				
				if(print){
					canvas.save();
					// Rotated −90° around the text's own origin, so the time reads upward from
					// just above the row-21 rule in its day's column.
					canvas.rotate(-90, recW + (currentDOC-1)*colW+0.5f*colW + paintBlack.getTextSize()/2, rowH*21- getPixels(2));
					canvas.drawText(aSource.get("measured_at").substring(11, 16), recW + (currentDOC-1)*colW+0.5f*colW + paintBlack.getTextSize()/2, rowH*21- getPixels(2), paintBlack);
					canvas.restore();
				}
			}
		}
		
	}
	/**
	 * Writes cervix observations in the rows below row 22. The four dictionaries are fetched from
	 * gH on each draw.
	 */
	private void drawNeck(Canvas canvas){
		Resources r = activity.getResources();
		ArrayList<HashMap<String, String>> heightList, spanList, 
			softnessList, mucus2List;
		
		heightList = gH.getDictionary(
				r.getString(R.string.dictionary_cervical_height),
				"cervical_height_dictionary");
		spanList = gH.getDictionary(
				r.getString(R.string.dictionary_cervical_span),
				"cervical_span_dictionary");
		softnessList = gH.getDictionary(
				r.getString(R.string.dictionary_cervical_softness), 
				"cervical_softness_dictionary");
		mucus2List = gH.getDictionary(
				r.getString(R.string.dictionary_cervical_mucus), 
				"cervical_mucus_dictionary");

		for (HashMap<String, String> aSource : source) {
			// h raises the softness and span symbols one row per height step. Id 1 gives 0, while
			// id 3 gives 2 and moves them from rows 27 and 28 to rows 25 and 26.
			int h=0;
			int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );

			
            // h is set only when heightList is non-empty; the list's entries are not compared, and
            // with an empty list h stays 0.
            if(!aSource.get("cervical_height_dictionary_id").equals("null"))
                for (@SuppressWarnings("unused") HashMap<String, String> map : heightList)
                    h = Integer.valueOf(aSource.get("cervical_height_dictionary_id")) - 1;

			
            if(!aSource.get("cervical_mucus_dictionary_id").equals("null"))
                for (HashMap<String, String> aMucus2List : mucus2List)
                	if(!aSource.get("cervical_mucus_dictionary_id").equals("1"))
                    	if(aMucus2List.get("id").equals(aSource.get("cervical_mucus_dictionary_id"))){
                    		// The label is the dictionary name up to the first " - ".
                    		String txt = aMucus2List.get("name").substring(0, aMucus2List.get("name").indexOf(" - "));
                    		int in = Integer.valueOf( aSource.get("cervical_mucus_dictionary_id") );
                    		// Ids 2–5 and 12–15 take two lines, the label in row 30 and an S in
                    		// row 31. Other ids write only the label, in row 31; id "1" is skipped
                    		// above.
                    		if(in > 1 && in <= 5 || in > 11 && in <= 15){                  		
                    			canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 30*rowH+getPixels(14), paintBlack);
                    			canvas.drawText("S", recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 31*rowH+getPixels(14), paintBlack);
                    		}else{                    			
                    			canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 31*rowH+getPixels(14), paintBlack);
                    		}
                    	}

			
            // Softness ids 2, 3 and 4 map to the t, t_m and m strings. The symbol is written at
            // the same spot once for each softnessList item, so it shows only when that list is
            // non-empty.
            if(!aSource.get("cervical_softness_dictionary_id").equals("null")) {
                for (HashMap<String, String> map : softnessList) {
                	if(aSource.get("cervical_softness_dictionary_id").equals("2")){
    					String t = getResources().getString(R.string.t);
    					canvas.drawText(t, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(t)/2, (27-h)*rowH+getPixels(14), paintBlack);
                	}
                	if(aSource.get("cervical_softness_dictionary_id").equals("3")){
                		String tM = getResources().getString(R.string.t_m);
                		canvas.drawText(tM, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(tM)/2, (27-h)*rowH+getPixels(14), paintBlack);
                	}
                	if(aSource.get("cervical_softness_dictionary_id").equals("4")){
                		String m = getResources().getString(R.string.m);
                		canvas.drawText(m, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(m)/2, (27-h)*rowH+getPixels(14), paintBlack);
                	}
                }
			}

            
            // Span ids 2, 3 and 4 draw ".", "o" and "O" one row below the softness symbol, under
            // the same non-empty list condition.
            if(!aSource.get("cervical_span_dictionary_id").equals("null")) {
                for (HashMap<String, String> map : spanList) {
                	if(aSource.get("cervical_span_dictionary_id").equals("2")){
                		String txt = ".";
                		canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, (28-h)*rowH+getPixels(14), paintBlack);
                	}
                	if(aSource.get("cervical_span_dictionary_id").equals("3")){
                		String txt = "o";
                		canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, (28-h)*rowH+getPixels(14), paintBlack);
                	}
                	if(aSource.get("cervical_span_dictionary_id").equals("4")){
                		String txt = "O";
                		canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, (28-h)*rowH+getPixels(14), paintBlack);
                	}
                }
            }
            
            
            // A "V" in row 29 for entries with two_fingers "true".
            if(!aSource.get("two_fingers").equals("null"))
                if(aSource.get("two_fingers").equals("true")){
                	String txt = "V";
                	canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 29*rowH+getPixels(14), paintBlack);
            	}
		}

		
	}
	/**
	 * Marks intercourse with an x in row 5, placed in the column according to the id. The
	 * teacher's mark is a red ? in row 4 at the matching place.
	 */
	private void drawSex(Canvas canvas){
		
		String txt;
		int currentDOC;
		float h = 5;
		for (HashMap<String, String> aSource : source) {
			currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
			// the student's x on row 5, for every entry
			h = 5;
			
			if(!aSource.get("sex_dictionary_id").equals("null")){
				// Id 2 puts the x at the column's left edge, 3 centres it, and 4 ends it at the
				// right edge. Id 5 centres it on the right edge, so it straddles into the next
				// day.
				if(aSource.get("sex_dictionary_id").equals("2")){
					txt = "x";
					canvas.drawText(txt, recW + (currentDOC-1)*colW, getPixels(14)+h*rowH, paintBlack);
				}
				if(aSource.get("sex_dictionary_id").equals("3")){
					txt = "x";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+h*rowH, paintBlack);
				}
				if(aSource.get("sex_dictionary_id").equals("4")){
					txt = "x";
					canvas.drawText(txt, recW + currentDOC*colW- paintBlack.measureText(txt), getPixels(14)+h*rowH, paintBlack);
				}
				if(aSource.get("sex_dictionary_id").equals("5")){
					txt = "x";
					canvas.drawText(txt, recW + currentDOC*colW- paintBlack.measureText(txt)/2, getPixels(14)+h*rowH, paintBlack);
				}	
			}
			h = 4;
			// The teacher flag alone is not enough: the ? reuses the student's position id, so a
			// student id must be present too.
			if(aSource.get("sex_dictionary_teacher").equals("true") && !aSource.get("sex_dictionary_id").equals("null")){			
				if(aSource.get("sex_dictionary_id").equals("2")){
					txt = "?";
					canvas.drawText(txt, recW + (currentDOC-1)*colW, getPixels(14)+h*rowH, paintRed);
				}
				if(aSource.get("sex_dictionary_id").equals("3")){
					txt = "?";
					// Offsets use the width of "x", not "?", so the ? lines up with the student's
					// x.
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText("x")/2, getPixels(14)+h*rowH, paintRed);
				}
				if(aSource.get("sex_dictionary_id").equals("4")){
					txt = "?";
					canvas.drawText(txt, recW + currentDOC*colW- paintBlack.measureText("x"), getPixels(14)+h*rowH, paintRed);
				}
				if(aSource.get("sex_dictionary_id").equals("5")){
					txt = "?";
					canvas.drawText(txt, recW + currentDOC*colW- paintBlack.measureText("x")/2, getPixels(14)+h*rowH, paintRed);
				}			
			}
		}
	}
	
	/**
	 * Writes the mucus dictionary label for each day in rows 8 and 9, moved up a row when it would
	 * overlap the temperature dot.
	 */
	private void drawMucus(Canvas canvas){
		// shluz
		Resources r = activity.getResources();
		ArrayList<HashMap<String, String>> mucusList = gH.getDictionary(r.getString(R.string.dictionary_mucus),
                "mucus_dictionary");
		
		float c;
		double temperature, tY;
		float currentY;
		
		for (HashMap<String, String> aSource : source) {
			int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
			// Reset for each entry, so entries without a temperature keep the normal rows.
			c= 0;
			
			//zmiana pozycji słownia przy niskiej temperaturze
			if(!aSource.get("temperature").equals("null")){
				temperature = Double.valueOf( aSource.get("temperature") );
	        	tY = 370 - temperature*10;
	        	if(tY > 8) tY = 9;
	        	if(tY < -9) tY = -7;
	        	currentY = (float) (10*rowH + rowH*tY);

	        	// Only temperatures strictly between 37.0 and 37.1 put the dot between rows 9 and
	        	// 10. For example, 37.05 gives y = 9.5 rows, so c = rowH and the text moves to
	        	// rows 7 and 8.
	        	if(currentY > rowH*9 && currentY < rowH*10)
	        		c = rowH;
	        	else
	        		c = 0;
			}
			
			if(!aSource.get("mucus_dictionary_id").equals("null"))
				for (HashMap<String, String> aMucusList : mucusList)
					if(!aSource.get("mucus_dictionary_id").equals("1"))
						if(aMucusList.get("id").equals(aSource.get("mucus_dictionary_id"))){
							String txt = aMucusList.get("name").substring(0, aMucusList.get("name").indexOf(" - "));
							int in = Integer.valueOf( aSource.get("mucus_dictionary_id") );
							// Ids 2–5 and 12–15 get the label plus an S below it; other ids get
							// the label alone, one row lower.
							if(in > 1 && in <= 5 || in > 11 && in <= 15){
								canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 8*rowH+getPixels(14)- c, paintBlack);
								canvas.drawText("S", recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText("S")/2, 9*rowH+getPixels(14)- c, paintBlack);
							}else{
								canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 9*rowH+getPixels(14)- c, paintBlack);
							}
						}
		}
	}
	
	/**
	 * Draws each marked basic line as a dashed horizontal line at that entry's temperature, from
	 * the chart's left edge to the right edge of the highest recorded day.
	 */
	private void drawBasicLine(Canvas canvas){
		// each point of basic lines
		double temperature, tY;
		float currentY;
		
		// Uses the highest day present rather than cycleSize, so the line ends at the last entry,
		// not at column 40.
		int maxDOC = 0;
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("day_of_cycle").equals("null"))
            	if(Integer.valueOf(aSource.get("day_of_cycle")) > maxDOC)
            		maxDOC = Integer.valueOf(aSource.get("day_of_cycle"));
		}
		
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("basic_line").equals("null"))
				if(aSource.get("basic_line").equals("true"))
					try{
						// An entry whose temperature is "null" fails Double.valueOf, and the catch
						// skips it without drawing.
						temperature = Double.valueOf( aSource.get("temperature") );
						tY = 370 - temperature*10;
						if(tY > 8) tY = 9;
			        	if(tY < -9) tY = -7;
						currentY = (float) (10*rowH + rowH*tY);
						
						path.reset();
			            path.moveTo(recW, currentY);
			            path.lineTo(recW+colW*maxDOC, currentY);
			            canvas.drawPath(path, greenDot);
					}catch(Exception e){}
				
				// This check sits outside the student checks, so a red line is drawn whenever
				// basic_line_teacher is "true" and the temperature parses, whatever basic_line
				// holds.
				if(!aSource.get("basic_line_teacher").equals("null"))
					if(aSource.get("basic_line_teacher").equals("true"))
						try{
							temperature = Double.valueOf( aSource.get("temperature") );
							tY = 370 - temperature*10;
							if(tY > 8) tY = 9;
							if(tY < -9) tY = -7;
							currentY = (float) (10*rowH + rowH*tY);
							
							path.reset();
				            path.moveTo(recW, currentY);
				            path.lineTo(recW+colW*maxDOC, currentY);
				            canvas.drawPath(path, redDot);
						}catch(Exception e){}
		}
	}
	
	/**
	 * Draws the rings and numbers that mark higher temperatures after the peak and the six lower
	 * temperatures, looking up each referenced day's dot.
	 */
	private void drawHigherLower(Canvas canvas){
		//wyspy i grupy
		double temperature, tY;
		float cx, cy;
		
		paintRed.setStyle(Paint.Style.STROKE);
		
		// Entries point at days by number, so each reference searches the whole list; every entry
		// triggers up to 20 scans of source.
		for(int i=0; i<source.size(); i++){
			//green top 1-2-3-4
			for(int j=1; j<=4; j++){
				// higher_temperature_after_peak_1 to _4 each hold a day number, where "0" means
				// unset. A value of "15" rings day 15's dot, provided day 15 has a temperature.
				if(!source.get(i).get("higher_temperature_after_peak_"+j).equals("null")){
					int doc = Integer.valueOf(source.get(i).get("higher_temperature_after_peak_"+j));
					if(doc!=0){
						for (HashMap<String, String> aSource : source) {
							if (aSource.get("day_of_cycle").equals(String.valueOf(doc))) 
								if(!aSource.get("temperature").equals("null")){
									temperature = Double.valueOf( aSource.get("temperature") );
							        tY = 370 - temperature*10;
							        
							        if(tY > 8) tY = 9;
							        if(tY < -9) tY = -7;

							        cx = recW + doc*colW - 0.5f*colW;
							        cy = (float) (10*rowH + rowH*tY);
							        // paintGreen is in STROKE here, as drawTempMarkers leaves it,
							        // so this draws a ring rather than a disc.
							        canvas.drawCircle(cx, cy, getPixels(8), paintGreen);
								}
						}
					}
				}
			}
			//red top 1-2-3-4
			for(int j=1; j<=4; j++){
				if(!source.get(i).get("higher_temperature_after_peak_"+j+"_teacher").equals("null")){
					int doc = Integer.valueOf(source.get(i).get("higher_temperature_after_peak_"+j+"_teacher"));
					if(doc!=0){
						for (HashMap<String, String> aSource : source) {
							if (aSource.get("day_of_cycle").equals(String.valueOf(doc))) 
								if(!aSource.get("temperature").equals("null")){
									temperature = Double.valueOf( aSource.get("temperature") );
							        tY = 370 - temperature*10;
							        
							        if(tY > 8) tY = 9;
							        if(tY < -9) tY = -7;
							        
				        			cx = recW + doc*colW - 0.5f*colW;
				        			cy = (float) (10*rowH + rowH*tY);
				        			
							        // A red ring, since paintRed was set to STROKE at the start of
							        // this method.
							        canvas.drawCircle(cx, cy, getPixels(8), paintRed);
								}
						}
					}
				}
			}

			//green botom
			paintGreen.setStrokeWidth(1.f);
			// Numbers 1 to 6 go under the referenced day's dot: the student's in green, 14 dp
			// below it, and the teacher's in red, one row lower still.
			for(int j=1; j<=6; j++){
				if(!source.get(i).get("six_lower_temperatures_"+j).equals("null")){
					int doc = Integer.valueOf(source.get(i).get("six_lower_temperatures_"+j));
					if(doc!=0){
						for (HashMap<String, String> aSource : source) {
							if (aSource.get("day_of_cycle").equals(String.valueOf(doc))) 
								if(!aSource.get("temperature").equals("null")){
									temperature = Double.valueOf( aSource.get("temperature") );
						        	tY = 370 - temperature*10;
						        	if(tY > 8) tY = 9;
						        	if(tY < -9) tY = -7;
						        	cx = recW + doc*colW - 0.5f*colW;
						        	cy = (float) (10*rowH + rowH*tY);
						        	
						        	canvas.drawText(String.valueOf(j), cx - paintGreen.measureText(String.valueOf(j))/2, getPixels(14)+cy, paintGreen);
								}
						}
					}
				}
	
				if(!source.get(i).get("six_lower_temperatures_"+j+"_teacher").equals("null")){
					int doc = Integer.valueOf(source.get(i).get("six_lower_temperatures_"+j+"_teacher"));
					if(doc!=0){
						for (HashMap<String, String> aSource : source) {
							if (aSource.get("day_of_cycle").equals(String.valueOf(doc))) 
								if(!aSource.get("temperature").equals("null")){
									temperature = Double.valueOf( aSource.get("temperature") );
						        	tY = 370 - temperature*10;
						        	if(tY > 8) tY = 9;
						        	if(tY < -9) tY = -7;
						        	cx = recW + doc*colW - 0.5f*colW;
						        	cy = (float) (11*rowH + rowH*tY);
						        	
						        	canvas.drawText(String.valueOf(j), cx - paintRed.measureText(String.valueOf(j))/2, getPixels(14)+cy, paintRed);
								}
						}
					}
				}
			}
			// Restores the width narrowed for the numbers.
			paintGreen.setStrokeWidth(2.f);
		}
		// Leaves paintRed in FILL for the methods that follow.
		paintRed.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Draws a thick green vertical line on the right edge of each day marked
	 * end_of_infertility_period_after_childbirth, from row 3 to row 19.
	 */
	private void drawEndOfInf(Canvas canvas){
		// linia zakończenia okresu nieprzyrodzonej
		paintGreen.setStrokeWidth(4);
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("end_of_infertility_period_after_childbirth").equals("null"))
				if(aSource.get("end_of_infertility_period_after_childbirth").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					canvas.drawLine(recW + currentDOC*colW, rowH*3, recW + currentDOC*colW, rowH*19, paintGreen);
				}
		}

		// Back to the 2 px width the other methods draw with.
		paintGreen.setStrokeWidth(2);
	}
	/**
	 * The childbirth day gets a thick green line through the middle of its column and a rotated
	 * label beside it.
	 */
	private void drawChildbirth(Canvas canvas){
		// day of childbirth
		paintGreen.setStrokeWidth(4);
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("day_of_childbirth").equals("null"))
				if(aSource.get("day_of_childbirth").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					canvas.drawLine(recW + currentDOC*colW-colW*0.5f, rowH*3, recW + currentDOC*colW-colW*0.5f, rowH*19, paintGreen);
					canvas.save();
					canvas.rotate(-90, recW + getPixels(15)+(currentDOC-0.5f)*colW, rowH*11 - getPixels(2));
			        canvas.drawText(activity.getResources().getString(R.string.childbirth_label),
			        		recW + getPixels(15)+(currentDOC-0.5f)*colW, rowH*10 - getPixels(2),
			        		paintBlack);
			        canvas.restore();
				}
		}
		paintGreen.setStrokeWidth(2);
	}
	/**
	 * Green marks the student's value and red the teacher's, both on the day's right edge from row
	 * 3 to row 19; the red line uses paintRed's current 2 px width.
	 */
	private void drawLastDayOfOvulatoryInf(Canvas canvas){
		// ostatni dzień niepłodności przedowulacyjnej
		paintGreen.setStrokeWidth(4);
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("last_day_of_ovulatory_infertility").equals("null"))
				if(aSource.get("last_day_of_ovulatory_infertility").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					canvas.drawLine(recW + currentDOC*colW, rowH*3, recW + currentDOC*colW, rowH*19, paintGreen);
				}
			
			if(!aSource.get("last_day_of_ovulatory_infertility_teacher").equals("null"))
				if(aSource.get("last_day_of_ovulatory_infertility_teacher").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					canvas.drawLine(recW + currentDOC*colW, rowH*3, recW + currentDOC*colW, rowH*19, paintRed);
				}	
		}
		paintGreen.setStrokeWidth(2);
	}
	/**
	 * Marks puerperal discharge with a wave in row 3: a lower half-ellipse in the left half of the
	 * column and an upper half in the right.
	 */
	private void drawPuerperal(Canvas canvas){
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("puerperal_discharge").equals("null"))
				if(aSource.get("puerperal_discharge").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					
					oval1.set( recW + (currentDOC-1)*colW, rowH*3+getPixels(3), recW+(currentDOC-1)*colW + colW/2, rowH*4-getPixels(3) );
					oval2.set( recW+(currentDOC-1)*colW + colW/2, rowH*3+getPixels(3), recW+(currentDOC)*colW, rowH*4-getPixels(3) );
					paintRed.setStyle(Paint.Style.STROKE);
					// Angles run clockwise from 3 o'clock, so 0 to 180 is the lower half and 180
					// to 360 the upper half.
					canvas.drawArc(oval1, 0, 180, false, paintRed);
					canvas.drawArc(oval2, 180, 180, false, paintRed);
					paintRed.setStyle(Paint.Style.FILL);
				}
		}
	}
	
	/**
	 * Writes a short disruption label one row below the temperature's height.
	 */
	private void drawDisruption(Canvas canvas){
		double temperature, tY;
		float cy;
		
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("disruption_dictionary_id").equals("null")){
				int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );

		        // Without a temperature, 370 is used. That gives tY −3330, clamped to 0, so the
		        // label falls in row 11.
		        temperature = 370;
	        	if(!aSource.get("temperature").equals("null"))
	        		temperature = Double.valueOf( aSource.get("temperature") );
	        	tY = 370 - temperature*10;
	        	// Offsets above 6 lose 4 rows and negative offsets become 0, so the label sits at
	        	// row 11 + tY. For example, 36.5 (tY 5) puts it at row 16, and 36.2 (tY 8 becomes
	        	// 4) at row 15.
	        	if(tY > 6) tY -= 4;
	        	if(tY < 0) tY = 0;
	        	cy = (float) (10*rowH + rowH*(1+tY));
	        	
				// Ids 2 to 5 map to fixed three-letter labels; other ids draw nothing.
				if(aSource.get("disruption_dictionary_id").equals("2")){
					String txt = "alk";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+cy, paintBlack);
				}
				if(aSource.get("disruption_dictionary_id").equals("3")){
					String txt = "chr";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+cy, paintBlack);
				}
				if(aSource.get("disruption_dictionary_id").equals("4")){
					String txt = "poz";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+cy, paintBlack);
				}
				if(aSource.get("disruption_dictionary_id").equals("5")){
					String txt = "inn";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+cy, paintBlack);
				}
			}
		}
	}
	
	/**
	 * For entries with ovulation_pain "true", writes the R.string.bo label one row below where
	 * drawDisruption puts its label, so the two stack.
	 */
	private void drawOvulationPain(Canvas canvas){
		double temperature, tY;
		float cy;
		
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("ovulation_pain").equals("null")){
				int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );

		        temperature = 370;
	        	if(!aSource.get("temperature").equals("null"))
	        		temperature = Double.valueOf( aSource.get("temperature") );
	        	tY = 370 - temperature*10;
	        	if(tY > 6) tY -= 4;
	        	if(tY < 0) tY = 0;
	        	// Row 12 + tY; 36.5 puts it at row 17, below a disruption label at row 16.
	        	cy = (float) (10*rowH + rowH*(2+tY));
				if(aSource.get("ovulation_pain").equals("true")){
					String txt = getResources().getString(R.string.bo);
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, getPixels(14)+cy, paintBlack);
				}
			}
		}

	}
	
	/**
	 * Writes the ovulatory-infertility name and draws the doring-rule marker with its backward day
	 * count.
	 */
	private void drawDoring(Canvas canvas){
		// doring
		Resources r = activity.getResources();
		ArrayList<HashMap<String, String>> doringList = gH.getDictionary(r.getString(R.string.dictionary_ovulatory),
                "ovulatory_infertility_dictionary");
		
		for (HashMap<String, String> aSource : source) {
			int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
			
			if(!aSource.get("ovulatory_infertility_dictionary_id").equals("null")){
				for (HashMap<String, String> aDoringList : doringList)
					if(!aSource.get("ovulatory_infertility_dictionary_id").equals("1"))
						if(aDoringList.get("id").equals(aSource.get("ovulatory_infertility_dictionary_id"))){
							String txt = aDoringList.get("name");
							// The name goes at a fixed spot near the chart's left edge in row 6,
							// not in the day's column, so names from several entries land on the
							// same spot.
							canvas.drawText(txt, recW + getPixels(3), 6*rowH+getPixels(14), paintBlack);
						}
			}

			if(!aSource.get("ovulatory_infertility_dictionary_teacher_id").equals("null")){
				for (HashMap<String, String> aDoringList : doringList)
                    if(!aSource.get("ovulatory_infertility_dictionary_teacher_id").equals("1"))
                        if(aDoringList.get("id").equals(aSource.get("ovulatory_infertility_dictionary_teacher_id"))){
							String txt = aDoringList.get("name");
							// The teacher's name is red at the same spot.
							canvas.drawText(txt, recW + getPixels(3), 6*rowH+getPixels(14), paintRed);
						}
			}
			
			//x from right
			paintGreen.setStrokeWidth(1.f);
			if(!aSource.get("doring_rule_dictionary_id").equals("null"))
				if(aSource.get("doring_rule_dictionary_id").equals("2")){
					// Id "2" puts a ring with a 1 dp dot inside it in the middle of the day's
					// column, in row 18.
					canvas.drawCircle(recW + 0.5f*colW + (currentDOC -1)*colW, 18.5f*rowH, getPixels(8), paintGreen);
					canvas.drawCircle(recW + 0.5f*colW + (currentDOC -1)*colW, 18.5f*rowH, getPixels(1), paintGreen);
					int day=1;
					// Numbers 1 to 6 go into the preceding days, right to left, stopping at day 1.
					// Day 15 labels days 14 to 9 with 1 to 6, while day 4 labels days 3 to 1 with
					// 1 to 3.
					for(int j = currentDOC - 1; j > currentDOC - 7 && j >0; j--){
						canvas.drawText(String.valueOf(day), recW + 0.5f*colW - paintGreen.measureText(String.valueOf(day))/2 + (j-1)*colW, 18*rowH+getPixels(14), paintGreen);
						day++;
					}
					
					// From day 14 on, the loop has run six times, so day is 7 here; it goes into
					// day currentDOC − 7, e.g. day 8 for day 15.
					if(currentDOC>=14)
						canvas.drawText(String.valueOf(day), recW + 0.5f*colW - paintGreen.measureText(String.valueOf(day))/2 + (currentDOC-8)*colW, 18*rowH+getPixels(14), paintGreen);
				}
			paintGreen.setStrokeWidth(2.f);
			
			//x from right red
			paintRed.setStrokeWidth(1.f);
			paintRed.setStyle(Paint.Style.STROKE);
			if(!aSource.get("doring_rule_dictionary_teacher_id").equals("null"))
				if(aSource.get("doring_rule_dictionary_teacher_id").equals("2")){
					// The teacher's version is red and one row higher, in row 17.
					canvas.drawCircle(recW + 0.5f*colW + (currentDOC -1)*colW, 17.5f*rowH, getPixels(8), paintRed);
					canvas.drawCircle(recW + 0.5f*colW + (currentDOC -1)*colW, 17.5f*rowH, getPixels(1), paintRed);
					int day=1;
					for(int j = currentDOC - 1; j > currentDOC - 7 && j >0; j--){
						canvas.drawText(String.valueOf(day), recW + 0.5f*colW - paintRed.measureText(String.valueOf(day))/2 + (j-1)*colW, 17*rowH+getPixels(14), paintRed);
						day++;
					}
					
					if(currentDOC>=14)
						canvas.drawText(String.valueOf(day), recW + 0.5f*colW - paintRed.measureText(String.valueOf(day))/2 + (currentDOC-8)*colW, 17*rowH+getPixels(14), paintRed);
				}
			// Restores paintRed to FILL and 2 px for the methods after this one.
			paintRed.setStyle(Paint.Style.FILL);
			paintRed.setStrokeWidth(2.f);
			
		}
	}
	
	/**
	 * Writes the peak-rule count 1 to 3, or a down arrow, in row 7 for the student (green) and row
	 * 6 for the teacher (red), raised a row when the dot would overlap.
	 */
	private void drawPeakRule(Canvas canvas){
		float c;
		double temperature, tY;
		float currentY;
		
		for (HashMap<String, String> aSource : source) {
			int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
			c= 0;
			//zmiana pozycji słownia przy niskiej temperaturze
			if(!aSource.get("temperature").equals("null")){
				temperature = Double.valueOf( aSource.get("temperature") );
	        	tY = 370 - temperature*10;
	        	if(tY > 8) tY = 9;
	        	if(tY < -9) tY = -7;
	        	currentY = (float) (10*rowH + rowH*tY);

	        	// Only temperatures strictly between 37.2 and 37.3 put the dot between rows 7 and
	        	// 8.
	        	if(currentY > rowH*7 && currentY < rowH*8)
	        		c = rowH;
	        	else
	        		c = 0;
			}
			
			// green rule
			paintGreen.setStrokeWidth(1.f);
			// Ids 2, 3 and 4 write "1", "2" and "3", and id 5 draws an arrow.
			if(!aSource.get("peak_rule_dictionary_id").equals("null")){
				if(aSource.get("peak_rule_dictionary_id").equals("2")){
					String txt = "1";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 7*rowH+getPixels(14) - c, paintGreen);
				}
				if(aSource.get("peak_rule_dictionary_id").equals("3")){
					String txt = "2";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 7*rowH+getPixels(14)- c, paintGreen);
				}
				if(aSource.get("peak_rule_dictionary_id").equals("4")){
					String txt = "3";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 7*rowH+getPixels(14)- c, paintGreen);
				}
				if(aSource.get("peak_rule_dictionary_id").equals("5")){
					// A downward arrow: a shaft through row 7 and two strokes from its foot up to
					// the column's quarter points.
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 7*rowH- c, recW + (currentDOC-1)*colW + 0.5f*colW, 8*rowH- c, paintGreen);
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 8*rowH- c, recW + (currentDOC-1)*colW + 0.75f*colW, 7.6f*rowH- c, paintGreen);
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 8*rowH- c, recW + (currentDOC-1)*colW + 0.25f*colW, 7.6f*rowH- c, paintGreen);
				}				
			}
			paintGreen.setStrokeWidth(2);

			//red rule
			if(!aSource.get("peak_rule_dictionary_teacher_id").equals("null")){
				if(aSource.get("peak_rule_dictionary_teacher_id").equals("2")){
					String txt = "1";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 6*rowH+getPixels(14)- c, paintRed);
				}
				if(aSource.get("peak_rule_dictionary_teacher_id").equals("3")){
					String txt = "2";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 6*rowH+getPixels(14)- c, paintRed);
				}
				if(aSource.get("peak_rule_dictionary_teacher_id").equals("4")){
					String txt = "3";
					canvas.drawText(txt, recW + (currentDOC-1)*colW+0.5f*colW - paintBlack.measureText(txt)/2, 6*rowH+getPixels(14)- c, paintRed);
				}
				if(aSource.get("peak_rule_dictionary_teacher_id").equals("5")){
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 6*rowH- c, recW + (currentDOC-1)*colW + 0.5f*colW, 7*rowH- c, paintRed);
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 7*rowH- c, recW + (currentDOC-1)*colW + 0.75f*colW, 6.6f*rowH- c, paintRed);
					canvas.drawLine(recW + (currentDOC-1)*colW + 0.5f*colW, 7*rowH- c, recW + (currentDOC-1)*colW + 0.25f*colW, 6.6f*rowH- c, paintRed);
				}	
			}
		}
	}	
	
	/**
	 * Draws an upward arrow under the dot of each day marked premature_rise_in_temperature, green
	 * for the student and red for the teacher.
	 */
	private void drawPrematureRise(Canvas canvas){
		double temperature, tY;
		float cy;
		
		for (HashMap<String, String> aSource : source) {
			int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
			
			// No "null" check is needed, since "null" does not equal "true"; day 0 and missing
			// temperatures are skipped.
			if(aSource.get("premature_rise_in_temperature").equals("true"))
				if(currentDOC != 0)
					if(!aSource.get("temperature").equals("null")){
						temperature = Double.valueOf( aSource.get("temperature") );
			        	tY = 370 - temperature*10;
			        	if(tY > 8) tY = 9;
			        	if(tY < -9) tY = -7;
			        	cy = (float) (10*rowH + rowH*tY);
				        // The shaft starts 6 dp under the dot and runs one row down; the two head
				        // strokes leave from its top.
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6)+ rowH, paintGreen);
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.75f*colW, cy+getPixels(6)+ 0.4f*rowH, paintGreen);
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.25f*colW, cy+getPixels(6)+ 0.4f*rowH, paintGreen);
			        }
			
			if(aSource.get("premature_rise_in_temperature_teacher").equals("true"))
				if(currentDOC != 0)
					if(!aSource.get("temperature").equals("null")){
						temperature = Double.valueOf( aSource.get("temperature") );
				        tY = 370 - temperature*10;
				        if(tY > 8) tY = 9;
				        if(tY < -9) tY = -7;
				        cy = (float) (10*rowH + rowH*tY);
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6)+ rowH, paintRed);
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.75f*colW, cy+getPixels(6)+ 0.4f*rowH, paintRed);
				        canvas.drawLine(recW + (currentDOC-1)*colW+0.5f*colW, cy+getPixels(6), recW + (currentDOC-1)*colW+0.25f*colW, cy+getPixels(6)+ 0.4f*rowH, paintRed);
					}		        
		}
	}
	
	/**
	 * Marks the start of absolute infertility with a vertical line on the day's right edge from
	 * row 4 to row 8, plus an arrow two columns long pointing right along row 6.
	 */
	private void drawBegOfAbsInf(Canvas canvas){
		paintGreen.setStrokeWidth(4);		
		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("beginning_of_absolute_infertility").equals("null"))
				if(aSource.get("beginning_of_absolute_infertility").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					canvas.drawLine(recW + currentDOC*colW, rowH*4, recW + currentDOC*colW, rowH*8, paintGreen);
					canvas.drawLine(recW + currentDOC*colW, rowH*6, recW + currentDOC*colW + colW*2, rowH*6, paintGreen);
					canvas.drawLine(recW + currentDOC*colW + colW*2, rowH*6, recW + currentDOC*colW + colW*1.5f, rowH*5.5f, paintGreen); // x 
					canvas.drawLine(recW + currentDOC*colW + colW*2, rowH*6, recW + currentDOC*colW + colW*1.5f, rowH*6.5f, paintGreen); // x  				
				}
			
			if(!aSource.get("beginning_of_absolute_infertility_teacher").equals("null"))
				if(aSource.get("beginning_of_absolute_infertility_teacher").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					// The teacher's version is red and uses paintRed's current 2 px width, while
					// the green one is 4 px.
					canvas.drawLine(recW + currentDOC*colW, rowH*4, recW + currentDOC*colW, rowH*8, paintRed);
					canvas.drawLine(recW + currentDOC*colW, rowH*6, recW + currentDOC*colW + colW*2, rowH*6, paintRed);
					canvas.drawLine(recW + currentDOC*colW + colW*2, rowH*6, recW + currentDOC*colW + colW*1.5f, rowH*5.5f, paintRed); // x 
					canvas.drawLine(recW + currentDOC*colW + colW*2, rowH*6, recW + currentDOC*colW + colW*1.5f, rowH*6.5f, paintRed); // x  
			}
		}
		paintGreen.setStrokeWidth(2);
	}
	
	/**
	 * Marks the cycle end in red with a line on the day's right edge, a bracket over the day's top
	 * row, and a block in row 3 of the following column.
	 */
	private void drawEnd(Canvas canvas){
		// h stays 0, so the bracket runs from the top of the chart down to row 1.
		float  h=0, xL, xR, yT, yB;

		for (HashMap<String, String> aSource : source) {
			if(!aSource.get("cycle_end").equals("null"))
				if(aSource.get("cycle_end").equals("true")){
					int currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
					
					xL = recW + currentDOC*colW;
					xR = recW+ (currentDOC+1)*colW;
					yB = rowH*4;
					yT = rowH*3;
					
					canvas.drawLine(xL, 0, xL, yB, paintRed); // przerwa w linii pionowa
					
					canvas.drawLine(xL-colW, 0, xL-colW, h+rowH, paintRed); //pionowa
					canvas.drawLine(xL-colW, h+1, xL, h+1, paintRed); // gorna
					canvas.drawLine(xL-colW, h+rowH, xL, h+rowH, paintRed); // dolna
					
					// The block is filled only because paintRed's style is FILL at this point, as
					// drawDoring leaves it.
					canvas.drawRect( xL, yT, xR, yB, paintRed); // kwadrat
				}
		}
		
	}
	
	/**
	 * Writes each comment rotated 90°, so it runs downward from just below the row-32 rule in its
	 * day's column.
	 */
	private void drawComment(Canvas canvas){
		String comment;
		int currentDOC;
		
		for (HashMap<String, String> aSource : source) {
			comment = aSource.get("comments");
			if(!comment.equals("null")){
				currentDOC = Integer.valueOf( aSource.get("day_of_cycle") );
				
				canvas.save();
				canvas.rotate(90, recW + (currentDOC-1)*colW+colW*0.5f - paintBlack.getTextSize()/2, rowH*32+ getPixels(2));
				canvas.drawText(aSource.get("comments"), recW + (currentDOC-1)*colW+colW*0.5f - paintBlack.getTextSize()/2, rowH*32+ getPixels(2), paintBlack);
				canvas.restore();
			}
		}
	}

	/**
	 * Works out the date for a 0-based day index as the cycle start plus that many days. It stores
	 * the date as "curr_date" in dd-MM-yyyy form and opens EntryFragment.
	 */
	private void onEntryTouch(int dayOfCycle) {// dzien od 0
		final ActivityMain mainActivity = (ActivityMain) this.activity;
		SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		String dat = preferences.getString("last_cycle_start", "");
		Date dt = null;
		try {
			dt = sdf.parse(dat);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		// Index 0 is the start date itself; index 8 (day 9) is eight days later.
		c.add(Calendar.DATE, dayOfCycle);
		String output = sdf1.format(c.getTime());

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("curr_date", output);
		// commit writes before returning, so the preference is stored before the fragment switch
		// below.
		editor.commit();

		Bundle b = new Bundle();
		// Passes one more than the day count, e.g. 41 for a 40-column chart.
		b.putInt("cycleSize", cycleSize+1);
		
		Fragment list = new EntryFragment();
		
		list.setArguments(b);
		
		FragmentHelper.switchFragment(R.id.content_frame, mainActivity.getSupportFragmentManager(), list);
	}
}
