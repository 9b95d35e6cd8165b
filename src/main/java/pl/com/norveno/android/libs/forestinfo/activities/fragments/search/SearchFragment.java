package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

/**
 * A search form of ForestInfoSearchActivity: it starts the search service with its conditions.
 */
public interface SearchFragment {

	void requestSearchResult();
}
