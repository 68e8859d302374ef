package com.gallatia.tinnitus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/** Static helper functions.
 */
public class Utils
{
    /** Format time, in milliseconds, for display as minutes and seconds.
     */
    public static String formatTime(long timeToFormat)
    {
        // Hours are not shown, so durations of an hour or more wrap. The Date is formatted in UTC,
        // so no zone offset is added: 125000 ms shows as "2:05".
        Date dt = new Date(timeToFormat);
        DateFormat df = new SimpleDateFormat("m:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(dt);
    }

    /** Dismiss dialog if touched outside.
     */
    public static void dismissDialogIfTouchedOutside(MotionEvent ev, Dialog dlg, int resId)
    {
        // The default offset of 30 px is subtracted from the touch Y before the hit test.
        dismissDialogIfTouchedOutside(ev, dlg, resId, 30);
    }

    public static void dismissDialogIfTouchedOutside(MotionEvent ev, Dialog dlg, int resId,
                                                     int y_corrected)
    {
        Rect dialogBounds = new Rect();
        // The dialog must have a window, and resId must be in its decor view; otherwise this
        // throws.
        View content = dlg.getWindow().getDecorView().findViewById(resId);
        // getHitRect gives the view's bounds in its parent's coordinates, not the screen's.
        content.getHitRect(dialogBounds);

        int x = (int) ev.getX();
        int y = (int) ev.getY() - y_corrected;

        // Only the initial press counts; a move or release outside never cancels. cancel() also
        // fires the dialog's cancel listener.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !dialogBounds.contains(x, y))
        {
            dlg.cancel();
        }
    }

    /** Convert a width in DP to pixels.
     */
    public static int getPixelWidth(int dpWidth, Context context)
    {
        return dpToPx(dpWidth, context);
    }

    /** Convert DP to pixels.
     * @param dp Integer - dp value to be converted into pixels.
     * @return Integer - converted pixel value.
     */
    private static int dpToPx(int dp, Context context)
    {
        float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds half up for positive values: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        return (int) (dp * scale + 0.5f);
    }

    /** Get rate comment depending on the rate.
     * @param rate Integer rate in stars 0-5
     * @param soundTypeID long sound type ID.
     * @return String rate comment text.
     */
    public static String getRateComment(Playlist playlist, Integer rate, Long soundTypeID, Context context)
    {
        // An unknown sound type, or a situation with no rate, returns this empty string.
        String comment = "";

        // When no rate defined, return the default comment:
        if (rate.intValue() == Constants.NOT_SET.intValue())
        {
            // There is no default case here, so a situation playlist with no rate gets no alias
            // lookup.
            switch (soundTypeID.intValue()) {
            case 1: comment = context.getString(R.string.soothing_0); break;
            case 2: comment = context.getString(R.string.background_0); break;
            case 3: comment = context.getString(R.string.interesting_0); break;
            }
        }
        else // Some rate, return the comment:
        {
            switch (soundTypeID.intValue())
            {
                case 1: {
                    String[] comments = {context.getString(R.string.soothing_0),
                                         context.getString(R.string.soothing_1),
                                         context.getString(R.string.soothing_2),
                                         context.getString(R.string.soothing_3),
                                         context.getString(R.string.soothing_4),
                                         context.getString(R.string.soothing_5)};
                    // Rates 0 to 5 index the six comments. A higher rate leaves the comment empty.
                    if (rate < comments.length) comment = comments[rate];
                }
                    break;

                case 2: {
                    String[] comments = {context.getString(R.string.background_0),
                                         context.getString(R.string.background_1),
                                         context.getString(R.string.background_2),
                                         context.getString(R.string.background_3),
                                         context.getString(R.string.background_4),
                                         context.getString(R.string.background_5)};

                    if (rate < comments.length) comment = comments[rate];
                }
                    break;

                case 3: {
                    String[] comments = {context.getString(R.string.interesting_0),
                                         context.getString(R.string.interesting_1),
                                         context.getString(R.string.interesting_2),
                                         context.getString(R.string.interesting_3),
                                         context.getString(R.string.interesting_4),
                                         context.getString(R.string.interesting_5)};
                    if (rate < comments.length) comment = comments[rate];
                }
                    break;

                // The alias is taken as a sound type ID and the lookup runs again with it.
                default: // Situations, use playlist alias to get the situation type:
                    if (playlist != null && playlist.getAlias() != null)
                    {
                        return getRateComment(playlist, rate, playlist.getAlias().longValue(), context);
                    }
                    break;
            }
        }
        return comment;
    }

    /** Set rating in the Views(rating widget) starting from the left.
     * @param rate Integer rate 0-5.
     * @param rateViews ArrayList<ImageView> of the views representing the rate widgets 5 stars.
     * @param resIDGreen resourceID of the green star drawable, or grey star drawable.
     * @param resIDGrey resourceID of the grey star drawable.
     * @param rootView root View.
     */
    static public void setRatingInViews(Integer rate, ArrayList<ImageView> rateViews,
                                        Integer resIDGreen, Integer resIDGrey, View rootView)
    {
        // An unset rate shows as zero stars. With green or white stars, it shows the rate link
        // instead and returns before any star is touched.
        if (rate.intValue() == Constants.NOT_SET.intValue()) {
            rate = 0; // Reset the rate to white for the Playlist selection widget.
        // Hack to hide the stars and show link to the rate link below for the sound player:
        if (resIDGreen == R.drawable.star_green || resIDGreen == R.drawable.star_white)
        {
            // Show the "Please rate..." link:
            rootView.findViewById(R.id.layoutPleaseRate).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutRating).setVisibility(View.INVISIBLE);

            return;
        }
        }

        // Show stars on Row2 and hide "Please rate ..." on Row 1, when shown/updated in the ratings widget:
        if (rate>0 && (resIDGreen == R.drawable.star_green || resIDGreen == R.drawable.star_white) )
        {
            rootView.findViewById(R.id.layoutPleaseRate).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.layoutRating).setVisibility(View.VISIBLE);
        }


        // Fill the first rating stars with green:
        for (int i=0; i < rate; i++)
        {
            rateViews.get(i).setImageResource(resIDGreen);
            rateViews.get(i).setVisibility(View.VISIBLE);
        }

        // Fill the remaining rating stars with grey:
        for (int i=rate; i < 5; i++)
        {
            rateViews.get(i).setImageResource(resIDGrey);
            rateViews.get(i).setVisibility(View.VISIBLE);
        }

    }
}
