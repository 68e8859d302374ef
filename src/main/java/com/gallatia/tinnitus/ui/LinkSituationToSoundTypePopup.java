package com.gallatia.tinnitus.ui;

import android.content.Context;
import android.graphics.Color;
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
import com.gallatia.tinnitus.Utils;

import java.util.ArrayList;

/**
 * Popup window that lets the user link a playlist to one of the sound types. It is placed above or
 * below the anchor view, whichever side has more room, with an arrow pointing at the anchor.
 */
public class LinkSituationToSoundTypePopup extends BasePopupWindow implements PopupWindow.OnDismissListener
{
	private boolean reverseOrientationItem = false;

	private int childPos;
	private int insertPos;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private OnSoundTypeSelectedListener soundTypeSelectedListener;

	private View rootView;
	private ViewGroup track;
	private View scroller;
	private ImageView arrowUp;

	private int rootWidth = 0;
	private int animStyle;
	private LayoutInflater inflater;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	private ArrayList<ToggleButton> linkedViews = new ArrayList<ToggleButton>();
	private ArrayList<ImageView> checkViews = new ArrayList<ImageView>();
	private boolean didAction;
	private Playlist playlist = null;
	private OnDismissListener dismissListener;

	public LinkSituationToSoundTypePopup(Context context)
	{
		super(context);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// create the view thats being used in popup from R.layout
		setRootViewId(R.layout.link_situation_to_soundtype_dialog);

		animStyle = ANIM_GROW_FROM_LEFT;
		childPos = 0;
	}

	public void setBackgroundResources(int popup, int arrowUp)
	{
		if(popup != 0 && arrowUp != 0)
		{
			scroller.setBackgroundResource(popup);
			this.arrowUp.setImageResource(arrowUp);
		}
	}

