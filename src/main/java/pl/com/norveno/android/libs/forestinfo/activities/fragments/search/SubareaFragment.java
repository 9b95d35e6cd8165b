/*
 * Builds the subarea part of a forest search form: seven cascading address fields, five code
 * filters and a sub-area size condition, each turned into a condition handed to the parent
 * ForestInfoFragment. Each address dropdown is filled by a background query that takes distinct
 * slices of adress_forest from FArodes, narrowed by a LIKE pattern that getAddressMask builds from
 * the fields above it. Editing an address field clears every field below it, pushes the level-7
 * mask to the parent and, unless that field's trigger flag is off, starts the lookup for the next
 * level. A parent turns the flags off while it clears its children, so the emptied fields do not
 * start lookups of their own. The code filters are loaded from FSubarea, FArodStandPec and
 * FArodCategory in onCreateView, while the address watchers and the first address lookups are set
 * up in onViewStateRestored, after any saved text is back in the views.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Keeps no search result itself: as each field changes, the matching condition or address mask is
 * passed to mForestInfoFragment, and the dropdown lists are rebuilt from the database on demand.
 */
public class SubareaFragment extends Fragment {
        /**
         * Host activity, cast in onCreateView; it supplies the database through getDataDb, the
         * progress circle calls and the Context for every adapter.
         */
        private ForestInfoSearchActivity mForestInfoSearch;
        /**
         * Address fields from the top level down; the order rdlp, nctwo, obreb, lctwo, oddz,
         * pododdz, wydz matches the levels of getAddressMask and the segments of adress_forest
         * read by the lookups.
         */
        private InstantAutoComplete mRdlp;
        private InstantAutoComplete mNctwo;
        private InstantAutoComplete mObreb;
        private InstantAutoComplete mLctwo;
        private InstantAutoComplete mOddz;
        private InstantAutoComplete mPododdz;
        private InstantAutoComplete mWydz;
        /**
         * Code filters; each is filled once from its own code column and has a watcher that sends
         * its condition to the parent.
         */
        private ClearableInstantAutoComplete mAreaType;
        private ClearableInstantAutoComplete mStandStruct;
        private ClearableInstantAutoComplete mSilviculture;
        private ClearableInstantAutoComplete mForestPec;
        private ClearableInstantAutoComplete mProtCategory;
        /**
         * Operator, value and unit together form one sub-area condition; watchers on all three
         * feed the same prepareCondition call.
         */
        private InstantAutoComplete mSubAreaOperator;
        private EditText mSubArea;
        private InstantAutoComplete mSubAreaUnit;

        /**
         * Backing lists for the dropdowns; each starts empty in onCreateView and is filled by its
         * lookup's onPostExecute. The address adapters are emptied by the watchers of the fields
         * above them before a new lookup refills them.
         */
        private ArrayAdapter<String> mRdlpAdapter;
        private ArrayAdapter<String> mNctwoAdapter;
        private ArrayAdapter<String> mObrebAdapter;
        private ArrayAdapter<String> mLctwoAdapter;
        private ArrayAdapter<String> mOddzAdapter;
        private ArrayAdapter<String> mPododdzAdapter;
        private ArrayAdapter<String> mWydzAdapter;
        private ArrayAdapter<String> mAreaTypeAdapter;
        private ArrayAdapter<String> mStandStructAdapter;
        private ArrayAdapter<String> mSilvicultureAdapter;
        private ArrayAdapter<String> mForestPecAdapter;
        private ArrayAdapter<String> mProtCategoryAdapter;
       
        /**
         * Each flag decides whether the watcher of its own field starts the lookup for the next
         * level. A watcher higher up sets the flag of a field it is about to clear to false,
         * clears it, then sets it back to true, so the cleared field still empties its children
         * and updates the mask but does not query. Example: editing rdlp clears nctwo with
         * mTriggerNctwoChanged false, so no obreb lookup runs for the empty nctwo, and rdlp's
         * watcher then asks only for the nctwo list.
         */
        private boolean mTriggerNctwoChanged = true;
        private boolean mTriggerObrebChanged = true;
        private boolean mTriggerLctwoChanged = true;
        private boolean mTriggerOddzChanged = true;
        private boolean mTriggerPododdzChanged = true;
        
