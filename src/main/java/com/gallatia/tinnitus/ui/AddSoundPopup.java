package com.gallatia.tinnitus.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.gallatia.tinnitus.R;

/**
 * Popup at the add button to choose where a new sound comes from: the bundled library or the
 * device's music. A choice closes the popup and is reported through OnAddSoundListener.
 */
public class AddSoundPopup extends BasePopupWindow implements PopupWindow.OnDismissListener {
	private View rootView;
	private OnDismissListener dismissListener;
	private OnAddSoundListener addSoundListener;

	public interface OnDismissListener {
		public void onDismiss();
	}

	public interface OnAddSoundListener {
		public void onAddSoundChanged(boolean isGallatiaLib);
	}

	public AddSoundPopup(Context context) {
		super(context);
		rootView = LayoutInflater.from(context).inflate(R.layout.add_sound_popup, null);
		rootView.findViewById(R.id.buttonGallatiaLib).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose(true);
			}
		});
		rootView.findViewById(R.id.buttonDeviceLib).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose(false);
			}
		});
		setContentView(rootView);
	}

	private void choose(boolean isGallatiaLib) {
		popupWindow.dismiss();
		addSoundListener.onAddSoundChanged(isGallatiaLib);
	}

	public void setOnDismissListener(OnDismissListener listener) {
		super.setOnDismissListener(this);
		dismissListener = listener;
	}

	public void setOnAddSoundListener(OnAddSoundListener listener) {
		addSoundListener = listener;
	}

	@Override
	public void onDismiss() {
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	/**
	 * Shows the popup on the side of the anchor with more room, its right edge kept on screen.
	 */
	public void show(View anchor) {
		preShow();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		int xPos = Math.max(0, Math.min(location[0], screenWidth - rootView.getMeasuredWidth()));
		boolean onTop = location[1] > screenHeight - location[1] - anchor.getHeight();
		int yPos = onTop ? location[1] - rootView.getMeasuredHeight() : location[1] + anchor.getHeight();

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
