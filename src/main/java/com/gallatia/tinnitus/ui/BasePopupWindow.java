package com.gallatia.tinnitus.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the app's popups: holds the PopupWindow, whose content setContentView sets, and readies it before
 * the subclass shows it with showAtLocation.
 */
public class BasePopupWindow {
	protected Context context;
	protected WindowManager windowManager;
	protected PopupWindow popupWindow;

	public BasePopupWindow(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setContentView(View root) {
		popupWindow.setContentView(root);
	}

	protected void preShow() {
		preShow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A touch outside closes the window; it needs a background for that.
	 */
	protected void preShow(int width, int height) {
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}
}
