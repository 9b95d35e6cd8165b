/*
 * Shows a tabbed symbol picker and returns the tapped symbol to the activity that started it.
 * onCreate builds a ViewPagerAdapter with the marks page first. If an extension was set, it then
 * adds pages built from the font groups that loadFontGroups reads from the StyleResource table.
 * Rows on these pages post a SymbolSelectedEvent, and while the activity is started it receives
 * the event on the main thread, turns it into the result Intent with toResult and finishes.
 * Callers read that Intent back with fromResult.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.style.views.SymbolPickerRowView;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Picks a point symbol: a mark on the first page, or a glyph of a symbol font on the pages an
 * extension adds (one per font group). The pick comes as a SymbolSelectedEvent and is returned to
 * the caller as the result (extras SYMBOL_TYPE and MARK, or FONT and FONT_GLYPH_ID).
 */
public class SymbolPickerActivity extends Activity {

	public static final String CURRENT_FONT = "currentFont";
	public static final String SYMBOL_TYPE = "symbolType";
	public static final String MARK = "mark";
	public static final String FONT = "font";
	public static final String FONT_GLYPH_ID = "fontGlyphId";

	private static final String FONT_FILE_EXTENSION = ".ttf";

	/**
	 * Shared by every instance and read in onCreate, so it must be set before the picker starts;
	 * while it is null only the marks page is shown.
	 */
	private static SymbolPickerExtension symbolPickerExtension;

	/**
	 * Adds pages to the picker (e.g. one glyph page per font group).
	 */
	public interface SymbolPickerExtension {
		void setupAdapter(Context context, ViewPagerAdapter adapter, FontGroupMap fontGroups);
	}

	/**
	 * Symbol fonts by group: the group is the font file name up to its first '_' ("forest_trees.ttf"
	 * is in group "forest"), or the whole name without extension.
	 */
	public static class FontGroupMap extends LinkedHashMap<String, List<String>> {
		public void addFont(String fontName) {
			// The extension test ignores case but the cut keeps the name's own case, so
			// "Forest_Trees.TTF" gives base "Forest_Trees" and group "Forest".
			String base = fontName.toLowerCase().endsWith(FONT_FILE_EXTENSION) ? fontName.substring(0, fontName.length() - FONT_FILE_EXTENSION.length()) : fontName;
			int sep = base.indexOf('_');
			// sep > 0 ignores a leading '_', so "_misc.ttf" stays in group "_misc"; a name without
			// '_' forms its own group.
			String group = sep > 0 ? base.substring(0, sep) : base;
			// LinkedHashMap keeps insertion order, so groups come out in the order their first
			// font was added.
			List<String> fonts = get(group);
			if (fonts == null) {
				fonts = new ArrayList<String>();
				put(group, fonts);
			}
			fonts.add(fontName);
		}
	}

