package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Rule;

/**
 * Editor of the style of one vector layer. The screen asks it for the rules to store and hands
 * it back a rule edited on another screen.
 */
public abstract class StylerView extends LinearLayout {

	public StylerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * The rules built from the editor's current state.
	 */
	public abstract ArrayList<Rule> prepareStyledRule();

	/**
	 * Puts the symbolizers edited elsewhere into the rule at rulePosition.
	 */
	public abstract void updateAdapter(Context context, ArrayList<BaseSymbolizer> symbolizers, int rulePosition);

	/**
	 * False while the editor's input cannot give valid rules.
	 */
	public abstract boolean hasPreparedStyledRule();
}
