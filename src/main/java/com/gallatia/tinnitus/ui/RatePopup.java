/*
 * Popup that shows a five-star rating and a note for a sound, reports each new rating to a
 * listener, and is placed next to an anchor view. setRatings paints the stars and note from the
 * current rating and wires the five stars to report 1 to 5; a tap on the background reports
 * Constants.NOT_SET. show measures the content, picks a horizontal position, then goes above or
 * below the anchor depending on which side has more room, and shrinks the scroller when the
 * content does not fit. It then moves the arrow under the anchor's centre and displays the window.
 * The rating listener must be set before the user taps, because every tap handler calls it
 * directly.
 */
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
import android.widget.TextView;

import com.gallatia.tinnitus.Constants;
import com.gallatia.tinnitus.Playlist;
import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.Utils;

import java.util.ArrayList;

/**
 * Popup window that lets the user rate a sound with up to five stars. It is placed above or below the
 * anchor view, whichever side has more room, with an arrow pointing at the anchor.
 */
public class RatePopup extends BasePopupWindow implements PopupWindow.OnDismissListener
{
	private boolean reverseOrientationItem = false;

	private int childPos;
	private int insertPos;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Receives every rating chosen in the popup, or Constants.NOT_SET when the background is
	 * tapped.
	 */
	private OnRatingChangedListener ratingChangedListener;

	private View rootView;
	private ViewGroup track;
	/**
	 * The part whose height show() cuts down when the measured content is taller than the space on
	 * the chosen side.
	 */
	private View scroller;
	private ImageView arrowUp;

	/**
	 * Zero means not yet measured. show() fills it on the first call and reuses it afterwards,
	 * even if the content changes.
	 */
	private int rootWidth = 0;
	private int animStyle;
	private LayoutInflater inflater;
	public static final int ANIM_GROW_FROM_LEFT = 1;

	/**
	 * Reset to false by each show(); onDismiss only forwards to the caller's listener while it is
	 * false.
	 */
	private boolean didAction;

	private OnDismissListener dismissListener;

	public RatePopup(Context context)
	{
		super(context);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// create the view thats being used in popup from R.layout
		setRootViewId(R.layout.rate_sound_dialog);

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

		// Full width of the parent with height from content; show() measures the view to learn its
		// real size.
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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

	public void setOnRatingChangedListener(OnRatingChangedListener listener)
	{
		this.ratingChangedListener = listener;
	}

	/**
	 * rate is the rating shown when the popup opens. soundTypeID must not be null, since the label
	 * switch unboxes it.
	 */
	public void setRatings(final Playlist playlist, final Long soundTypeID,final Long soundID, final Integer rate)
	{
		final ArrayList<ImageView> rateViews = new ArrayList<ImageView>();		
		rateViews.add((ImageView)rootView.findViewById(R.id.imageViewRating0));
		rateViews.add((ImageView)rootView.findViewById(R.id.imageViewRating1));
		rateViews.add((ImageView)rootView.findViewById(R.id.imageViewRating2));
		rateViews.add((ImageView)rootView.findViewById(R.id.imageViewRating3));
		rateViews.add((ImageView)rootView.findViewById(R.id.imageViewRating4));
		
		// For SOUND_TYPE playlists the passed sound type is used; otherwise the playlist's alias
		// is used. This value drives the first note and the clear-on-background note, while star
		// taps pass soundTypeID.
		Long baseSoundType = playlist.getType() == Playlist.PlaylistType.SOUND_TYPE ? soundTypeID : playlist.getAlias();
		final TextView txtViewRateNote = (TextView)rootView.findViewById(R.id.textViewRateNote);				
		txtViewRateNote.setText(Utils.getRateComment(playlist,rate, baseSoundType, context));
		txtViewRateNote.setVisibility(View.VISIBLE);
		txtViewRateNote.setTextColor(Color.WHITE);
		
		// Fills the stars from rate: green for the rated stars, gray for the rest.
		Utils.setRatingInViews(rate, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
		
		TextView rateLable = (TextView)rootView.findViewById(R.id.textViewRateSound);
		// Ids 1, 2 and 3 pick a fixed "rate as" label. Any other id, for example 0, falls to the
		// default, which formats the playlist name into rate_for_fmt.
		switch(soundTypeID.intValue())
		{
			case 1:
				rateLable.setText(context.getString(R.string.rate_as_soothing));
				break;
			case 2:
				rateLable.setText(context.getString(R.string.rate_as_background));
				break;
			case 3:
				rateLable.setText(context.getString(R.string.rate_as_interesting));
				break;
			default:
				rateLable.setText(context.getString(R.string.rate_for_fmt, playlist.getName()));
				break;
		}				
		
		// Star at index i sets rating i + 1: it repaints the stars, refreshes the note, then
		// reports the value. Star 0 reports 1.
		rateViews.get(0).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int newRating = 1;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist,newRating, soundTypeID, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});
		
		rateViews.get(1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int newRating = 2;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist, newRating, soundTypeID, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});

