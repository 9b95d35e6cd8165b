/*
 * Base lifecycle for map tools: a tool starts READY, becomes EXECUTING when execute binds it to a
 * MapComponent, and ends FINISHED after finish. While the tool is bound, two listener objects
 * forward the component's map and map-view change callbacks to the overridable onMapChange and
 * onMapViewChange hooks. recycle unregisters those listeners and drops the component. Subclasses
 * supply executeTool and may override finishTool, recycleTool and onRestoreInstanceState. execute
 * calls onRestoreInstanceState once, after executeTool, when a saved Bundle was passed to the
 * constructor. Status changes are reported to one optional listener.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public abstract class MapToolBase implements MapTool
{
    /**
     * Bundle key under which onSaveInstanceState records the tool's runtime class name.
     */
    public static final String TOOL_CLASS = "toolClass";


    private boolean recycled = false;

    private MapComponent mapComponent = null;

    private Bundle preservedState;

    private MapViewBase mapView;

    private OnStatusChangeListener onStatusChangeListener;

    private MapToolStatus status;

    /**
     * Kept in fields so that recycle can unregister exactly the instances that execute registered.
     */
    private MapComponent.OnMapChangeListener mapComponentOnMapSchemaChangeListener = new MapComponent.OnMapChangeListener()
    {
        @Override
        public void onMapChange(int mapChangeType)
        {
            MapToolBase.this.onMapChange(mapChangeType);
        }
    };

    private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener()
    {

        @Override
        public void onMapViewChange(MapViewBase mapView)
        {
            MapToolBase.this.onMapViewChange(mapView);
        }
    };

    /**
     * Log tag taken from the runtime subclass name rather than from MapToolBase.
     */
    protected final String tag = this.getClass().getSimpleName();

    protected MapToolBase()
    {
        super();

        status = MapToolStatus.READY;
    }

    /**
     * The saved state is only stored here; it is applied inside execute, after executeTool has
     * run.
     */
    protected MapToolBase(Bundle savedInstanceState)
    {
        this();

        preserveState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(TOOL_CLASS, this.getClass().getName());
    }

    protected MapViewBase getMapView()
    {
        return mapView;
    }

    @Override
    public void attachMapView(MapViewBase view)
    {
        mapView = view;
    }

    @Override
    public final void execute(MapComponent mapComponent)
    {
        // The check and the binding happen under the monitor, so two concurrent calls cannot both
        // pass the READY check. Only READY is accepted, so a second execute call throws.
        synchronized (this)
        {
            if (mapComponent == null) {
                throw new IllegalArgumentException("Tool container cannot be a null value!");
            }
            if (status != MapToolStatus.READY) {
                throw new IllegalStateException(
                        "This tool has status different from READY and PAUSED: "
                                + status.toString());
            }
            this.mapComponent = mapComponent;
            mapComponent.registerOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
            mapComponent.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
            setStatus(MapToolStatus.EXECUTING);
        }
        // executeTool runs outside the lock and before the restore, so onRestoreInstanceState sees
        // a tool that is already set up. Clearing preservedState prevents a second restore.
        this.executeTool();
        if(this.preservedState != null){
            onRestoreInstanceState(this.preservedState);
            this.preservedState = null;
        }
    }

    @Override
    public final void finish()
    {
        // Repeated calls do nothing. Otherwise finishTool runs first, then the listener sees
        // FINISHED, and recycle releases the component last.
        if(status == MapToolStatus.FINISHED)
            return;

        finishTool();
        setStatus(MapToolStatus.FINISHED);
        recycle();
    }

    protected MapComponent getMapComponent()
    {
        return mapComponent;
    }

    @Override
    public MapToolStatus getStatus()
    {
        return status;
    }

    protected boolean invalidateMapView()
    {
        return mapComponent != null && mapComponent.invalidateMapView();
    }

    /**
     * Unlike invalidateMapView, this also flags the component's map buffer for refresh. It returns
     * false when no component is bound, that is, before execute or after recycle.
     */
    protected boolean refreshMapView()
    {
        if(mapComponent != null){
            mapComponent.setMapBufferNeedsRefresh(true);
            return mapComponent.invalidateMapView();
        }

        return false;
    }

    protected abstract void executeTool();

    @Override
    public void drawOnMapView(Canvas canvas, Paint paint)
    {

    }

    protected void onMapChange(int mapChangeType){}

    protected void onMapViewChange(MapViewBase newMapView){}

    @Override
    public boolean isRecycled()
    {
        return recycled;
    }

    @Override
    public final void recycle()
    {
        // The flag is set before recycleTool, so the subclass hook already sees isRecycled()
        // return true.
        recycled = true;
        recycleTool();
        synchronized (this)
        {
            if (mapComponent != null) {
                mapComponent.unregisterOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
                mapComponent.unregisterOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
                mapComponent = null;
            }
        }
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        onStatusChangeListener = listener;
    }

    protected void recycleTool()
    {

    }

    protected void finishTool(){}

    @Override
    public boolean isNavigationToolAllowed(MapToolType tool)
    {
        return true;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState){}

    protected void preserveState(Bundle savedInstanceState)
    {
        this.preservedState = savedInstanceState;
    }

    private void setStatus(MapToolStatus newStatus)
    {
        // The listener fires only on an actual change, so setting the same status twice reports it
        // once.
        if(status != newStatus)
        {
            status = newStatus;
            if(onStatusChangeListener != null)
                onStatusChangeListener.onStatusChange(this);
        }
    }
}
