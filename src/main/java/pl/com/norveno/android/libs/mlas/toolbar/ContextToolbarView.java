/*
 * Shows a ring of context tool buttons where the user long-presses on a map, and hides it on the
 * next touch that misses the buttons. setMapView registers a long-press listener on the map and
 * records the accepted press area, which is the map's bounds below the action bar. A press inside
 * that area calls showToolbar. It fetches the map's context items, places one ImageButton per item
 * around the centre at angles picked from how close the press is to an edge, and shifts the layout
 * by the press offset. Tapping a button runs its ContextToolStarter with the map component and the
 * press point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.view.ActionBarHelper;

public class ContextToolbarView extends FrameLayout implements Recyclable {
	
	private static final float TOUCH_CIRCLE_WIDTH_DIP = 3f;
	/**
	 * Accepted long-press bounds, set only in setMapView from the map's size at that moment.
	 */
	private RectF longPressAreaRect = new RectF();
	private MapViewBaseWithToolbar mapView = null;
	
	private static final boolean DEBUG = false;
	private static final String TAG = "ContextToolbarView";
	
	private boolean recycled = false;
	
	private DisplayMetrics displayMetrics;
	private FrameLayout mainLayout;
	private final Paint toolbarBackgroundPaint = new Paint();
	private float touchCircleRadius;
	private PointF touchPoint = new PointF();
	private final Paint touchCirclePaint = new Paint();
	private OnAnyClickListener toolbarButtonAnyClickListener = new OnAnyClickListener();
	/**
	 * Ring radius in pixels: buttons sit this far from the centre, the ring circle is drawn at it,
	 * and edge proximity is measured against it.
	 */
	private float toolbarRingRadiusMin;

	public ContextToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeView(context);
	}
	
	public void hideToolbar() {
		if (!isVisible())
			return;
		
		setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}
	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isVisible())
			return;
		
		// Both circles are drawn at the press point in this view's coordinates, independent of the
		// buttons' layout scroll.
		canvas.drawCircle(touchPoint.x, touchPoint.y, touchCircleRadius, touchCirclePaint);
		canvas.drawCircle(touchPoint.x, touchPoint.y, toolbarRingRadiusMin, toolbarBackgroundPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches this view rather than a button closes the toolbar, and returning
		// false leaves the event unconsumed.
		if (isVisible())
			hideToolbar();
		return false;
	}

	@Override
	public void recycle() {
		recycled  = true;
		hideToolbar();
		// Detaching through setMapView also removes the long-press listener from the old map.
		setMapView(null);
	}

	public void setMapView(MapViewBaseWithToolbar mapView) {
		if (this.mapView == mapView)
			return;
		
		if (this.mapView != null) {
			longPressAreaRect.set(0, 0, 0, 0);
			this.mapView.setOnLongPressPointListener(null);
		}
		
		this.mapView = mapView;
		
		if (this.mapView != null) {
			int abH = ActionBarHelper.getActionBarHeight(getContext());
			// The area starts below the action bar; for a 1080 by 1920 map and a 168 px bar,
			// presses are accepted from y = 168 down.
			longPressAreaRect.set(0, abH, mapView.getWidth(), mapView.getHeight());
			this.mapView.setOnLongPressPointListener(mapViewLongPressPointListener );
		}
	}

	public void showToolbar(float x, float y) {
		if (isVisible())
			hideToolbar();
		
		touchPoint.set(x, y);

		// Buttons are rebuilt on every show so they follow the map's current toolbar set and the
		// new press position.
		prepareToolbarItems();
		PointF offset = mapView.getMapComponent().getMapViewSettings().getOffsetFromScreenCenter(touchPoint.x, touchPoint.y);
		// Buttons are centred by gravity, so scrolling the layout by the offset reported for the
		// press point moves the whole ring without changing each button's margins.
		mainLayout.scrollTo((int)offset.x, (int)offset.y);
		
		setVisibility(View.VISIBLE);
	}
	
	private void initializeView(Context context) {
		final View view = inflate(context, R.layout.context_toolbar_layout, this);
		
		displayMetrics = getContext().getResources().getDisplayMetrics();
		mainLayout = (FrameLayout) view.findViewById(R.id.context_toolbar_main_layout);
		
		
		int circleBackgroundColor = context.getResources().getColor(R.color.toolbar_background_color);
		toolbarBackgroundPaint.setColor(circleBackgroundColor);
		toolbarBackgroundPaint.setStyle(Paint.Style.STROKE);
		
		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.toolbar_ring_circle_width_dip, tv, true);
		float circleWidth = getPixelSizeFromDip(tv.getFloat());
		toolbarBackgroundPaint.setStrokeWidth(circleWidth);
		toolbarBackgroundPaint.setAntiAlias(true);
		
		int touchCircleBackgroundColor = context.getResources().getColor(R.color.pressed_background_color);
		touchCirclePaint.setColor(touchCircleBackgroundColor);
		touchCirclePaint.setStyle(Paint.Style.STROKE);
		touchCirclePaint.setStrokeWidth(getPixelSizeFromDip(TOUCH_CIRCLE_WIDTH_DIP));
		touchCirclePaint.setAntiAlias(true);
		
		tv = new TypedValue();
		getResources().getValue(R.dimen.toolbar_ring_circle_radius_dip, tv, true);
		touchCircleRadius = getPixelSizeFromDip(tv.getFloat());
		tv = new TypedValue();
		getResources().getValue(R.dimen.toolbar_ring_radius_min_dip, tv, true);
		toolbarRingRadiusMin = getPixelSizeFromDip(tv.getFloat());

		// Starts hidden; setWillNotDraw(false) below is needed because a FrameLayout otherwise
		// skips onDraw and the circles would not appear.
		setVisibility(View.INVISIBLE);
		
		setWillNotDraw(false);
	}
	
	private float getPixelSizeFromDip(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
	}
	
    private View createViewFromToolbarItem(ToolbarItem toolbarItem, float angle) {
        final ImageButton button = new ImageButton(getContext());
        
        button.setImageResource(toolbarItem.imageResId);
        button.setContentDescription(getContext().getString(toolbarItem.titleResId));

        // set background
        button.setBackgroundResource(R.drawable.tool_button_background_selector);

        final int buttonSize = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.CENTER;
        // Angles arrive in degrees counted counter-clockwise from the right: 0 is right, 90 up,
        // 180 left and 270 down.
        double angleRadians = angle * Math.PI / 180.;
        setLayoutMarginForAngle (params, angleRadians, toolbarRingRadiusMin);
        button.setLayoutParams(params);
        
        button.setTag(toolbarItem);

        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setAdjustViewBounds(true);
        button.setOnClickListener(toolbarButtonAnyClickListener);
        button.setOnLongClickListener(toolbarButtonAnyClickListener);

        return button;
    }

	 /**
	  * Edges are tested left, top, right, bottom, and the first within the ring radius of the
	  * press wins; items then span a half circle facing away from it in steps of 180/(count-1).
	  * Near the left edge with 3 items the angles are 270, 360 and 450, that is down, right and
	  * up. Away from edges they fill the whole circle: with 4 items the start is 270 + 90 = 360
	  * and the step is 90, giving right, up, left and down.
	  */
	 private float[] evaluateStartAngleAndStepAngle(int count) {
		float startAngle = 0f;
		float stepAngle = 0f;
	    if (Math.abs(touchPoint.x - longPressAreaRect.left) < toolbarRingRadiusMin) {
	        startAngle = 270f;
	        stepAngle = 180f/(count-1);
	    }
	    else if (Math.abs(touchPoint.y - longPressAreaRect.top) < toolbarRingRadiusMin) {
	    	startAngle = 180f;
	        stepAngle = 180f/(count-1);
	    }
	    else if (Math.abs(touchPoint.x - longPressAreaRect.right) < toolbarRingRadiusMin) {
	    	startAngle = 90f;
	        stepAngle = 180f/(count-1);
	    }
	    else if (Math.abs(touchPoint.y - longPressAreaRect.bottom) < toolbarRingRadiusMin) {
	    	startAngle = 0f;
	        stepAngle = 180f/(count-1);
	    }
	    else
	    {
	        startAngle = 270f + 360/count;
	        stepAngle = 360/count;
	    }
	    
	    return new float[] { startAngle, stepAngle };
	}

	private boolean isInsideToolbarLongPressArea(float x, float y)
    {
        if (longPressAreaRect.contains(x, y))    
            return true;
        return false;
    }

	/**
	 * For a centred child, FrameLayout adds leftMargin minus rightMargin to x and topMargin minus
	 * bottomMargin to y, so one margin per axis is enough. The sine is negated because screen y
	 * grows downward; at 90 degrees and a 100 px radius, vMargin is -100, and a 100 px
	 * bottomMargin lifts the button.
	 */
	private void setLayoutMarginForAngle(LayoutParams params, double angleRadians, float radius) {
		double sinus = -Math.sin(angleRadians);
		double cosinus = Math.cos(angleRadians);
		double vMargin = sinus *radius;
		double hMargin = cosinus *radius;
		if (hMargin >= 0)
		{			
			params.leftMargin = (int)hMargin;
		}
		else
		{
			params.rightMargin = (int)(-hMargin);
		}
		
		if (vMargin >= 0){
			params.topMargin = (int)vMargin;
		}
		else
		{			
			params.bottomMargin = (int)(-vMargin);
		}
	}

	private void prepareToolbarItems() {
		// Old buttons are removed first so that repeated shows do not stack rings.
		mainLayout.removeAllViews();
		
		ToolbarItemListFactory factory = ToolbarItemListFactory.getInstance();
        List<ToolbarItem> toolbarItemSet = factory.getContextToolbarItems(mapView.getToolbarSet(), getContext());
		
		final float[] startAngleAndStepAngle = evaluateStartAngleAndStepAngle(toolbarItemSet.size());
		float nextStartAngle = startAngleAndStepAngle[0];
		for (ToolbarItem toolbarItem : toolbarItemSet) {
            View view = createViewFromToolbarItem(toolbarItem, nextStartAngle);
			mainLayout.addView(view);

			nextStartAngle += startAngleAndStepAngle[1];
		}
	}

	private class OnAnyClickListener implements OnClickListener, OnLongClickListener {
		
		@Override
		public void onClick(View view) {
			final ToolbarItem toolbarItem = (ToolbarItem)view.getTag();
			// Every item shown here must implement ContextToolStarter; a click on any other item
			// fails with IllegalStateException.
			if (! (toolbarItem instanceof ContextToolStarter) )
				throw new IllegalStateException(String.format("Toobar item (%s) hasn't implemented MapToolbarItemStarter", toolbarItem.getToolName()));
			
			((ContextToolStarter)toolbarItem).startContextTool(mapView.getMapComponent(), touchPoint);
			hideToolbar();
		}
		
		@Override
		public boolean onLongClick(View view) {
			final ToolbarItem toolbarItem = (ToolbarItem)view.getTag();

			if (toolbarItem == null)
				return false;
			
			// A long press shows the item's title as a toast instead of starting the tool.
			Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	private MapViewBase.OnLongPressPointListener mapViewLongPressPointListener = new MapViewBase.OnLongPressPointListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			// Presses are ignored before the map is initialised or outside the recorded area, such
			// as on the action bar.
			if (mapView.isInitialized() && isInsideToolbarLongPressArea(e.getX(), e.getY())) {
		    	showToolbar( e.getX(), e.getY());
		    }
			
		}
	};

}
