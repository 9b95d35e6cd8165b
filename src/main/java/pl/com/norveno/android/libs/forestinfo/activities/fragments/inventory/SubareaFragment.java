/*
 * Shows the stored attributes of the activity's current subarea. onCreateView inflates the layout
 * and binds the text views, then starts a background task. The task loads the FSubarea row by the
 * arod id, plus four related lists: categories, stand PECs, goals of type "D" and protection
 * sites, each sorted by its own column. onPostExecute joins each list into one string and fills
 * the views on the UI thread. The mSearchRunning flag is shared by the task and
 * setUserVisibleHint, so the activity's indeterminate progress indicator shows only while this
 * fragment is visible and still loading.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodGoal;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodProtSite;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.views.MarqueeTextView;

/**
 * Fragment for inventory Subarea detail information.
 */
public class SubareaFragment extends Fragment {

	// Area type
	private MarqueeTextView mAreaType;
	// Protection category
	private MarqueeTextView mProtCategory;
	// Forest PEC
	private MarqueeTextView mForestPec;
	// Stand structure
	private MarqueeTextView mStandStruct;
	// Silviculture
	private MarqueeTextView mSilviculture;
	// Rotation age
	private MarqueeTextView mRotationAge;
	// Sub-area
	private MarqueeTextView mSubArea;
	// Site type
	private MarqueeTextView mSiteType;
	// Moisture
	private MarqueeTextView mMoisure;
	// Degradation
	private MarqueeTextView mDegradation;
	// Species
	private MarqueeTextView mSpecies;
	// Vegetation cover
	private MarqueeTextView mVegCover;
	// Soil subtype
	private MarqueeTextView mSoilKind;
	//Soil kind
	private MarqueeTextView mSoilSubtype;
	// N2000
	private MarqueeTextView mN2000;

	/**
	 * Assigned in onCreateView and null until then, which is why setUserVisibleHint checks it
	 * before touching the indicator.
	 */
	private ForestInfoActivity mForestInfo = null;

	/**
	 * True from the start of the task until onPostExecute finishes; setUserVisibleHint reads it to
	 * decide whether to turn the indicator on when the fragment becomes visible later.
	 */
	private boolean mSearchRunning = false;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When this returns null, no views are bound and no task is started, so every view field
		// stays null.
		if (container == null) {
			// No containing frame, so there is no view to create.
			return null;
		}

		// The cast requires the host to be a ForestInfoActivity; any other host throws
		// ClassCastException here.
		mForestInfo = (ForestInfoActivity) getActivity();

		View v = inflater.inflate(R.layout.forestinfo_inventory_subarea,
				container, false);

