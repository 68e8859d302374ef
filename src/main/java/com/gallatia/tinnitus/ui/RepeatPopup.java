/*
 * Shows a popup anchored to a view, with two groups of toggle buttons: one picks a playlist repeat
 * mode and one picks an auto shut-off timer. Each button is paired with an arrow image that marks
 * the checked choice. setRepeatMode must run before the popup is used, because it collects the
 * buttons and arrows from the inflated layout into parallel lists, paints the starting state and
 * wires the click handlers. Each click updates the shared repeatMode or timerMode field, reports
 * both values to the registered OnRepeatModeChangedListener and repaints the buttons. show
 * measures the content, places it above or below the anchor on whichever side has more room, and
 * moves the pointer arrow over the anchor's center.
 */
package com.gallatia.tinnitus.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;

import java.util.ArrayList;

/**
 * Also acts as the PopupWindow dismiss callback through onDismiss below, which checks didAction
 * before forwarding to the caller's own listener.
 */
public class RepeatPopup extends BasePopupWindow implements
		PopupWindow.OnDismissListener {

	/** Animation style that grows from the left */
	public static final int ANIM_GROW_FROM_LEFT = 1;

	/** Orientation constants */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Inflated from R.layout.repeat_shutoff_dialog; every button and arrow image is looked up
	 * inside it.
	 */
	private View rootView;
	private ImageView arrowUp;

	private ViewGroup track;
	private View scroller;

	private LayoutInflater inflater;

	private boolean reverseOrientationItem = false;

	/**
	 * Popup width that show caches from its first measurement; 0 means it has not been measured
	 * yet, and a nonzero value is reused on every later show.
	 */
	private int rootWidth = 0;
	private int childPos;
	private int animStyle;
	private int insertPos;

	private OnDismissListener dismissListener;
	private OnRepeatModeChangedListener repeatModeChangedListener;

	/**
	 * Reset to false on each show; onDismiss forwards to dismissListener only while it is still
	 * false.
	 */
	private boolean didAction;

	/**
	 * These are parallel lists: index k of repeatViews pairs with index k of repeatArrows, and the
	 * shut-off lists pair the same way, so the display methods check a button and show its arrow
	 * using one index.
	 */
	private ArrayList<ToggleButton> repeatViews = new ArrayList<ToggleButton>();
	private ArrayList<ImageView> repeatArrows = new ArrayList<ImageView>();
	private ArrayList<ToggleButton> shutOffViews = new ArrayList<ToggleButton>();
	private ArrayList<ImageView> shutOffArrows = new ArrayList<ImageView>();

	/**
	 * Current selections; every click handler sends both values to the listener, so changing one
	 * keeps the other as it was.
	 */
	private Playlist.RepeatMode repeatMode;
	private Playlist.AutoShutOff timerMode;

	/**
	 * Called on every button click with both values as they stand after that click's change.
	 */
	public interface OnRepeatModeChangedListener {
		public void onRepeatModeChanged(Playlist.RepeatMode repeatMode,Playlist.AutoShutOff timerMode);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	/**
	 * The inflater has to be fetched before setRootViewId runs, because that method uses it to
	 * inflate the layout.
	 */
	public RepeatPopup(Context context) {
		super(context);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setRootViewId(R.layout.repeat_shutoff_dialog);

		animStyle = ANIM_GROW_FROM_LEFT;
		childPos = 0;
	}

	/**
	 * Set background drawable for tooltip body.
	 */
	public void setBackgroundResources(int popup, int arrowUp) {
		// Both ids must be nonzero; if either one is 0, neither the body background nor the arrow
		// image changes.
		if (popup != 0 && arrowUp != 0) {
			scroller.setBackgroundResource(popup);
			this.arrowUp.setImageResource(arrowUp);
		}
	}

	/**
	 * Set root view.
	 */
	private void setRootViewId(int id) {
		// Inflated without a parent, so the layout params are set explicitly below to fill the
		// width and wrap the height.
		rootView = inflater.inflate(id, null);

		arrowUp = (ImageView) rootView.findViewById(R.id.imageViewArrow);
		scroller = rootView.findViewById(R.id.touchView);

		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		setContentView(rootView);
	}

	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 *            animation style, default is set to ANIM_GROW_FROM_LEFT
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void setOnRepeatModeChangedListener(
			OnRepeatModeChangedListener listener) {
		this.repeatModeChangedListener = listener;
	}

	/**
	 * Must be called before show and before any click, because displayRepeat and
	 * displayAutoShutOff index into the lists filled here; the order of the adds fixes which enum
	 * ordinal maps to which button.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode,Playlist.AutoShutOff timerMode) {
		// arrows
		ImageView imgViewCheckArrowNoRepeat = (ImageView) rootView.findViewById(R.id.imageViewCheckArrowNoRepeat);
		ImageView imgViewCheckArrowSingleRepeat = (ImageView) rootView.findViewById(R.id.imageViewCheckArrowSingleRepeat);
		ImageView imgViewCheckArrowListRepeat = (ImageView) rootView.findViewById(R.id.imageViewCheckArrowListRepeat);
		
		this.repeatArrows.add(imgViewCheckArrowNoRepeat);
		this.repeatArrows.add(imgViewCheckArrowSingleRepeat);
		this.repeatArrows.add(imgViewCheckArrowListRepeat);
		
		// toggle buttons
		this.repeatViews.clear();
		ToggleButton noRepeat = (ToggleButton) rootView.findViewById(R.id.buttonNoRepeat);
		ToggleButton singleRepeat = (ToggleButton) rootView.findViewById(R.id.buttonSingleRepeat);
		ToggleButton listRepeat = (ToggleButton) rootView.findViewById(R.id.buttonListRepeat);

		repeatViews.add(noRepeat);
		repeatViews.add(singleRepeat);
		repeatViews.add(listRepeat);

		this.shutOffViews.clear();
		ToggleButton shutOffOff = (ToggleButton) rootView.findViewById(R.id.buttonAutoShutOffOff);
		ToggleButton shutOff15 = (ToggleButton) rootView.findViewById(R.id.buttonAutoShutOff15);
		ToggleButton shutOff30 = (ToggleButton) rootView.findViewById(R.id.buttonAutoShutOff30);
		ToggleButton shutOff45 = (ToggleButton) rootView.findViewById(R.id.buttonAutoShutOff45);
		ToggleButton shutOff60 = (ToggleButton) rootView.findViewById(R.id.buttonAutoShutOff60);

		shutOffViews.add(shutOffOff);
		shutOffViews.add(shutOff15);
		shutOffViews.add(shutOff30);
		shutOffViews.add(shutOff45);
		shutOffViews.add(shutOff60);

		// arrows
		ImageView imageViewOff = (ImageView) rootView.findViewById(R.id.imageViewOff);
		ImageView imageView15 = (ImageView) rootView.findViewById(R.id.imageView15);
		ImageView imageView30 = (ImageView) rootView.findViewById(R.id.imageView30);
		ImageView imageView45 = (ImageView) rootView.findViewById(R.id.imageView45);
		ImageView imageView60 = (ImageView) rootView.findViewById(R.id.imageView60);

		shutOffArrows.add(imageViewOff);
		shutOffArrows.add(imageView15);
		shutOffArrows.add(imageView30);
		shutOffArrows.add(imageView45);
		shutOffArrows.add(imageView60);
		
		// displayRepeat runs before displayAutoShutOff, so the timer buttons end up with the
		// checked and enabled state that the second call sets.
		this.repeatMode = repeatMode;
		displayRepeat(this.repeatMode);
		
		// auto shutoff is only enabled while a repeat mode is active
		boolean shutOffEnable = repeatMode!=Playlist.RepeatMode.NOT_SET && repeatMode!=Playlist.RepeatMode.NO_REPEAT;
		// The same enable rule is recomputed in the shut-off OFF handler, so the two must stay in
		// step.
		this.timerMode = timerMode;
		displayAutoShutOff(this.timerMode,shutOffEnable);

		// add repeat listener
		noRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Picking no repeat also resets the timer to OFF and disables the timer buttons.
				// The listener is called without a null check, so setOnRepeatModeChangedListener
				// has to be called before the user can click.
				RepeatPopup.this.repeatMode = Playlist.RepeatMode.NO_REPEAT;
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.OFF;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayRepeat(RepeatPopup.this.repeatMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,false);
			}
		});

		singleRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Single repeat and list repeat keep the current timer and re-enable the timer
				// buttons.
				RepeatPopup.this.repeatMode = Playlist.RepeatMode.SINGLE_REPEAT;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayRepeat(RepeatPopup.this.repeatMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});

		listRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.repeatMode = Playlist.RepeatMode.LIST_REPEAT;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayRepeat(RepeatPopup.this.repeatMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});

		// add auto shutoff listener
		shutOffOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.OFF;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				// Here the enabled state is recomputed from the repeat mode. The timed buttons
				// below pass true, because a disabled ToggleButton gets no clicks, so they fire
				// only while they are enabled.
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,RepeatPopup.this.repeatMode!=Playlist.RepeatMode.NO_REPEAT && RepeatPopup.this.repeatMode!=Playlist.RepeatMode.NOT_SET);
			}
		});

		shutOff15.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.STOP_TIME_15;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});

		shutOff30.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.STOP_TIME_30;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});
		
		shutOff45.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.STOP_TIME_45;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});
		
		shutOff60.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RepeatPopup.this.timerMode = Playlist.AutoShutOff.STOP_TIME_60;
				RepeatPopup.this.repeatModeChangedListener.onRepeatModeChanged(RepeatPopup.this.repeatMode,RepeatPopup.this.timerMode);
				RepeatPopup.this.displayAutoShutOff(RepeatPopup.this.timerMode,true);
			}
		});
	}
	
	/**
	 * Relies on shutOffViews already being filled by setRepeatMode, because get(0) is read for
	 * NOT_SET or NO_REPEAT.
	 */
	private void displayRepeat(Playlist.RepeatMode newRepeatMode) {
		
		// if repeat is off then also the auto shutoff has to be off
		if(newRepeatMode==Playlist.RepeatMode.NOT_SET || newRepeatMode==Playlist.RepeatMode.NO_REPEAT) {
			
			// always the first timer button if repeat is off
			this.shutOffViews.get(0).setChecked(true);
			
			// deactivate auto shutoff
			for(ToggleButton item:this.shutOffViews) {
				item.setEnabled(false);
			}
		}
		
		// NOT_SET leaves the repeat buttons untouched.
		if(newRepeatMode!=Playlist.RepeatMode.NOT_SET) {
			// set the selected repeat mode; button i-1 matches the mode with ordinal i
			for(int i=1;i<=this.repeatViews.size();i++) {				
				// Example: a mode with ordinal 2 checks repeatViews index 1 and shows repeatArrows
				// index 1, while indexes 0 and 2 are unchecked and their arrows hidden.
				if(i==newRepeatMode.ordinal()) {
					this.repeatViews.get(i-1).setChecked(true);
					this.repeatArrows.get(i-1).setVisibility(View.VISIBLE);
	 			} else {
					this.repeatViews.get(i-1).setChecked(false);
					this.repeatArrows.get(i-1).setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Unlike displayRepeat, this applies shutOffEnable to every timer button, so the call that
	 * runs last decides whether they can be clicked.
	 */
	private void displayAutoShutOff(Playlist.AutoShutOff autoShutOff,boolean shutOffEnable) {
		// short exit				
		if(this.shutOffViews == null || this.shutOffViews.size()<=0) {
			return;
		}
		
		// for all timers; button i-1 matches the timer with ordinal i
		for(int i=1;i<=this.shutOffViews.size();i++) {	
			
			// set the selected timer
			if(i==autoShutOff.ordinal()) {
				// Example: a timer with ordinal 1 checks the first button and shows the first
				// arrow. A timer with ordinal 0 matches no index, so every button is left
				// unchecked.
				this.shutOffViews.get(i-1).setChecked(true);
				this.shutOffArrows.get(i-1).setVisibility(View.VISIBLE);
			} else {
				this.shutOffViews.get(i-1).setChecked(false);
				this.shutOffArrows.get(i-1).setVisibility(View.INVISIBLE);
			}
			
			// set the enable state
			this.shutOffViews.get(i-1).setEnabled(shutOffEnable);
		}
	}
	
	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom
	 * of anchor view.
	 */
	public void show(View anchor) {
		preShow();

		didAction = false;

		int[] location = new int[2];

		// Anchor bounds in screen coordinates; the popup is placed with these absolute values.
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		rootView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = rootView.getMeasuredHeight();

		if (rootWidth == 0) {
			rootWidth = rootView.getMeasuredWidth();
		}

		// The screen size from the inherited windowManager bounds both the horizontal and the
		// vertical placement checks.
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		int xPos, arrowPos;

		// If the popup would run past the right edge, it is right-aligned with the anchor and
		// clamped at 0. Example: screen 1080, rootWidth 600, anchor left 700 and width 100 give
		// 1300 > 1080, so xPos = 700 - 500 = 200 and arrowPos = 750 - 200 = 550.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;

			arrowPos = anchorRect.centerX() - xPos;

		} else {
			// An anchor wider than the popup centers the popup on it; otherwise the popup starts
			// at the anchor's left edge. Example: anchor left 100, width 100, rootWidth 600 give
			// xPos 100 and arrowPos 150 - 100 = 50.
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}

			arrowPos = anchorRect.centerX() - xPos;
		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes above only when there is strictly more space above; a tie puts it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		int yPos;

		if (onTop) {
			// Too tall for the space above: the popup is pinned near the top and its body shrinks
			// to the room above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				// It fits above, so its bottom edge meets the anchor's top.
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			// Below the anchor, the body is clipped to the remaining screen height when it would
			// overflow.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// arrowPos is measured from the popup's left edge, so the arrow lands over the anchor's
		// center.
		showArrow(R.id.imageViewArrow, arrowPos);

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = arrowUp;
		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// Centers the arrow on requestedX; with arrowPos 550 and an arrow 40 wide, the left margin
		// becomes 530.
		param.leftMargin = requestedX - arrowWidth / 2;
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(
			RepeatPopup.OnDismissListener listener) {
		// Registers this object, whose onDismiss is below, through the inherited setter; the
		// caller's listener is stored separately and is reached only through onDismiss.
		setOnDismissListener(this);

		dismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards only when a listener is set and didAction is still false from the last show.
		if (!didAction && dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
}
