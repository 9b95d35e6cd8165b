/*
 * Image button that shows one of several options and lets the user pick another from a popup row
 * of buttons. Two parallel arrays read from XML attributes link entry i of the popup images with
 * entry i of the extended images shown on the button itself. The picked option is stored as that
 * extended resource id, and it is what state, tags and the switch listener see. A long click, or a
 * plain click when single_click_activates is set, opens the popup unless blocking applies. Picking
 * an entry updates the button and notifies the switch listener.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;

public class MultiImageButton extends ImageButton implements View.OnLongClickListener, View.OnClickListener {

	private int pickedResId;
	private int[] imageButtonResources;
	private int[] extImageButtonResources;
	private int backgroundResource;
	private boolean isSmall;
	private boolean horizontal;
	private boolean blockIfSelected;
	private boolean singleClickActivatesOption;
	private View.OnClickListener onClickListenerListener;
	private MultiImageButtonSwitchListener listener;
	/**
	 * Holds resource ids from the image_res array, not the extended one; showSwitchDialog checks
	 * popup entries against these.
	 */
	private Set<Integer> disabledRes;

	public interface MultiImageButtonSwitchListener {
		void onSwitchMultiImageButton(Integer newButtonRes);
	}

	public void registerMultiImageButtonSwitchListener(MultiImageButtonSwitchListener l) {
		listener = l;
	}

	public void enableImageButton(Integer resId, boolean enable) {
		if (enable) {
			disabledRes.remove(resId);
		} else {
			disabledRes.add(resId);
		}
	}

	/**
	 * Needed because the button registers itself through setOnClickListener, so an outside
	 * setOnClickListener would replace the button's own handling. In single-click mode a click
	 * always opens the popup, so a listener would never run.
	 */
	public void registerMultiImageClickListener(final View.OnClickListener listener) {
		if (singleClickActivatesOption) {
			throw new IllegalStateException(
					"You can not register onClickListener while button switch is set to single click");
		}
		onClickListenerListener = listener;
	}

	public MultiImageButton(Context context) {
		super(context);
	}

	public MultiImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton(context, attrs, 0);
	}

	public MultiImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButton(context, attrs, defStyle);
	}

	/**
	 * Saves the extended resource id rather than an index. isSelected goes into the Parcel as 1 or
	 * 0, and the Parcel constructor must read in the same order writeToParcel writes.
	 */
	public static class MultiImageButtonState implements Parcelable {
		public MultiImageButtonState(int picked, boolean isSelected) {
			this.pickedButtonRes = picked;
			this.isSelected = isSelected;
		}

		public MultiImageButtonState(Parcel p) {
			pickedButtonRes = p.readInt();
			isSelected = p.readInt() == 1;
		}

		public final int pickedButtonRes; // R.drawable for picked button
		public final boolean isSelected;

		/** PARCELABLE STUFF */

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(pickedButtonRes);
			dest.writeInt(isSelected ? 1 : 0);
		}

		public static final Creator<MultiImageButtonState> CREATOR = new Parcelable.Creator<MultiImageButtonState>() {

			@Override
			public MultiImageButtonState createFromParcel(Parcel src) {
				return new MultiImageButtonState(src);
			}

			@Override
			public MultiImageButtonState[] newArray(int size) {
				return new MultiImageButtonState[size];
			}
		};
	}

	public MultiImageButtonState getButtonState() {
		return new MultiImageButtonState(pickedResId, isSelected());
	}

	/**
	 * Throws IllegalArgumentException when the saved resource is not among the current extended
	 * images.
	 */
	public void setButtonState(MultiImageButtonState state) {
		switchPickedButton(state.pickedButtonRes);
		setSelected(state.isSelected);
	}

	/**
	 * Both image arrays are required and must be the same length, since index i links them.
	 * Defaults are small, horizontal, blocking while selected, and not single-click.
	 */
	private void initButton(Context context, AttributeSet attrs, int defStyle) {
		disabledRes = new HashSet<Integer>();
		TypedArray buttonAttrs = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MultiImageButton, defStyle, 0);
		try {
			TypedArray imageResources;
			int imageRes = buttonAttrs.getResourceId(R.styleable.MultiImageButton_image_res, 0);
			if (imageRes != 0) {
				imageResources = getResources().obtainTypedArray(imageRes);
				try {
					imageButtonResources = readImageResources(imageResources);
				} finally {
					imageResources.recycle();
				}
			} else {
				throw new IllegalArgumentException("No image resources provided");
			}

			int imageExtRes = buttonAttrs.getResourceId(R.styleable.MultiImageButton_image_res_exp, 0);
			if (imageExtRes != 0) {
				imageResources = getResources().obtainTypedArray(imageExtRes);
				try {
					extImageButtonResources = readImageResources(imageResources);
				} finally {
					imageResources.recycle();
				}
			} else {
				throw new IllegalArgumentException("No extended images resources provided");
			}
			if (imageButtonResources.length != extImageButtonResources.length) {
				throw new IllegalStateException(
						"Number of buttons resources differs from the number of extended buttons");
			}
			// Read as a resource id. When the attribute is absent, the default selector drawable is
			// used.
			backgroundResource = buttonAttrs.getResourceId(R.styleable.MultiImageButton_background_res,
					R.drawable.tool_button_background_selector);
			isSmall = buttonAttrs.getBoolean(R.styleable.MultiImageButton_is_small, true);
			horizontal = buttonAttrs.getBoolean(R.styleable.MultiImageButton_horizontal, true);
			blockIfSelected = buttonAttrs.getBoolean(R.styleable.MultiImageButton_block_if_selected, true);
			singleClickActivatesOption = buttonAttrs.getBoolean(
					R.styleable.MultiImageButton_single_click_activates, false);
		} finally {
			buttonAttrs.recycle();
		}
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundResource(backgroundResource);
		Resources r = getResources();
		int size = r.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small
				: R.dimen.map_button_size_big);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		int m = r.getDimensionPixelSize(R.dimen.map_view_button_margin);
		params.setMargins(m, m, m, m);
		setLayoutParams(params);
		setOnLongClickListener(this);
		setOnClickListener(this);
		// Picks the first extended image, so at least one entry is needed. No switch listener is
		// registered yet, so no callback fires here.
		setPickedId(0);
	}

	/**
	 * Entries that are not resources become -1.
	 */
	private int[] readImageResources(TypedArray imageResources) {
		int[] imageButtonResources;
		imageButtonResources = new int[imageResources.length()];
		for (int i = 0; i < imageResources.length(); i++) {
			imageButtonResources[i] = imageResources.getResourceId(i, -1);
		}
		return imageButtonResources;
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, so onClick does not also run for it.
		if (blockIfSelected && isSelected()) {
			Toast.makeText(getContext(), R.string.layerMeasurementTool_cant_change_mode, Toast.LENGTH_SHORT)
					.show();
		} else {
			showSwitchDialog();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (singleClickActivatesOption) {
			showSwitchDialog();
		} else {
			if (onClickListenerListener != null) {
				onClickListenerListener.onClick(v);
			}
		}
	}

	/**
	 * Takes an extended resource id and maps it to its index. An id not in the array throws
	 * instead of leaving the picked option unchanged.
	 */
	public void switchPickedButton(int buttonRes) {
		boolean success = false;
		int pickedId = -1;
		for (int i = 0; i < extImageButtonResources.length; i++) {
			if (buttonRes == extImageButtonResources[i]) {
				pickedId = i;
				success = true;
				break;
			}
		}
		if (!success) {
			throw new IllegalArgumentException("Wrong button id");
		}
		setPickedId(pickedId);
	}

	private void setPickedId(int newPickedId) {
		pickedResId = extImageButtonResources[newPickedId];
		setImageResource(pickedResId);
		// The main button's tag holds the picked resource id, while the popup buttons hold their
		// array index.
		setTag(pickedResId);
		CustomMapToolBase.setImageWord(this, pickedResId);
		if (listener != null) {
			listener.onSwitchMultiImageButton(pickedResId);
		}
	}

	private void showSwitchDialog() {
		// With a single option there is nothing to switch to, so no popup is shown.
		if (extImageButtonResources.length > 1) {
			int margin;
			final int size;
			LinearLayout.LayoutParams params;
			Resources r = getResources();
			size = r.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small
					: R.dimen.map_button_size_big);
			final LinearLayout layout = new LinearLayout(getContext());
			layout.setBackgroundColor(Color.WHITE);
			layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

			final MultibuttonDialogFragment dialog = new MultibuttonDialogFragment();

			for (int i = 0; i < extImageButtonResources.length; i++) {
				// The option already picked is left out, so the popup shows one button fewer than
				// the array has entries.
				if (extImageButtonResources[i] != pickedResId) {
					ImageButton imageButton = new ImageButton(getContext());
					imageButton.setScaleType(ScaleType.FIT_CENTER);
					imageButton.setBackgroundResource(backgroundResource);
					imageButton.setImageResource(imageButtonResources[i]);
					params = new LinearLayout.LayoutParams(size, size);
					margin = r.getDimensionPixelSize(R.dimen.map_view_button_margin);
					params.setMargins(margin, margin, margin, margin);
					imageButton.setLayoutParams(params);
					imageButton.setTag(i);
					CustomMapToolBase.setImageWord(imageButton, extImageButtonResources[i]);
					// Disabled entries still appear but cannot be clicked.
					imageButton.setEnabled(!disabledRes.contains(imageButtonResources[i]));
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismissAllowingStateLoss();
							layout.removeAllViews();
							setPickedId((Integer) v.getTag());
						}
					});
					layout.addView(imageButton);
				}
			}

			dialog.setDialogParameters(layout, extImageButtonResources.length, this, horizontal, isSmall);

			// getContext must be an Activity here. commitAllowingStateLoss lets the popup be added
			// even after the activity's state is saved.
			Activity activity = (Activity) getContext();
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			transaction.add(dialog, MultibuttonDialogFragment.TAG);
			transaction.commitAllowingStateLoss();
		}
	}
}
