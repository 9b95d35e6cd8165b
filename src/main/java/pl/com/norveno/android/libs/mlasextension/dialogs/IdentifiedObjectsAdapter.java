/*
 * Expandable list adapter for identified map objects: each group is one object with action
 * buttons, and its children are attribute rows shown as text or as photo, movie or audio strips.
 * Group buttons remove the geometry, start editing through a local broadcast, jump to the object
 * through another broadcast or open the monitoring table, and each action then asks the feedback
 * to close the dialog. Child rows share two measured values kept across calls: the widest title
 * label, so all titles line up, and the height of the first text row, used as the size for media
 * rows. Both settle over several binds and are applied by calling notifyDataSetChanged, which
 * redraws rows with the final values. addItems must be called before the list asks for counts.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.ChildItem;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.GroupItem;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringTableActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.AudioRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.MovieRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.PhotoRowView;
import pl.com.norveno.android.mapview.MapComponent;

public class IdentifiedObjectsAdapter extends BaseExpandableListAdapter {
	
	
	/**
	 * Child view type ids; they must run from 0 to getChildTypeCount() - 1 so the list recycles
	 * convertView only between rows of the same type.
	 */
	private static final int V_TYPE_TEXT = 0;	
	private static final int V_TYPE_PHOTO = 1;
	private static final int V_TYPE_MOVIE = 2;
	private static final int V_TYPE_RECORD = 3;
	
	protected Context context;
	private List<GroupItem> groupItems;
	protected LayoutInflater inflater;
	private IdentifiedObjectsAdapterFeedback feedback;
	
	/**
	 * Scratch rectangle and paint reused for every title measurement; the paint is taken from the
	 * first title view measured.
	 */
	private Rect lastLabelBounds;
	private Paint lastLabelPaint;
	/**
	 * Widest title width plus padding, in pixels; it only ever grows.
	 */
	private int labelsWidth;
	/**
	 * True while titles are being measured; set again on each group expansion and cleared after
	 * the last child of a group is bound.
	 */
	private boolean refreshWidth = true;

    /**
     * 0 means not yet measured; it is set once from the first bound text row.
     */
    private int textViewHeight = 0;

	public IdentifiedObjectsAdapter(Context context, IdentifiedObjectsAdapterFeedback feedback) {
		this.context = context;
		this.feedback = feedback;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the list reference as given, so getGroupCount and the other lookups fail with
	 * NullPointerException if called before this.
	 */
	public void addItems(List<GroupItem> groupsInput){
		groupItems = groupsInput;
	}
	
	@Override
	public int getGroupCount() {
		return groupItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupItems.get(groupPosition).getItemList().size();
	}

	@Override
	public int getChildTypeCount() {
		// Must equal the number of V_TYPE constants above.
		return 4;
	}	
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Any attribute type other than photo, movie or record is shown as a text row.
		LayerVectorAttributeType t = groupItems.get(groupPosition).getItemList().get(childPosition).getAttrType();
		switch (t) {
		case PHOTO:
			return V_TYPE_PHOTO;
		case MOVIE:
			return V_TYPE_MOVIE;
		case RECORD:
			return V_TYPE_RECORD;
		default:
			return V_TYPE_TEXT;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItems.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupItems.get(groupPosition).getItemList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0 and hasStableIds returns false, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		// A newly expanded group may have longer titles, so measuring restarts; labelsWidth is not
		// reset, so it can only widen.
		refreshWidth = true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		GroupViewHolder holder = null;
		
		final GroupItem groupItem = (GroupItem)getGroup(groupPosition);
		
		if(convertView == null){
			convertView = inflater.inflate(getGroupRowViewRes(), null);
			
			holder = new GroupViewHolder();
			holder.groupText = (TextView)convertView.findViewById(R.id.identification_group_text);
			holder.editButton = (ImageButton)convertView.findViewById(R.id.identification_group_edit);
			// The buttons are made non-focusable so that clicks on the rest of the row still reach
			// the list and expand or collapse the group.
			holder.editButton.setFocusable(false);
			holder.removeButton = (ImageButton)convertView.findViewById(R.id.identification_group_remove);
			holder.removeButton.setFocusable(false);
			holder.monitoringButton = (ImageButton)convertView.findViewById(R.id.identification_group_edit_m);
			holder.monitoringButton.setFocusable(false);
			holder.gotoButton = (ImageButton)convertView.findViewById(R.id.identification_group_goto);
			holder.gotoButton.setFocusable(false);
			convertView.setTag(holder);
			
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}

		holder.groupText.setText(groupItem.getTitle());
		holder.groupText.setSelected(true);

		// Listeners are set on every bind, not just at inflation, because a recycled row may now
		// show a different group.
		holder.removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows a removal confirmation for the group's layer table and primary key; the
				// context must be an MLasMainActivity.
				new SurveyRemoveHelper(null).showRemoveGeometryDialog(
                        ((MLasMainActivity)context),
                        ((MLasMainActivity)context).getHelper(),
                        groupItem.getLayerName(),
                        groupItem.getPkUid());

				dismissDialog();
			}
		});
		
		holder.editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Editing is requested by a local broadcast carrying the layer name and pkuid
                // rather than by a direct call.
                Intent startEditingIntent = new Intent("mapView:startLayerMeasurement");
                startEditingIntent.putExtra("layerName", groupItem.getLayerName());
                startEditingIntent.putExtra("pkuid", groupItem.getPkUid());
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startEditingIntent);
				
				dismissDialog();
			}
		});

		holder.gotoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent intent = new Intent("goto:showEditDialog");
                // Finds the layer vector whose data table matches the group's layer name to choose
                // objectType: point, line and polygon map to POINT, MULTILINESTRING and
                // MULTIPOLYGON. On SQLException the broadcast is still sent, just without
                // objectType.
                try {
					final MetaDatabaseHelper helper = ((MLasMainActivity)context).getHelper();
					final Dao<LayerVector, Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
					final QueryBuilder<LayerVector, Integer> queryBuilder = layerVectorDao.queryBuilder();
					queryBuilder.where().eq("data_table_name", groupItem.getLayerName());
					final LayerVector layerVector = queryBuilder.queryForFirst();
					final LayerVectorType type = LayerVectorType.fromGeneralLayerType(layerVector.getType());
					switch (type) {
						case POINT:
							intent.putExtra("objectType", MLasGotoObjectType.POINT);
							break;
						case LINE:
							intent.putExtra("objectType", MLasGotoObjectType.MULTILINESTRING);
							break;
						case POLYGON:
							intent.putExtra("objectType", MLasGotoObjectType.MULTIPOLYGON);
							break;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				intent.putExtra("objectTable", groupItem.getLayerName());
                intent.putExtra("objectPkuid", groupItem.getPkUid());
                intent.putExtra("SELECT_NEW_OBJECT_KEY", true);
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

				dismissDialog();
			}
		});

		holder.monitoringButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MonitoringTableActivity.class);
				intent.putExtra("attr_table_name", groupItem.getLayerName());
				intent.putExtra("attr_table_title", groupItem.getTitle());
				// The geometry GUID is looked up in AMLDatabase by layer table and pkuid.
				intent.putExtra("guid", AMLDatabase.getInstance().getGeometryGuid(groupItem.getLayerName(), groupItem.getPkUid()));

				context.startActivity(intent);
				
				dismissDialog();
			}
		});
		
		// Edit and remove show only for measurement layers; monitoring needs the layer to be both
		// a measurement and a monitoring layer.
		holder.monitoringButton.setVisibility(groupItem.isMeasurementLayer() && groupItem.isMonitoringLayer() ? View.VISIBLE : View.GONE);
		holder.editButton.setVisibility(groupItem.isMeasurementLayer() ? View.VISIBLE : View.GONE);
		holder.removeButton.setVisibility(!groupItem.isMeasurementLayer() ? View.GONE: View.VISIBLE);
		
		return convertView;
	}

	/**
	 * Subclasses can override this to use another group row layout.
	 */
	protected Integer getGroupRowViewRes() {
		return R.layout.identification_group_row;
	}	
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		ChildViewHolder holder = null;

		ChildItem childItem = (ChildItem)getChild(groupPosition, childPosition);
		String title;
		int type = getChildType(groupPosition, childPosition);
		switch (type) {
		// The default label sits on the text case, so an unexpected type falls back to a text row.
		default:
		case V_TYPE_TEXT:
			if(convertView == null){
				convertView = inflater.inflate(R.layout.identification_text_child_row, null);
				
				holder = new ChildViewHolder();
				holder.titleText = (TextView)convertView.findViewById(R.id.identification_group_title);
				holder.valueText = (TextView)convertView.findViewById(R.id.identification_group_value);
				holder.valueText.setSelected(true);
				convertView.setTag(holder);				
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			holder.valueText.setText(childItem.getValue());

            // The first bound text row fixes the height later passed to media rows.
            calcTextItemHeight(convertView);

			break;
		case V_TYPE_PHOTO:
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.identification_photo_child_row, null);
				
				holder = new ChildViewHolder();
				holder.photoRow = (PhotoRowView)convertView.findViewById(R.id.identification_group_photo);
				holder.titleText = (TextView)convertView.findViewById(R.id.identification_group_title);
				convertView.setTag(holder);				
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			// The value holds file names separated by ';', resolved against the multimedia
			// directory; for example "a.jpg;b.jpg" gives two files. Until a text row has been
			// measured the height passed is 0.
			ArrayList<File> photoList = splitStringByCharToFile(MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(), childItem.getValue(), ';');
			holder.photoRow.loadItems(photoList, getHeightOfTextView());
			

			break;
			
		case V_TYPE_MOVIE:
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.identification_movie_child_row, null);
				
				holder = new ChildViewHolder();
				holder.movieRow = (MovieRowView)convertView.findViewById(R.id.identification_group_movie);
				holder.titleText = (TextView)convertView.findViewById(R.id.identification_group_title);
				convertView.setTag(holder);				
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			

			ArrayList<File> movieList = splitStringByCharToFile(MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(), childItem.getValue(), ';');
			holder.movieRow.loadItems(movieList, getHeightOfTextView());
			
			break;
			
		case V_TYPE_RECORD:
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.identification_audio_child_row, null);
				
				holder = new ChildViewHolder();
				holder.audioRow = (AudioRowView)convertView.findViewById(R.id.identification_group_record);
				holder.titleText = (TextView)convertView.findViewById(R.id.identification_group_title);
				convertView.setTag(holder);				
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			

			ArrayList<File> recordList = splitStringByCharToFile(MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(), childItem.getValue(), ';');
			holder.audioRow.loadItems(recordList, getHeightOfTextView());
			break;
		}
		
		// Uses the item's own title or, when that is null or empty, its title string resource.
		title = setTitle(holder, childItem);
		
		// While measuring, each bound row widens labelsWidth; after the last child the flag is
		// cleared and all rows redraw, so earlier rows pick up the final width. For example,
		// titles measuring 40 and 90 pixels with 32 pixels of padding first give 72, then 122 for
		// every row.
		if(refreshWidth) {
			updateWidth(holder, title);
			
			if(isLastChild) {
				refreshWidth = false;
				notifyDataSetChanged();
			}
		} else {
			holder.titleText.setMinWidth(labelsWidth);
		}
		
		return convertView;
	}

    public int getHeightOfTextView() {
        return textViewHeight;
    }

    /**
     * Measures the view with UNSPECIFIED specs, i.e. its natural size with no parent limit; after
     * a non-zero result every later call returns at once, while a result of 0 lets the next call
     * measure again.
     */
    public void calcTextItemHeight(View targetView) {
        if (textViewHeight > 0)
            return;

        int height = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        targetView.measure(widthMeasureSpec, heightMeasureSpec);
        height = targetView.getMeasuredHeight();

        textViewHeight = height;
        // Redraws so media rows bound earlier get the new height.
        notifyDataSetChanged();
    }

    private String setTitle(ChildViewHolder holder, ChildItem childItem) {
		String title;
		if(StringUtils.isNullOrEmpty(childItem.getTitle()))
			title = context.getString(childItem.getTitleRes());
		else 
			title = childItem.getTitle();
			
		holder.titleText.setText(title);
		
		return title;
	}

	private void updateWidth(ChildViewHolder holder, String title) {
		if(lastLabelBounds==null) {
			lastLabelBounds = new Rect();
		}
		if(lastLabelPaint==null) {
			lastLabelPaint = holder.titleText.getPaint();
		}                          
		
		lastLabelPaint.getTextBounds(title, 0, title.length(), lastLabelBounds);
		
		// Adds 16dp of padding converted to pixels for the current density; at density 2.0 that is
		// 32 pixels.
		int width = lastLabelBounds.width() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		if(labelsWidth<width) {
			labelsWidth = width;
		}
		holder.titleText.setMinWidth(labelsWidth);
	}

	private class GroupViewHolder {
		public TextView groupText;
		public ImageButton removeButton;
		public ImageButton editButton;
		public ImageButton monitoringButton;
		public ImageButton gotoButton;
	}
	
	private class ChildViewHolder {
		public TextView titleText;
		public TextView valueText;
		public PhotoRowView photoRow;
		public MovieRowView movieRow;
		public AudioRowView audioRow;
	}		
	
	/**
	 * Trims the whole value, splits it on c and skips blank pieces; null or blank input gives an
	 * empty list. Pieces are not trimmed individually, so " a; ;b " becomes "a", " " and "b",
	 * giving files dir/a and dir/b.
	 */
	public static ArrayList<File> splitStringByCharToFile(String dir, String value, char c) {
		if(StringUtils.isNullOrEmpty(value) || StringUtils.isNullOrEmpty(value.trim())) {
			return new ArrayList<File>();
		} else {
			ArrayList<File> list = new ArrayList<File>();
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(c);
			splitter.setString(value.trim());
			while(splitter.hasNext()) {
				String name = splitter.next();
				if(!StringUtils.isNullOrEmpty(name.trim()))
					list.add(new File(dir, name));
			}
			return list;
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are display only and cannot be selected.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	protected void dismissDialog() {
		// Does nothing when no feedback was given to the constructor.
		if(feedback!=null) {
			feedback.dismissDialog();
		}
	}

	public static interface IdentifiedObjectsAdapterFeedback {
		public void dismissDialog();
	}
}