	/**
	 * Not static because getPageTitle uses the activity's getString; fragments and titles are
	 * parallel lists indexed by page position.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<Fragment>();
		private final List<Integer> titles = new ArrayList<Integer>();

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, int titleResId) {
			fragments.add(fragment);
			titles.add(titleResId);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles.get(position));
		}
	}

	/**
	 * Page of the marks a point symbol can use (shapes only), in rows.
	 */
	public static class MarksFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Context context = inflater.getContext();
			ScrollView scroll = new ScrollView(context);
			LinearLayout rows = new LinearLayout(context);
			rows.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(rows);
			List<PointSymbolizer.Marks> marks = new ArrayList<PointSymbolizer.Marks>();
			for (PointSymbolizer.Marks m : PointSymbolizer.Marks.values())
				if (m.isShape)
					marks.add(m);
			// Only marks with isShape are laid out, split into rows of this size; with 10 shapes
			// and 4 per row the rows hold 4, 4 and 2.
			int perRow = getSymbolsPerRow(context);
			for (int i = 0; i < marks.size(); i += perRow) {
				SymbolPickerRowView row = new SymbolPickerRowView(context);
				// The subList end is clamped with Math.min, so the last row may be shorter than
				// the others.
				row.setMarks(marks.subList(i, Math.min(i + perRow, marks.size())).toArray(new PointSymbolizer.Marks[0]));
				rows.addView(row);
			}
			return scroll;
		}
	}

	public static void setSymbolPickerExtension(SymbolPickerExtension extension) {
		symbolPickerExtension = extension;
	}

	/**
	 * Symbols in one picker row: more on wider screens (one per 64 dp, 4 to 8).
	 */
	public static int getSymbolsPerRow(Context context) {
		// Example: a 1080 px wide screen at density 2.625 is about 411 dp, and 411 / 64 gives 6
		// symbols; any screen under 256 dp still gets 4.
		float widthDp = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
		return Math.max(4, Math.min(8, (int) (widthDp / 64)));
	}

	/**
	 * Title of a font group page: the string "symbol_group_&lt;group&gt;", or a general title.
	 */
	public static int getGroupNameId(Context context, String groupKey) {
		// getIdentifier returns 0 when no such string exists, which selects the general title.
		int id = context.getResources().getIdentifier("symbol_group_" + groupKey, "string", context.getPackageName());
		return id != 0 ? id : R.string.symbol_group_other;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped before the activity uses it, so the title and page names
		// come from the locale that LocaleManager applies.
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.symbol_picker_title);
		setContentView(R.layout.activity_symbol_picker);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());
		// The marks page is added before the extension runs, so it is always page 0.
		adapter.addFragment(new MarksFragment(), R.string.symbol_group_marks);
		if (symbolPickerExtension != null)
			symbolPickerExtension.setupAdapter(this, adapter, loadFontGroups());
		ViewPager pager = (ViewPager) findViewById(R.id.symbol_picker_pager);
		// The adapter is set only after all pages are added, since the pager reads the page count
		// when the adapter is set.
		pager.setAdapter(adapter);
	}

	private FontGroupMap loadFontGroups() {
		FontGroupMap groups = new FontGroupMap();
		// Each getHelper is paired with the releaseHelper in finally, which keeps
		// OpenHelperManager's use count balanced even when the query fails.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		try {
			List<StyleResource> resources = helper.getDaoFor(StyleResource.class).queryForAll();
			List<String> names = new ArrayList<String>();
			for (StyleResource r : resources)
				if (r.getName().toLowerCase().endsWith(FONT_FILE_EXTENSION))
					names.add(r.getName());
			String[] sorted = names.toArray(new String[0]);
			// Sorting before grouping puts fonts in alphabetical order inside each group and
			// orders the groups by their first font; String order is case-sensitive, so upper-case
			// names come first.
			Arrays.sort(sorted);
			for (String name : sorted)
				groups.addFont(name);
		} catch (SQLException e) {
			// no fonts: only the marks page is shown
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return groups;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so events posted while the activity is
		// stopped do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * MAIN delivery runs setResult and finish on the UI thread, whatever thread posted the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSymbolSelected(SymbolSelectedEvent event) {
		setResult(RESULT_OK, toResult(event));
		finish();
	}

	static Intent toResult(SymbolSelectedEvent event) {
		Intent result = new Intent();
		// The enum name is stored so that fromResult can compare it with the SymbolType names.
		result.putExtra(SYMBOL_TYPE, event.getType().name());
		if (event.getType() == SymbolSelectedEvent.SymbolType.FONT) {
			result.putExtra(FONT, event.getFont());
			result.putExtra(FONT_GLYPH_ID, event.getFontGlyphId());
		} else {
			result.putExtra(MARK, event.getMark().name());
		}
		return result;
	}

	/**
	 * The event a picker result carries, or null for no result.
	 */
	public static SymbolSelectedEvent fromResult(Intent data) {
		if (data == null || data.getStringExtra(SYMBOL_TYPE) == null)
			return null;
		// Reverses toResult: a missing glyph extra reads as -1, and a MARK extra that names no
		// Marks constant makes valueOf throw.
		if (SymbolSelectedEvent.SymbolType.FONT.name().equals(data.getStringExtra(SYMBOL_TYPE)))
			return new SymbolSelectedEvent(data.getStringExtra(FONT), data.getIntExtra(FONT_GLYPH_ID, -1));
		return new SymbolSelectedEvent(PointSymbolizer.Marks.valueOf(data.getStringExtra(MARK)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up acts like Back and sets no result, so the caller gets RESULT_CANCELED and
			// fromResult returns null for the missing data.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
