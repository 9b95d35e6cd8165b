/*
 * Base of the settings fragments, each persisting its values through saveConfig.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Fragment;

abstract class ConfigFragment extends Fragment {

	abstract void saveConfig();
}