		mAreaType = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_area_type);
		mProtCategory = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_prot_category);
		mForestPec = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_forest_pec);
		mStandStruct = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_stand_struct);
		mSilviculture = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_silviculture);
		mRotationAge = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_rotation_age);
		mSubArea = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_sub_area);
		mSiteType = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_site_type);
		mMoisure = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_moisure);
		mDegradation = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_degradation);
		mSpecies = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_species);
		mVegCover = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_veg_cover);
		mSoilKind = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_soil_kind);
		mSoilSubtype = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_soil_subtype);
		mN2000 = (MarqueeTextView) v
				.findViewById(R.id.forestinfo_inventory_subarea_soil_n2000);

		// Only a visible fragment turns the indicator on, but the flag is set either way, so a
		// hidden fragment can show the indicator once setUserVisibleHint reports it visible.
		if(this.getUserVisibleHint())
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		mSearchRunning = true;
		AsyncTask<Void, Void, FSubarea> task = new AsyncTask<Void, Void, FSubarea>() {
			@Override
			protected FSubarea doInBackground(Void... params) {
				try {
					FSubarea inventorySubareaAttributes = null;
					final Dao<FSubarea, Integer> inventorySubareaDao = mForestInfo
							.getDb().getDao(FSubarea.class);
					// The same arod id is the primary key of FSubarea and the arodes_int_num value
					// that all four related queries filter on.
					Integer arodsNum = mForestInfo.getArod().getId();
					inventorySubareaAttributes = inventorySubareaDao
							.queryForId(arodsNum);

					// The related lists are queried only when the subarea row exists; otherwise
					// null is returned and onPostExecute takes its early exit.
					if (inventorySubareaAttributes != null) {
						Dao<FArodCategory, Integer> arodCategoryDao = mForestInfo
								.getDb().getDao(FArodCategory.class);
						inventorySubareaAttributes.setArodCategories(arodCategoryDao
								.queryBuilder()
								.orderBy("prot_rank_order", true).where()
								.eq("arodes_int_num", arodsNum)
								.query());
						
						Dao<FArodStandPec, Integer> arodStandPecDao = mForestInfo
								.getDb().getDao(FArodStandPec.class);
						inventorySubareaAttributes.setArodStandPecs(arodStandPecDao
								.queryBuilder()
								.orderBy("pec_rank_order", true).where()
								.eq("arodes_int_num", arodsNum)
								.query());
						
						Dao<FArodGoal, Integer> arodGoalDao = mForestInfo
								.getDb().getDao(FArodGoal.class);
						// Goal rows must match both conditions, goal type "D" and this arod,
						// joined by and().
						inventorySubareaAttributes.setArodGoals(arodGoalDao
								.queryBuilder()
								.orderBy("goal_rank_order", true).where()
								.eq("goal_type_fl", "D").and()
								.eq("arodes_int_num", arodsNum)
								.query());
						
						Dao<FArodProtSite, Integer> arodProtSiteDao = mForestInfo
								.getDb().getDao(FArodProtSite.class);
						inventorySubareaAttributes.setArodProtSite(arodProtSiteDao
								.queryBuilder()
								.orderBy("prot_site_cd", true).where()
								.eq("arodes_int_num", arodsNum)
								.query());
					}

					return inventorySubareaAttributes;
				} catch (SQLException e) {
					// doInBackground cannot throw a checked exception, so the failure is rethrown
					// unchecked; onPostExecute then never runs and the flag and indicator stay on.
					throw new RuntimeException("Database query error", e);
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(FSubarea result) {
				if (result == null) {
					// No subarea row: the views stay empty and only the indicator is cleared.
					mSearchRunning = false;
					if(getUserVisibleHint())
						mForestInfo.setProgressBarIndeterminateVisibility(false);
					return;
				}
				mAreaType.setText(result.getAreaTypeCd());

				List<FArodCategory> categories = result.getArodCategories();

				String categoriesText = "";
				// The separator is added after every item except the one that is the same object
				// as the last element, so codes A and B give "A, B" and an empty list gives "".
				if (categories.size() > 0) {
					FArodCategory last = categories.get(categories
							.size() - 1);
					for (FArodCategory category : categories) {
						categoriesText += category.getProtCategoryCd();
						if (category != last)
							categoriesText += ", ";
					}
				}
				mProtCategory.setText(categoriesText);
				
				List<FArodStandPec> standPecs = result.getArodStandPecs();

				String standPecsText = "";
				if (standPecs.size() > 0) {
					FArodStandPec last = standPecs.get(standPecs
							.size() - 1);
					for (FArodStandPec standPec : standPecs) {
						standPecsText += standPec.getForestPecCd();
						if (standPec != last)
							standPecsText += ", ";
					}
				}
				mForestPec.setText(standPecsText);
				mStandStruct.setText(result.getStandStructCd());
				mSilviculture.setText(result.getSilvicultureCd());
				// A missing number sets null text instead of the string "null".
				mRotationAge.setText((result.getRotationAge() != null) ? result.getRotationAge().toString() : null);
				mSubArea.setText((result.getSubArea() != null) ? result.getSubArea().toString() : null);
				mSiteType.setText(result.getSiteTypeCd());
				mMoisure.setText(result.getMoistureCd());
				mDegradation.setText(result.getDegradationCd());

				
				List<FArodGoal> arodGoals = result.getArodGoals();

				String arodGoalsText = "";
				if (arodGoals.size() > 0) {
					FArodGoal last = arodGoals.get(arodGoals
							.size() - 1);
					// Species codes are joined by a single space rather than a comma, so goals P
					// and S give "P S".
					for (FArodGoal arodGoal : arodGoals) {
						arodGoalsText += arodGoal.getSpeciesCd();
						if (arodGoal != last)
							arodGoalsText += " ";
					}
				}
				mSpecies.setText(arodGoalsText);
				
				mVegCover.setText(result.getVegCoverCd());
				mSoilKind.setText(result.getSoilKindCd());
				mSoilSubtype.setText(result.getSoilSubtypeCd());
				
				List<FArodProtSite> arodProtSite = result.getArodProtSite();

				String arodProtSitesText = "";
				if (arodProtSite.size() > 0) {
					FArodProtSite last = arodProtSite.get(arodProtSite
							.size() - 1);
					for (FArodProtSite arodProt : arodProtSite) {
						// Each site becomes its code, a space, then its state or nothing; sites
						// are joined by a comma without a space, so P1 with state A and P2 with no
						// state give "P1 A,P2 ".
						arodProtSitesText += arodProt.getProtSiteCd() + " "
								+ ((arodProt.getProtSiteState() != null)? arodProt.getProtSiteState() : "");
						if (arodProt != last)
							arodProtSitesText += ",";
					}
				}
				mN2000.setText(arodProtSitesText);
				
				// The flag is cleared only after all views are filled, so a visibility change
				// during filling still counts the search as running.
				mSearchRunning = false;
				if(getUserVisibleHint())
					mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		};

		// On Honeycomb and later, execute() runs tasks one at a time on a single thread, so the
		// thread pool executor is given explicitly to let this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

		return v;
	}
	
	/**
	 * The indicator belongs to the shared activity, so each visibility change sets it from this
	 * fragment's own state: on only when visible and still loading, otherwise off. The null check
	 * covers calls that arrive before onCreateView has set mForestInfo.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if(mForestInfo != null){
	    	if(isVisibleToUser && mSearchRunning)
			    mForestInfo.setProgressBarIndeterminateVisibility(true);
			else
			    mForestInfo.setProgressBarIndeterminateVisibility(false);
	    }
	}
}
