/*
 * Stand-in for de.ankri.views.Switch, a switch widget library that no registry serves. It hands
 * on to the framework's android.widget.Switch.
 */
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