	/**
	 * @param id
	 *            Layout resource id
	 */
	private void setRootViewId(int id)
	{
		// inflate layout
		rootView = inflater.inflate(id, null);
		// find all UI elements
		arrowUp = (ImageView) rootView.findViewById(R.id.imageViewArrow);
		scroller = rootView.findViewById(R.id.imageViewMainMask);

		// The width comes from Utils.getPixelWidth(310, context), and show() passes the same call
		// to preShow and measure. Change all three together.
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(Utils.getPixelWidth(310,context), ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(rootView);
	}

	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 *            animation style, default is set to ANIM_GROW_FROM_LEFT
	 */
	public void setAnimStyle(int animStyle)
	{
		this.animStyle = animStyle;
	}

	public void setOnSoundTypeSelectedListener(OnSoundTypeSelectedListener listener)
	{
		this.soundTypeSelectedListener = listener;
	}

	public void setLinkedSoundType(final Playlist playlist)
	{
		this.playlist = playlist;
		
		// Order matters: index i in linkedViews and checkViews stands for sound type id i + 1
		// (soothing, background, interesting). displayLinkedTo relies on this.
		linkedViews.add((ToggleButton)rootView.findViewById(R.id.buttonSoothing));
		linkedViews.add((ToggleButton)rootView.findViewById(R.id.buttonBackground));
		linkedViews.add((ToggleButton)rootView.findViewById(R.id.buttonInteresting));
		
		checkViews.add((ImageView)rootView.findViewById(R.id.imageCheckSoothing));
		checkViews.add((ImageView)rootView.findViewById(R.id.imageCheckBackground));
		checkViews.add((ImageView)rootView.findViewById(R.id.imageCheckInteresting));
		
		
		// Shows the current link only; a tap on a type links it through setLinkedTo.
		displayLinkedTo(playlist.getAlias().intValue());
		
		// sound type ids: 1 = soothing, 2 = background, 3 = interesting
		linkedViews.get(0).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setLinkedTo(1);
			}
		});
		linkedViews.get(1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setLinkedTo(2);
			}
		});
		linkedViews.get(2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setLinkedTo(3);
			}
		});
	}
	/**
	 * Updates the buttons first, then stores the id as the playlist alias, then hands the same
	 * playlist object to the listener.
	 */
	private void setLinkedTo(int linkID)
	{
		displayLinkedTo(linkID);
		playlist.setAlias((long)linkID);
		soundTypeSelectedListener.onSoundTypeSelected(playlist);
	}

	public void displayLinkedTo(int linkID)
	{
		// Ids outside 1..3, such as 0 or an unset alias, leave every button as it was. For id 2,
		// index 1 turns green with a visible check and indexes 0 and 2 turn gray.
		if(linkID >= 1 && linkID <= linkedViews.size())
		{
			for(int i = 0; i < linkedViews.size(); i++)
			{
				if(i + 1 == linkID)
				{
					linkedViews.get(i).setChecked(true);
					linkedViews.get(i).setBackgroundColor(context.getResources().getColor(R.color.tinitus_green));
					linkedViews.get(i).setTextColor(Color.WHITE);
					checkViews.get(i).setVisibility(View.VISIBLE);
				}
				else
				{
					linkedViews.get(i).setChecked(false);
					linkedViews.get(i).setBackgroundColor(context.getResources().getColor(R.color.tinitus_background_light_gray));
					linkedViews.get(i).setTextColor(Color.BLACK);
					checkViews.get(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show(View anchor)
	{
		int rootHeight=0;
		preShow(Utils.getPixelWidth(310, context), ViewGroup.LayoutParams.WRAP_CONTENT);
		didAction = false;

		int xPos, yPos, arrowPos;
		int dyTop, dyBottom;
		boolean onTop;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		rootView.measure(Utils.getPixelWidth(310, context), ViewGroup.LayoutParams.WRAP_CONTENT);
		rootHeight = rootView.getMeasuredHeight();
		// The width is measured on the first show only and reused by later calls.
		if(rootWidth == 0)
		{
			rootWidth = rootView.getMeasuredWidth();
		}
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		// automatically get X coord of popup (top left)
		if(anchorRect.left + rootWidth > screenWidth)
		{
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;
			arrowPos = anchorRect.centerX() - xPos;
		}

		else
		{
			if(anchor.getWidth() > rootWidth)
			{
				xPos = anchorRect.centerX() - (rootWidth / 2);
			}
			else
			{
				xPos = anchorRect.left;
			}

			// arrowPos is measured from the popup's left edge, not the screen's.
			arrowPos = anchorRect.centerX() - xPos;
		}

		// determine whether the popup should be on top or bottom of anchor view
		dyTop = anchorRect.top;
		dyBottom = screenHeight - anchorRect.bottom;

		// On a tie the popup goes below the anchor.
		onTop = (dyTop > dyBottom) ? true : false;

		if(onTop)
		{
			// If there is not enough room above, the popup is pinned 15 px from the top and the
			// scroller is shrunk to dyTop minus the anchor height.
			if(rootHeight > dyTop)
			{
				yPos = 15;
				ViewGroup.LayoutParams l =scroller.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			}
			else
			{
				yPos = anchorRect.top - rootHeight;
			}
		}
		else
		{
			yPos = anchorRect.bottom;

			// If the popup is taller than the room below, the scroller is cut down to that room.
			if(rootHeight > dyBottom)
			{
				ViewGroup.LayoutParams l =scroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// The arrow margin is set before showAtLocation so the first layout already uses it.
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
	 *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of
	 *            anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{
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
	private void showArrow(int whichArrow, int requestedX)
	{
		final View showArrow = arrowUp;
		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// Centers the arrow on requestedX, e.g. x 550 with a 40 px arrow gives leftMargin 530.
		param.leftMargin = requestedX - arrowWidth / 2;

	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(OnDismissListener listener)
	{
		// Registers this popup as the base listener, so dismissal passes through onDismiss below.
		super.setOnDismissListener(this);
		dismissListener = listener;
	}

	@Override
	public void onDismiss()
	{
		// didAction is reset to false by every show().
		if(!didAction && dismissListener != null)
		{
			dismissListener.onDismiss();
		}
	}
	
	public interface OnSoundTypeSelectedListener
	{
		public void onSoundTypeSelected(Playlist playlist);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener
	{
		public abstract void onDismiss();
	}
}