		rateViews.get(2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int newRating = 3;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist, newRating, soundTypeID, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});

		rateViews.get(3).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int newRating = 4;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist, newRating, soundTypeID, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});

		rateViews.get(4).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int newRating = 5;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist, newRating, soundTypeID, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});
		
		// tapping the background clears the rating
		View layoutRateBG = rootView.findViewById(R.id.layoutRateBackground);
		layoutRateBG.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clearing uses Constants.NOT_SET, which is passed through the same repaint, note
				// and listener steps as a star value.
				Integer newRating = Constants.NOT_SET;
				Utils.setRatingInViews(newRating, rateViews,R.drawable.star_green_big,R.drawable.star_grey_big, rootView);
				txtViewRateNote.setText(Utils.getRateComment(playlist, newRating, baseSoundType, context));
				ratingChangedListener.onRatingChanged(newRating);
			}
		});
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show(View anchor)
	{
		preShow();
		didAction = false;
		
		int xPos, yPos, arrowPos;
		boolean onTop;

			int[] location = new int[2];
			anchor.getLocationOnScreen(location);

			Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
			rootView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int rootHeight = rootView.getMeasuredHeight();
			// Only the first measured width is kept, so every later show() positions with that
			// width.
			if(rootWidth == 0)
			{
				rootWidth = rootView.getMeasuredWidth();
			}
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			// automatically get X coord of popup (top left)
			if(anchorRect.left + rootWidth > screenWidth)
			{
				// The popup would run past the right edge, so its right edge is lined up with the
				// anchor's right edge and clamped at 0. Example: screen 1080, anchor left 900 and
				// width 100, rootWidth 400: xPos = 900 - 300 = 600, and arrowPos = 950 - 600 =
				// 350.
				xPos = anchorRect.left - (rootWidth - anchor.getWidth());
				xPos = (xPos < 0) ? 0 : xPos;
				arrowPos = anchorRect.centerX() - xPos;
			}

			else
			{
				// An anchor wider than the popup gets the popup centred on it; otherwise the popup
				// starts at the anchor's left edge. Either way, the arrow sits at the anchor's
				// centre measured from the popup's left edge.
				if(anchor.getWidth() > rootWidth)
				{
					xPos = anchorRect.centerX() - (rootWidth / 2);
				}
				else
				{
					xPos = anchorRect.left;
				}

				arrowPos = anchorRect.centerX() - xPos;
			}

			// determine whether the popup should be on top or bottom of anchor view
			int dyTop = anchorRect.top;
			int dyBottom = screenHeight - anchorRect.bottom;

			// Space above must be strictly larger to go on top, so a tie places the popup below.
			onTop = (dyTop > dyBottom) ? true : false;

			if(onTop)
			{
				// Too tall for the space above: the popup is pinned 15 px from the top and the
				// scroller is cut to the space above minus the anchor's height. Example: anchor
				// top 300, height 80, rootHeight 500 gives a scroller height of 220.
				if(rootHeight > dyTop)
				{
					yPos = 15;
					ViewGroup.LayoutParams l =scroller.getLayoutParams();
					l.height = dyTop - anchor.getHeight();
				}
				else
				{
					// Fits above, so its bottom edge meets the anchor's top edge.
					yPos = anchorRect.top - rootHeight;
				}
			}
			else
			{
				// Below, the top edge meets the anchor's bottom edge, and the scroller is capped
				// at the remaining screen height when the content is taller.
				yPos = anchorRect.bottom;

				if(rootHeight > dyBottom)
				{
					ViewGroup.LayoutParams scrollerParams = scroller.getLayoutParams();
					scrollerParams.height = dyBottom;
				}
			}

			showArrow(R.id.imageViewArrow, arrowPos);
			setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

			// xPos and yPos are screen coordinates, because NO_GRAVITY places the window from the
			// top-left corner.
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

		// The arrow's parent must give it margin layout params. leftMargin puts the arrow's centre
		// at requestedX. Example: requestedX 350 and arrow width 40 give a margin of 330.
		final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		param.leftMargin = requestedX - arrowWidth / 2;

	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(OnDismissListener listener)
	{
		// Registers this popup with the base window, so dismissals pass through onDismiss here
		// before reaching the caller's listener.
		super.setOnDismissListener(this);
		dismissListener = listener;
	}

	@Override
	public void onDismiss()
	{
		// Forwards only when no action was recorded and a listener was supplied.
		if(!didAction && dismissListener != null)
		{
			dismissListener.onDismiss();
		}
	}
	
	/**
	 * Called with 1 to 5 from the stars, or with Constants.NOT_SET from the background tap.
	 */
	public interface OnRatingChangedListener
	{
		public abstract void onRatingChanged(int rating);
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
