/*
 * Adds one font-glyph picker page to the symbol picker's pager for each font group, passing the
 * group's font list as a fragment argument and titling the page with the group's name resource.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fragments.FontGlyphPickerFragment;

public class SymbolPickerFontExtension implements SymbolPickerActivity.SymbolPickerExtension {

	@Override
	public void setupAdapter(final Context context, final SymbolPickerActivity.ViewPagerAdapter adapter,
			final SymbolPickerActivity.FontGroupMap fontGroups) {
		for (final String key : fontGroups.keySet()) {
			final Bundle args = new Bundle(1);
			// The group's fonts are copied into a new ArrayList because the Bundle stores string
			// lists only as ArrayList.
			args.putStringArrayList("fontList", new ArrayList<>((Collection<String>) fontGroups.get(key)));
			final Fragment fragment = new FontGlyphPickerFragment();
			fragment.setArguments(args);
			adapter.addFragment(fragment, SymbolPickerActivity.getGroupNameId(context, key));
		}
	}
}
