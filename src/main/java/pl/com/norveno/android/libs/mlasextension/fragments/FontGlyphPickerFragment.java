/*
 * Builds a tappable grid of the glyphs present in a list of font files. onCreateView loads the
 * glyph list once through loadGlyphs, gives it to GlyphAdapter and uses the same list in the click
 * listener, so grid positions and list indexes match. loadGlyphs holds the shared
 * MetaDatabaseHelper only while resolving font files and releases it in finally. A selection is
 * reported only by the EventBus post; the fragment keeps no selection state.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;

/**
 * Symbol picker page of one font group: every glyph (character codes 33-255) of the group's
 * fonts, drawn in its font. A tap posts a SymbolSelectedEvent with the font and the glyph code.
 * Argument "fontList": the font file names of the group.
 */
public class FontGlyphPickerFragment extends Fragment {

	public static final String FONT_LIST = "fontList";
	/**
	 * Inclusive bounds, so each font is probed for at most 223 codes.
	 */
	private static final int FIRST_GLYPH = 33;
	private static final int LAST_GLYPH = 255;
	/**
	 * Text size in sp, scaled by the user's font size setting.
	 */
	private static final int GLYPH_SIZE_SP = 28;

	/**
	 * Keeps the loaded Typeface with each glyph, so getView reuses it instead of reading the file
	 * again.
	 */
	private static class Glyph {
		final String font;
		final Typeface typeface;
		final int code;

		Glyph(String font, Typeface typeface, int code) {
			this.font = font;
			this.typeface = typeface;
			this.code = code;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// Missing arguments or a missing font list give an empty grid.
		final List<Glyph> glyphs = loadGlyphs(context,
				getArguments() == null ? null : getArguments().getStringArrayList(FONT_LIST));

		GridView grid = new GridView(context);
		grid.setNumColumns(SymbolPickerActivity.getSymbolsPerRow(context));
		grid.setAdapter(new GlyphAdapter(context, glyphs));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter shows, so the posted font and
				// code are those of the tapped cell.
				Glyph glyph = glyphs.get(position);
				EventBus.getDefault().post(new SymbolSelectedEvent(glyph.font, glyph.code));
			}
		});
		return grid;
	}

	private static List<Glyph> loadGlyphs(Context context, List<String> fonts) {
		List<Glyph> glyphs = new ArrayList<Glyph>();
		// Returns before borrowing the database helper, so no release is needed on this path.
		if (fonts == null) {
			return glyphs;
		}
		// Each OpenHelperManager.getHelper must be paired with releaseHelper, which the finally
		// block does even if a font lookup throws.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			for (String font : fonts) {
				// A font with no resolvable file is skipped, and the other fonts are still loaded.
				File file = StyleResourcesReader.getFontFile(helper, font);
				if (file == null) {
					continue;
				}
				Typeface typeface;
				try {
					typeface = Typeface.createFromFile(file);
				} catch (RuntimeException e) {
					continue;
				}
				// The Paint is used only to ask which codes the typeface can draw.
				Paint paint = new Paint();
				paint.setTypeface(typeface);
				for (int code = FIRST_GLYPH; code <= LAST_GLYPH; code++) {
					// The int-to-char cast maps codes 33 to 255 onto the characters U+0021 to
					// U+00FF; for example, 65 becomes "A". If two fonts both have a character, it
					// appears once for each font.
					if (paint.hasGlyph(String.valueOf((char) code))) {
						glyphs.add(new Glyph(font, typeface, code));
					}
				}
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return glyphs;
	}

	private static class GlyphAdapter extends BaseAdapter {
		private final Context context;
		private final List<Glyph> glyphs;

		GlyphAdapter(Context context, List<Glyph> glyphs) {
			this.context = context;
			this.glyphs = glyphs;
		}

		@Override
		public int getCount() {
			return glyphs.size();
		}

		@Override
		public Object getItem(int position) {
			return glyphs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, because the list never changes after creation.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled TextView keeps its previous typeface and text, so every property is set
			// again below.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			Glyph glyph = glyphs.get(position);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, GLYPH_SIZE_SP);
			view.setTypeface(glyph.typeface);
			// Draws the glyph by its code in the glyph's own typeface, matching the code the click
			// posts.
			view.setText(String.valueOf((char) glyph.code));
			return view;
		}
	}
}