        /**
         * Counts oddz lookups. Only the result of the latest one is shown.
         */
        private int mOddzRequest;
        
        /**
         * Parent fragment that receives every condition and the address mask; cast in
         * onCreateView.
         */
        private ForestInfoFragment mForestInfoFragment;
        


        /**
         * Public no-argument constructor, which the framework needs to recreate the fragment; all
         * setup happens in onCreateView.
         */
        public SubareaFragment() {
        }
        
        /**
         * Inflates the form, links each dropdown to an adapter, sets the operator and unit
         * defaults, starts the five code-filter lookups and attaches the filter and sub-area
         * watchers; the address watchers and lookups are left to onViewStateRestored.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // With no container there is nowhere to attach the view, so none is created and none
            // of the fields below are set up.
            if (container == null) {
                return null;
            }
            
            // Both casts require this fragment to sit inside a ForestInfoFragment hosted by a
            // ForestInfoSearchActivity; any other host throws ClassCastException here.
            mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
            mForestInfoFragment = (ForestInfoFragment) getParentFragment();
                
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.forestinfo_search_subarea, container, false);

            // Operator choices come from a string-array resource; its first entry becomes the
            // default further down.
            ArrayAdapter<CharSequence> operatorsAdapter =
                    ArrayAdapter.createFromResource(mForestInfoSearch,
                            R.array.forestinfo_search_operators,
                            R.layout.forestinfo_dropdown_item_operators);

            // The layout must declare each of these ids with the matching custom view class, or
            // the cast throws.
            mRdlp = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_rdlp);
            // Address adapters start on empty lists and use the smaller dropdown item layout; the
            // request*Data tasks fill them.
            mRdlpAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mRdlp.setAdapter(mRdlpAdapter);

            mNctwo = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_nctwo);
            mNctwoAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mNctwo.setAdapter(mNctwoAdapter);

            mObreb = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_obreb);
            mObrebAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mObreb.setAdapter(mObrebAdapter);

            mLctwo = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_lctwo);
            mLctwoAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mLctwo.setAdapter(mLctwoAdapter);

            mOddz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_oddz);
            mOddzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mOddz.setAdapter(mOddzAdapter);

            mPododdz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_pododdz);
            mPododdzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mPododdz.setAdapter(mPododdzAdapter);

            mWydz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_wydz);
            mWydzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small,
                    new ArrayList<String>());
            mWydz.setAdapter(mWydzAdapter);

            mAreaType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_area_type);
            // Code-filter adapters use the regular dropdown item layout instead of the small one.
            mAreaTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mAreaType.setAdapter(mAreaTypeAdapter);
            
            mStandStruct = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_stand_struct);
            mStandStructAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mStandStruct.setAdapter(mStandStructAdapter);
            
            mSilviculture = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_silviculture);
            mSilvicultureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mSilviculture.setAdapter(mSilvicultureAdapter);
            
            mForestPec = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_forest_pec);
            mForestPecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mForestPec.setAdapter(mForestPecAdapter);
            
            mProtCategory = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_prot_category);
            mProtCategoryAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mProtCategory.setAdapter(mProtCategoryAdapter);

            mSubAreaOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_sub_area_operator);
            mSubAreaOperator.setAdapter(operatorsAdapter);
            // Set before any watcher is attached, so this default does not yet send a sub-area
            // condition to the parent.
            mSubAreaOperator.setText(operatorsAdapter.getItem(0));
            
            mSubArea = (EditText) view.findViewById(R.id.forestinfo_search_subarea_sub_area);
            
            // Units also come from a resource array and default to its first entry, like the
            // operator.
            ArrayAdapter<CharSequence> unitsAdapter =
                    ArrayAdapter.createFromResource(mForestInfoSearch,
                            R.array.forestinfo_search_area_units,
                            R.layout.forestinfo_dropdown_item_units);
            
            mSubAreaUnit = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_sub_area_unit);
            mSubAreaUnit.setAdapter(unitsAdapter);
            mSubAreaUnit.setText(unitsAdapter.getItem(0));
            
            // Each call starts its own background query at once; the results can arrive in any
            // order and each fills only its own dropdown.
            requestAreaTypeData();
            requestStandStructData();
            requestSilvicultureData();
            requestForestPecData();
            requestProtCategoryData();
            
            // Attached last so the default operator and unit text set above does not fire these
            // watchers.
            initOnTextChangedListeners();
            
            return view;
        }
        
        /**
         * Attaches watchers that turn each code filter, wydz and the sub-area trio into a parent
         * condition whenever their text changes. The address fields above wydz are wired
         * separately in onViewStateRestored because their watchers also clear and reload the lower
         * levels.
         */
        private void initOnTextChangedListeners() {
            mAreaType.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Only afterTextChanged does work, once the edit is in place, so
                    // prepareCondition reads the field's final text.
                    mForestInfoFragment.setAreaType(SearchHelper.prepareCondition(mAreaType));
                }
            });
            
            mStandStruct.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setStandStruct(SearchHelper.prepareCondition(mStandStruct));
                }
            });
            
            mSilviculture.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSilviculture(SearchHelper.prepareCondition(mSilviculture));
                }
            });
            
            // wydz is the last level, so its watcher clears nothing and starts no lookup; it only
            // pushes the full level-7 mask.
            mWydz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                }
            });
            
            // Value, operator and unit each have a watcher that recomputes the same condition, so
            // changing any one of the three refreshes it with the other two as they stand.
            mSubAreaUnit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
                }
            });
            
            mSubArea.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
                }
            });
            
            mSubAreaOperator.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
                }
            });
            
            // Same pattern as the first three code filters: any text change sends the recomputed
            // condition to the parent.
            mProtCategory.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setProtCategory(SearchHelper.prepareCondition(mProtCategory));
                }
            });
            
            mForestPec.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    mForestInfoFragment.setForestPec(SearchHelper.prepareCondition(mForestPec));
                }
            });
            
        }
        
        /**
         * Runs after any saved view text has been put back. The cascade watchers are added only
         * here, so restoring that text does not run the clearing chain and wipe the lower levels;
         * the lookups each restored level needs are then started explicitly.
         */
        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            // rdlp is the top level: a change empties all six lower fields and their adapters,
            // sends the new mask and then fetches the nctwo list for the new rdlp.
            mRdlp.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // setText runs nctwo's watcher synchronously, before the next line; the flag
                    // must be false during that call and true again afterwards, or later edits of
                    // nctwo would never fetch the obreb list.
                    mTriggerNctwoChanged = false;
                    mNctwo.setText("");
                    mNctwoAdapter.clear();
                    mTriggerNctwoChanged = true;
                    
                    mTriggerObrebChanged = false;
                    mObreb.setText("");
                    mObrebAdapter.clear();
                    mTriggerObrebChanged = true;
                    
                    mTriggerLctwoChanged = false;
                    mLctwo.setText("");
                    mLctwoAdapter.clear();
                    mTriggerLctwoChanged = true;

                    mTriggerOddzChanged = false;
                    mOddz.setText("");
                    mOddzAdapter.clear();
                    mTriggerOddzChanged = true;

                    mTriggerPododdzChanged = false;
                    mPododdz.setText("");
                    mPododdzAdapter.clear();
                    mTriggerPododdzChanged = true;

                    // wydz has no trigger flag because its watcher never starts a lookup.
                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    // Sent after all lower fields are empty, so the mask has only rdlp set, for
                    // example "12-__-_-__-______-____-__" when rdlp is "12".
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    // request drop down data
                    requestNctwoData();
                }
            });

            // Clears obreb and everything below it, then fetches the obreb list unless the change
            // came from rdlp's clearing.
            mNctwo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mTriggerObrebChanged = false;
                    mObreb.setText("");
                    mObrebAdapter.clear();
                    mTriggerObrebChanged = true;
                    
                    mTriggerLctwoChanged = false;
                    mLctwo.setText("");
                    mLctwoAdapter.clear();
                    mTriggerLctwoChanged = true;

                    mTriggerOddzChanged = false;
                    mOddz.setText("");
                    mOddzAdapter.clear();
                    mTriggerOddzChanged = true;

                    mTriggerPododdzChanged = false;
                    mPododdz.setText("");
                    mPododdzAdapter.clear();
                    mTriggerPododdzChanged = true;

                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    // mTriggerNctwoChanged is false only while rdlp's watcher is clearing this
                    // field; a user edit or an auto-fill leaves it true.
                    if (mTriggerNctwoChanged) {
                        // request drop down data
                        requestObrebData();
                    }
                }
            });

            // Clears lctwo and everything below it, then fetches two lists, lctwo and oddz,
            // because both hang off obreb.
            mObreb.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mTriggerLctwoChanged = false;
                    mLctwo.setText("");
                    mLctwoAdapter.clear();
                    mTriggerLctwoChanged = true;

                    mTriggerOddzChanged = false;
                    mOddz.setText("");
                    mOddzAdapter.clear();
                    mTriggerOddzChanged = true;

                    mTriggerPododdzChanged = false;
                    mPododdz.setText("");
                    mPododdzAdapter.clear();
                    mTriggerPododdzChanged = true;

                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    if (mTriggerObrebChanged) {
                        // request drop down data
                        requestLctwoData();
                        // This oddz lookup runs while lctwo is still empty, so its mask has a
                        // wildcard there and lists oddz values for the whole obreb; choosing an
                        // lctwo later starts a narrower oddz lookup, which is why oddz results
                        // carry a request number.
                        requestOddzData();
                    }
                }
            });

            // Clears oddz and everything below it, then fetches the oddz list narrowed by the new
            // lctwo.
            mLctwo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mTriggerOddzChanged = false;
                    mOddz.setText("");
                    mOddzAdapter.clear();
                    mTriggerOddzChanged = true;

                    mTriggerPododdzChanged = false;
                    mPododdz.setText("");
                    mPododdzAdapter.clear();
                    mTriggerPododdzChanged = true;

                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    if (mTriggerLctwoChanged) {
                        // request drop down data
                        requestOddzData();
                    }
                }
            });
           
            // Clears pododdz and wydz, then fetches the pododdz list for the chosen oddz.
            mOddz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mTriggerPododdzChanged = false;
                    mPododdz.setText("");
                    mPododdzAdapter.clear();
                    mTriggerPododdzChanged = true;
                    
                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    if (mTriggerOddzChanged) {
                        // request drop down data
                        requestPododdzData();
                    }
                }
            });

            // Clears only wydz, then fetches the wydz list for the chosen pododdz.
            mPododdz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mWydz.setText("");
                    mWydzAdapter.clear();
                    
                    mForestInfoFragment.setAddressMask(getAddressMask(7));
                    
                    if (mTriggerPododdzChanged) {
                        // request drop down data
                        requestWydzData();
                    }
                }
            });
            
            // request drop down data
            requestRdlpData();

            // On a fresh form every field is empty and only the rdlp list is fetched. After a
            // restore each level whose parent has text gets its list again, since no watcher was
            // attached while the text came back; e.g. restored rdlp "12" and nctwo "03" fetch the
            // rdlp, nctwo and obreb lists.
            if (mRdlp.getText().length() > 0) {
                requestNctwoData();
            }
            if (mNctwo.getText().length() > 0) {
                requestObrebData();
            }
            if (mObreb.getText().length() > 0) {
                requestLctwoData();
                requestOddzData();
            }
            if (mOddz.getText().length() > 0) {
                requestPododdzData();
            }
            if (mPododdz.getText().length() > 0) {
                requestWydzData();
            }
            
            // Sends the area-type condition to the parent again, built from the field's current
            // text after the restore.
            mForestInfoFragment.setAreaType(SearchHelper.prepareCondition(mAreaType));
            
            initOnTextChangedListeners();

            super.onViewStateRestored(savedInstanceState);
        }

        /**
         * Loads the distinct rdlp codes, the first two characters of adress_forest, across all of
         * FArodes with no filter.
         */
        @SuppressLint("NewApi")
        private void requestRdlpData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    // Paired with releaseProgressCircle(false) in onPostExecute; both run on the
                    // main thread.
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // The CAST in ORDER BY sorts the codes by numeric value rather than
                        // character by character.
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,1,2) AS rdlp").groupByRaw("rdlp")
                                .orderByRaw("CAST(rdlp AS int)").queryRaw().getResults();
                    } catch (SQLException e) {
                        // A failing query is rethrown unchecked on the worker thread, so
                        // onPostExecute does not run for this task.
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    // The release above runs before this check, so it happens for every task that
                    // completes, a null result included.
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        if (mRdlp.getText().length() == 0) {
                            // With one candidate and an empty field the value is filled in;
                            // setText fires rdlp's watcher, which clears the lower fields and
                            // requests the nctwo list, so a chain of single-value levels fills
                            // itself downward. Text already present, as after a restore, is kept.
                            mRdlp.setText(result.get(0)[0]);
                        }
                        mRdlpAdapter.add(result.get(0)[0]);
                    } else {
                        // With zero or several values the field is enabled and the values are
                        // listed; an empty result leaves the dropdown empty.
                        mRdlp.setEnabled(true);
                        for (String[] row : result) {
                            // Rows whose value is null are skipped, so only real codes reach the
                            // adapter.
                            if (row[0] != null) {
                                mRdlpAdapter.add(row[0]);
                            }
                        }
                    }
                    // If the field already has focus, focus moves to its parent and the dropdown
                    // is opened on the fresh list.
                    if (mRdlp.hasFocus()) {
                        mRdlp.clearFocus();
                        ((View) mRdlp.getParent()).requestFocus();
                        mRdlp.showDropDown();
                    }
                }
            };
            // From API 11 plain execute() runs tasks one after another on a single thread, so the
            // pool executor lets the many lookups started together run in parallel; the NewApi
            // suppression covers this API-11 call.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct nctwo codes, characters 4 to 5 of adress_forest, for addresses
         * matching the current rdlp (mask level 1).
         */
        @SuppressLint("NewApi")
        private void requestNctwoData() {
            // The mask is read on the main thread when the request is made, so edits made while
            // the query runs do not change it.
            final String mask = getAddressMask(1);
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // Example: rdlp "12" gives mask "12-__-_-__-______-____-__", which keeps
                        // only that rdlp's addresses before their nctwo codes are grouped.
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,4,2) AS nctwo").groupByRaw("nctwo")
                                .orderByRaw("CAST(nctwo AS int)").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        // Auto-filled nctwo fires nctwo's watcher with mTriggerNctwoChanged true,
                        // so the obreb list is requested next.
                        if (mNctwo.getText().length() == 0) {
                            mNctwo.setText(result.get(0)[0]);
                        }
                        mNctwoAdapter.add(result.get(0)[0]);
                    } else {
                        mNctwo.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mNctwoAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mNctwo.hasFocus()) {
                        mNctwo.clearFocus();
                        ((View) mNctwo.getParent()).requestFocus();
                        mNctwo.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct obreb codes, the single character at position 7, for addresses
         * matching rdlp and nctwo (mask level 2).
         */
        @SuppressLint("NewApi")
        private void requestObrebData() {
            final String mask = getAddressMask(2);
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // Example: rdlp "12" and nctwo "3" give mask "12-03-_-__-______-____-__".
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,7,1) AS obreb").groupByRaw("obreb")
                                .orderByRaw("CAST(obreb AS int)").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        if (mObreb.getText().length() == 0) {
                            // Auto-filled obreb fires obreb's watcher, which requests both the
                            // lctwo and the oddz list.
                            mObreb.setText(result.get(0)[0]);
                        }
                        mObrebAdapter.add(result.get(0)[0]);
                    } else {
                        mObreb.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mObrebAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mObreb.hasFocus()) {
                        mObreb.clearFocus();
                        ((View) mObreb.getParent()).requestFocus();
                        mObreb.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct lctwo codes, characters 9 to 10, with the mask narrowed through obreb
         * (level 3).
         */
        @SuppressLint("NewApi")
        private void requestLctwoData() {
            final String mask = getAddressMask(3);
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,9,2) AS lctwo").groupByRaw("lctwo")
                                .orderByRaw("CAST(lctwo AS int)").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        if (mLctwo.getText().length() == 0) {
                            // Auto-filled lctwo fires lctwo's watcher, which starts a new oddz
                            // request that supersedes the one obreb's watcher started.
                            mLctwo.setText(result.get(0)[0]);
                        }
                        mLctwoAdapter.add(result.get(0)[0]);
                    } else {
                        mLctwo.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mLctwoAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mLctwo.hasFocus()) {
                        mLctwo.clearFocus();
                        ((View) mLctwo.getParent()).requestFocus();
                        mLctwo.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct oddz codes, characters 12 to 17, filtered by rdlp, nctwo, obreb and
         * lctwo (level 4). Unlike the other address lookups it replaces the adapter contents
         * itself and ignores stale results.
         */
        @SuppressLint("NewApi")
        private void requestOddzData() {
            final String mask = getAddressMask(4);
            // Example: obreb's watcher starts request 1 with lctwo still a wildcard, then an
            // auto-filled lctwo starts request 2; if request 1 finishes last, its result is
            // ignored.
            final int request = ++mOddzRequest;
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,12,6) AS oddz").groupByRaw("oddz")
                                .orderByRaw("CAST(oddz AS int)").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    // Two oddz lookups can be in flight, one started by obreb and one by lctwo.
                    // Only the latest request's result is used, and clearing makes it replace the
                    // list instead of being appended to the other.
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null || request != mOddzRequest) {
                        return;
                    }
                    mOddzAdapter.clear();
                    if (result.size() == 1) {
                        if (mOddz.getText().length() == 0) {
                            // Auto-filled oddz fires oddz's watcher, which requests the pododdz
                            // list.
                            mOddz.setText(result.get(0)[0]);
                        }
                        mOddzAdapter.add(result.get(0)[0]);
                    } else {
                        mOddz.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mOddzAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mOddz.hasFocus()) {
                        mOddz.clearFocus();
                        ((View) mOddz.getParent()).requestFocus();
                        mOddz.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct pododdz codes, characters 19 to 22, with the mask narrowed through
         * oddz (level 5).
         */
        @SuppressLint("NewApi")
        private void requestPododdzData() {
            final String mask = getAddressMask(5);
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // pododdz is ordered as plain text, without the numeric CAST used for the
                        // other levels.
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,19,4) AS pododdz").groupByRaw("pododdz")
                                .orderByRaw("pododdz").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        if (mPododdz.getText().length() == 0) {
                            // Auto-filled pododdz fires pododdz's watcher, which requests the wydz
                            // list.
                            mPododdz.setText(result.get(0)[0]);
                        }
                        mPododdzAdapter.add(result.get(0)[0]);
                    } else {
                        mPododdz.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mPododdzAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mPododdz.hasFocus()) {
                        mPododdz.clearFocus();
                        ((View) mPododdz.getParent()).requestFocus();
                        mPododdz.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Loads the distinct wydz codes, characters 24 to 25, with the mask narrowed through
         * pododdz (level 6).
         */
        @SuppressLint("NewApi")
        private void requestWydzData() {
            final String mask = getAddressMask(6);
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }

                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder()
                                .selectRaw("SUBSTR(adress_forest,24,2) AS wydz").groupByRaw("wydz")
                                .orderByRaw("CAST(wydz AS int)").where()
                                .like("adress_forest", mask)
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }

                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.size() == 1) {
                        if (mWydz.getText().length() == 0) {
                            // Auto-filling wydz fires its watcher from initOnTextChangedListeners,
                            // which sends the full level-7 mask to the parent.
                            mWydz.setText(result.get(0)[0]);
                        }
                        mWydzAdapter.add(result.get(0)[0]);
                    } else {
                        mWydz.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mWydzAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mWydz.hasFocus()) {
                        mWydz.clearFocus();
                        ((View) mWydz.getParent()).requestFocus();
                        mWydz.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
        
        /**
         * Loads the area-type codes from FSubarea; there is no mask, so this list depends on no
         * other field and is loaded in each onCreateView.
         */
        @SuppressLint("NewApi")
        private void requestAreaTypeData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }
                
                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        // Distinct area_type_cd values in ascending order; groupBy keeps each code
                        // once, and rows whose code is NULL or empty are left out.
                        return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                                .selectColumns("area_type_cd").orderBy("area_type_cd", true)
                                .groupBy("area_type_cd")
                                .where()
                                    .isNotNull("area_type_cd")
                                    .and()
                                    .ne("area_type_cd", "")
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                
                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    // No codes at all: the field is emptied and disabled. setText("") fires the
                    // area-type watcher, so the parent's condition is recomputed from the empty
                    // text.
                    if (result.isEmpty()) {
                        mAreaType.setText("");
                        mAreaType.setEnabled(false);
                    } else {
                        // Unlike the address fields, a single code is only listed here and never
                        // filled in.
                        mAreaType.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mAreaTypeAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mAreaType.hasFocus()) {
                        mAreaType.clearFocus();
                        ((View) mAreaType.getParent()).requestFocus();
                        mAreaType.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Same flow as requestAreaTypeData, for the distinct non-empty stand_struct_cd values of
         * FSubarea.
         */
        @SuppressLint("NewApi")
        private void requestStandStructData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }
                
                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                                .selectColumns("stand_struct_cd").orderBy("stand_struct_cd", true)
                                .groupBy("stand_struct_cd")
                                .where()
                                    .isNotNull("stand_struct_cd").and().ne("stand_struct_cd", "")
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                
                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.isEmpty()) {
                        mStandStruct.setText("");
                        mStandStruct.setEnabled(false);
                    } else {
                        mStandStruct.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mStandStructAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mStandStruct.hasFocus()) {
                        mStandStruct.clearFocus();
                        ((View) mStandStruct.getParent()).requestFocus();
                        mStandStruct.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Same flow as requestAreaTypeData, for the distinct non-empty silviculture_cd values of
         * FSubarea.
         */
        @SuppressLint("NewApi")
        private void requestSilvicultureData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }
                
                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder()
                                .selectColumns("silviculture_cd").orderBy("silviculture_cd", true)
                                .groupBy("silviculture_cd")
                                .where()
                                    .isNotNull("silviculture_cd").and().ne("silviculture_cd", "")
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                
                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.isEmpty()) {
                        mSilviculture.setText("");
                        mSilviculture.setEnabled(false);
                    } else {
                        mSilviculture.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mSilvicultureAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mSilviculture.hasFocus()) {
                        mSilviculture.clearFocus();
                        ((View) mSilviculture.getParent()).requestFocus();
                        mSilviculture.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Same flow as requestAreaTypeData, but forest_pec_cd is read from FArodStandPec rather
         * than FSubarea.
         */
        @SuppressLint("NewApi")
        private void requestForestPecData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }
                
                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FArodStandPec.class).queryBuilder()
                                .selectColumns("forest_pec_cd").orderBy("forest_pec_cd", true)
                                .groupBy("forest_pec_cd")
                                .where()
                                    .isNotNull("forest_pec_cd").and().ne("forest_pec_cd", "")
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                
                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.isEmpty()) {
                        mForestPec.setText("");
                        mForestPec.setEnabled(false);
                    } else {
                        mForestPec.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mForestPecAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mForestPec.hasFocus()) {
                        mForestPec.clearFocus();
                        ((View) mForestPec.getParent()).requestFocus();
                        mForestPec.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Same flow as requestAreaTypeData, but prot_category_cd is read from FArodCategory.
         */
        @SuppressLint("NewApi")
        private void requestProtCategoryData() {
            AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
                @Override
                protected void onPreExecute() {
                    mForestInfoSearch.requestProgressCircle();
                    super.onPreExecute();
                }
                
                @Override
                protected List<String[]> doInBackground(Void... params) {
                    try {
                        return mForestInfoSearch.getDataDb().getDao(FArodCategory.class).queryBuilder()
                                .selectColumns("prot_category_cd").orderBy("prot_category_cd", true)
                                .groupBy("prot_category_cd")
                                .where()
                                    .isNotNull("prot_category_cd").and().ne("prot_category_cd", "")
                                .queryRaw().getResults();
                    } catch (SQLException e) {
                        throw new RuntimeException("Database query error", e);
                    }
                }
                
                @Override
                protected void onPostExecute(List<String[]> result) {
                    mForestInfoSearch.releaseProgressCircle(false);
                    if (result == null) {
                        return;
                    }
                    if (result.isEmpty()) {
                        mProtCategory.setText("");
                        mProtCategory.setEnabled(false);
                    } else {
                        mProtCategory.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mProtCategoryAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mProtCategory.hasFocus()) {
                        mProtCategory.clearFocus();
                        ((View) mProtCategory.getParent()).requestFocus();
                        mProtCategory.showDropDown();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Builds the LIKE pattern for adress_forest from the first `level` address fields. Every
         * field not included, or left empty, becomes "_" wildcards of its exact width, so the
         * positions always line up with the SUBSTR offsets used in the queries. Level 0 gives all
         * wildcards and level 7 uses every field. A level-7 mask with no field set is empty, so
         * the search adds no address condition; the lookups keep the wildcards.
         */
        private String getAddressMask(int level) {
            // Fields beyond the level read as empty and so become wildcards; e.g. level 2 keeps
            // only rdlp and nctwo.
            String rdlp = level > 0 ? mRdlp.getText().toString() : "";
            String nctwo = level > 1 ? mNctwo.getText().toString() : "";
            String obreb = level > 2 ? mObreb.getText().toString() : "";
            String lctwo = level > 3 ? mLctwo.getText().toString() : "";
            String oddz = level > 4 ? mOddz.getText().toString() : "";
            String pododdz = level > 5 ? mPododdz.getText().toString() : "";
            String wydz = level > 6 ? mWydz.getText().toString() : "";

            // Built segment by segment in adress_forest order, each followed by "-" except the
            // last.
            String result = "";
            if (rdlp.length() > 0) {
                // %02d pads to two digits: "3" gives "03", "12" stays "12", and longer numbers are
                // not cut. parseInt needs plain digits and throws NumberFormatException otherwise.
                result += (String.format("%02d", Integer.parseInt(rdlp)) + "-");
            } else {
                // In LIKE, "_" matches exactly one character and "-" only itself, so "__-" accepts
                // any two-character rdlp.
                result += "__-";
            }
            if (nctwo.length() > 0) {
                result += (String.format("%02d", Integer.parseInt(nctwo)) + "-");
            } else {
                result += "__-";
            }
 
            // obreb goes in as typed, with no parsing or padding; a single character keeps the
            // later positions in line.
            if (obreb.length() > 0) {
                result += (obreb + "-");
            } else {
                result += "_-";
            }
            if (lctwo.length() > 0) {
                result += (String.format("%02d", Integer.parseInt(lctwo)) + "-");
            } else {
                result += "__-";
            }

            if (oddz.length() > 0) {
                // %1$-6s left-aligns and pads with spaces to six characters, so "15" becomes "15
                // "; longer text is not cut. LIKE matches the spaces literally, so the stored oddz
                // segment must be padded the same way.
                result += (String.format("%1$-6s", oddz) + "-");
            } else {
                result += "______-";
            }
            if (pododdz.length() > 0) {
                // Same as oddz with width four: "a" becomes "a   ".
                result += (String.format("%1$-4s", pododdz) + "-");
            } else {
                result += "____-";
            }
            if (wydz.length() > 0) {
                // wydz is the last segment, so no "-" follows it.
                result += String.format("%02d", Integer.parseInt(wydz));
            } else {
                result += "__";
            }
            if (level == 7 && result.equals("__-__-_-__-______-____-__")) {
                result = "";
            }

            // Example for level 7 with every field set: "12-03-1-07-15    -a   -02", 25 characters
            // long.
            return result;
        }
    }
