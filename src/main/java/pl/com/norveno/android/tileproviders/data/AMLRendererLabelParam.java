package pl.com.norveno.android.tileproviders.data;

import android.util.SparseArray;

/**
 * Label settings of the rules of a layer style, by rule index.
 */
public class AMLRendererLabelParam {

	private final SparseArray<AMLRendererLabelSingleParam> params = new SparseArray<AMLRendererLabelSingleParam>();

	public AMLRendererLabelParam() {
	}

	public void addLabelParam(int ruleIndex, AMLRendererLabelSingleParam param) {
		params.put(ruleIndex, param);
	}

	/**
	 * @return the label settings of the rule, or null when the rule has no labels
	 */
	public AMLRendererLabelSingleParam getLabelSingleParamForRule(int ruleIndex) {
		return params.get(ruleIndex);
	}

	public boolean isEmpty() {
		return params.size() == 0;
	}
}
