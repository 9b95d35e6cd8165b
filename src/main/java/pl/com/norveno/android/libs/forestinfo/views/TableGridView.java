package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list shown as a table: each row is a line of cells, the column titles go to a header container
 * given by the screen. Rows are selected by an id string (see {@link TableGridAdapter#getItemId}),
 * and every selected id has its own colour.
 * <p>
 * Row colour mode 1: the grid is a master table, the ids it selects get colours from ROW_COLORS.
 * Row colour mode 2: the grid is a detail table, a row takes the colour its id has in the colours
 * set by the master (setSelectedColors).
 */
public class TableGridView extends ListView {

	public static final int ROW_COLORS[] = new int[] {
		Color.rgb(0xFF, 0x80, 0x00),
		Color.rgb(0x00, 0x80, 0xFF),
		Color.parseColor("#9C27B0"),
		Color.parseColor("#F44336"),
		Color.parseColor("#FFFF28"),
		Color.rgb(0x00, 0xFF, 0xFF),
		Color.rgb(94, 177, 183),
	};

	/** Alpha of a selection colour laid under the row text. */
	private static final int ROW_ALPHA = 0x60000000;
	private static final int HIGHLIGHT_COLOR = 0x40808080;

	private ViewGroup mHeaderContainer = null;
	private ViewGroup mFooterContainer = null;
	private int mRowColorMode = 1;
	private ArrayList<String> mSelectedRows = new ArrayList<String>();
	private HashMap<String, Integer> mSelectedColors = new HashMap<String, Integer>();
	private List<String> mBoldedItemIds = new ArrayList<String>();

	public TableGridView(Context context) {
		super(context);
		init();
	}

	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The checked positions follow the selected ids (some screens read getCheckedItemPositions).
		setChoiceMode(CHOICE_MODE_MULTIPLE);
	}

	public void setHeaderContainer(ViewGroup header) {
		mHeaderContainer = header;
	}

	public void setFooterContainer(ViewGroup footer) {
		mFooterContainer = footer;
	}

	public ViewGroup getFooterContainer() {
		return mFooterContainer;
	}

	public void setRowColorMode(int mode) {
		mRowColorMode = mode;
	}

	public ArrayList<String> getSelectedRows() {
		return mSelectedRows;
	}

	public void setSelectedRows(ArrayList<String> selectedRows) {
		mSelectedRows = selectedRows != null ? selectedRows : new ArrayList<String>();
		syncChecked();
		invalidateViews();
	}

	public HashMap<String, Integer> getSelectedColors() {
		return mSelectedColors;
	}

	public void setSelectedColors(HashMap<String, Integer> selectedColors) {
		mSelectedColors = selectedColors != null ? selectedColors : new HashMap<String, Integer>();
		invalidateViews();
	}

	public void setBoldedItemId(List<String> ids) {
		mBoldedItemIds = ids != null ? ids : new ArrayList<String>();
		invalidateViews();
	}

	/**
	 * Selects the row id, or unselects it when it is selected already. A new id takes the first
	 * colour no other selected id has.
	 */
	public void toggleRowSelection(String id) {
		if (mSelectedRows.contains(id)) {
			mSelectedRows.remove(id);
			mSelectedColors.remove(id);
		} else {
			select(id);
		}
		syncChecked();
		invalidateViews();
	}

	/**
	 * Selects the row id; an id selected already stays selected.
	 */
	public void toggleRowSelectionSelected(String id) {
		if (!mSelectedRows.contains(id)) {
			select(id);
		}
		syncChecked();
		invalidateViews();
	}

	private void select(String id) {
		mSelectedRows.add(id);
		int color = ROW_COLORS[0];
		for (int c : ROW_COLORS) {
			if (!mSelectedColors.containsValue(c)) {
				color = c;
				break;
			}
		}
		if (mSelectedColors.containsValue(color)) {
			color = ROW_COLORS[(mSelectedRows.size() - 1) % ROW_COLORS.length];
		}
		mSelectedColors.put(id, color);
	}

	/** Puts the list's checked positions in step with the selected ids. */
	@SuppressWarnings("rawtypes")
	private void syncChecked() {
		if (!(getAdapter() instanceof TableGridAdapter)) {
			return;
		}
		TableGridAdapter adapter = (TableGridAdapter) getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			setItemChecked(i, mSelectedRows.contains(adapter.idOf(i)));
		}
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * A column of the table: title, width in dp, and the gravity of its cells.
	 */
	public static class TableGridColumn {
		private String mTitle;
		private float mWidth;
		private boolean mMultiline = false;
		private int mGravity = Gravity.LEFT;

		public TableGridColumn(String title, float width) {
			mTitle = title;
			mWidth = width;
		}

		public TableGridColumn(String title, float width, boolean multiline, int gravity) {
			this(title, width);
			mMultiline = multiline;
			mGravity = gravity;
		}

		public String getTitle() {
			return mTitle;
		}

		public float getWidth() {
			return mWidth;
		}
	}

	/**
	 * Adapter of the grid. It attaches itself to the grid it is created on. prepareData gives the
	 * cell texts of a row in the order of the columns.
	 */
	public abstract class TableGridAdapter<T> extends ArrayAdapter<T> {

		private TableGridColumn[] mColumns = new TableGridColumn[0];
		private int mHighlightedItem = -1;

		public TableGridAdapter(Context context) {
			super(context, 0, new ArrayList<T>());
			TableGridView.this.setAdapter(this);
		}

		protected abstract String[] prepareData(T data);

		/** The id that selects the row and picks its colour. */
		protected String getItemId(T data) {
			return String.valueOf(getPosition(data));
		}

		/** The id compared with the bolded ids. */
		protected String getSelectionItemId(T data) {
			return getItemId(data);
		}

		/** When true a tapped row is highlighted. */
		protected boolean isItemSelectable() {
			return false;
		}

		String idOf(int position) {
			return getItemId(getItem(position));
		}

		public void setColumns(TableGridColumn[] columns) {
			mColumns = columns;
			if (mHeaderContainer != null) {
				// The titles are the container's own children, a divider between each two: the screens
				// take the title of column i as child 2 * i.
				mHeaderContainer.removeAllViews();
				for (int i = 0; i < columns.length; i++) {
					TextView title = makeCell(columns[i]);
					if (i > 0) {
						View divider = new View(getContext());
						divider.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
						divider.setBackgroundColor(Color.GRAY);
						mHeaderContainer.addView(divider);
						// the divider's pixel is taken from the title, so titles stay over their cells
						title.getLayoutParams().width -= 1;
					}
					title.setText(columns[i].mTitle);
					title.setTypeface(Typeface.DEFAULT_BOLD);
					mHeaderContainer.addView(title);
				}
			}
			notifyDataSetChanged();
		}

		public void replaceRolumns(TableGridColumn[] columns) {
			setColumns(columns);
		}

		public int getHighlightedItem() {
			return mHighlightedItem;
		}

		public void setHighlightedItem(int position) {
			mHighlightedItem = position;
			notifyDataSetChanged();
		}

		private TextView makeCell(TableGridColumn column) {
			TextView cell = new TextView(getContext());
			cell.setLayoutParams(new LinearLayout.LayoutParams(dp(column.mWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
			cell.setGravity(column.mGravity | Gravity.CENTER_VERTICAL);
			cell.setPadding(dp(2), dp(4), dp(2), dp(4));
			cell.setSingleLine(!column.mMultiline);
			return cell;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row;
			if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == mColumns.length) {
				row = (LinearLayout) convertView;
			} else {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (TableGridColumn column : mColumns) {
					row.addView(makeCell(column));
				}
			}
			T item = getItem(position);
			String[] data = prepareData(item);
			boolean bold = mBoldedItemIds.contains(getSelectionItemId(item));
			for (int i = 0; i < mColumns.length; i++) {
				TextView cell = (TextView) row.getChildAt(i);
				cell.setText(data != null && i < data.length && data[i] != null ? data[i] : "");
				cell.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			}

			String id = getItemId(item);
			Integer color = null;
			if (mRowColorMode == 1) {
				if (mSelectedRows.contains(id)) {
					color = mSelectedColors.get(id);
				}
			} else {
				color = mSelectedColors.get(id);
			}
			if (color != null) {
				row.setBackgroundColor(ROW_ALPHA | (color & 0xffffff));
			} else if (position == mHighlightedItem) {
				row.setBackgroundColor(HIGHLIGHT_COLOR);
			} else {
				row.setBackgroundColor(Color.TRANSPARENT);
			}
			return row;
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		if (getAdapter() instanceof TableGridAdapter) {
			TableGridAdapter<?> adapter = (TableGridAdapter<?>) getAdapter();
			if (adapter.isItemSelectable()) {
				adapter.setHighlightedItem(position);
			}
		}
		// The list toggled the checked state itself: put it back in step with the selected ids.
		syncChecked();
		return handled;
	}
}
