/*
 * Shows an image that opens a modal popup list on every touch down, backed by a
 * GradientArrayAdapter. When an item is picked, the view stores its position and uses that item as
 * its own background. The adapter must be set before the first touch, since the popup and every
 * color lookup read it. getMoreColors turns the color stops of the selected item into a requested
 * number of colors. It spreads the stops over evenly spaced slots, then fills the gaps with colors
 * interpolated per channel.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SelectViewAutoComplete extends ImageView implements AdapterView.OnItemClickListener {

    /**
     * Starts at 0, so getMoreColors uses the first adapter item until the user picks one.
     */
    int selectedPosition = 0;
    GradientArrayAdapter mAdapter;
    ListPopupWindow listPopupWindow;


    public SelectViewAutoComplete(Context context) {
        super(context);

    }

    public SelectViewAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Splits a packed color into red, green and blue, dropping alpha; 0xFF336699 gives {51, 102,
     * 153}.
     */
    int[] getColorRGB(int color) {

        return new int[]{(color >> 16) & 0xff, (color >> 8) & 0xff, (color >> 0) & 0xff};
    }

    public int[] getMoreColors(int number) {

        int[] colorsRGB = mAdapter.getColorAtPosition(getSelectedPosition());

        Integer[] newColors = new Integer[number];
        int[][] colorsRGBarr = new int[colorsRGB.length][3];

        for (int i = 0; i < colorsRGB.length; i++) {
            colorsRGBarr[i] = getColorRGB(colorsRGB[i]);
        }

        // Spacing between stops: 3 stops and number 5 give 2.5. Stop 0 goes to slot 0 and stop 1
        // to slot 2, since nextStep is truncated. The last stop always goes to the final slot,
        // leaving [c0, null, c1, null, c2].
        double stepSize = (double) number / (colorsRGBarr.length - 1);
        double nextStep = stepSize;
        int arrIter = 1;

        for (int i = 0; i < number; i++) {
            if (i == 0) {
                newColors[i] = Color.rgb(colorsRGBarr[0][0], colorsRGBarr[0][1], colorsRGBarr[0][2]);
            } else if (i == number - 1) {
                newColors[i] = Color.rgb(colorsRGBarr[colorsRGBarr.length - 1][0],
                        colorsRGBarr[colorsRGBarr.length - 1][1], colorsRGBarr[colorsRGBarr.length - 1][2]);
            } else if (i == (int) nextStep) {
                newColors[i] = Color.rgb(colorsRGBarr[arrIter][0], colorsRGBarr[arrIter][1],
                        colorsRGBarr[arrIter][2]);
                nextStep += stepSize;
                arrIter++;
            }
        }

        Integer firstNotNullant = null;
        Integer lastNonNullant = null;
        int mult = 0;
        Collection<Integer> collection = new ArrayList<>();


        // The second pass walks the slots with mult one past j, so on a null slot it scans forward
        // to the next stop and counts the empty slots in iterator.
        for (int j = 0; j < newColors.length; j++) {
            mult++;

            if (newColors[j] != null) {
                // jeśli aktualna wartość niepusta,
                // ustawiono ją jako ostatnią niepustą
                lastNonNullant = newColors[j];
                collection.add(newColors[j]);

                //jeśli aktualnie null
            } else if (newColors[j] == null) {
                int iterator = 1;


                for (; mult < newColors.length; mult++) {
                    if (newColors[mult] != null) {
                        firstNotNullant = newColors[mult];
                        break;
                    }

                    iterator++;
                }
                // Asks for iterator + 1 segments between the two stops. This yields iterator new
                // colors plus one unfilled null slot; those nulls are removed after the loop.
                Integer[] intColors = getIntermediateColors(lastNonNullant, firstNotNullant, iterator + 1);

                for (Integer intColour : intColors) {
                    collection.add(intColour);
                }

                // Skips the remaining empty slots so the next iteration lands on the stop just
                // found; in the example the result is [c0, m01, c1, m12, c2].
                j = j + iterator - 1;

            }
        }
        collection.removeAll(Collections.singleton(null));

        int[] finalColors = new int[collection.size()];

        for (int i = 0; i < collection.size(); i++) {
            finalColors[i] = collection.toArray(new Integer[0])[i];
        }

        return finalColors;
    }

    private Integer[] getIntermediateColors(Integer lastNonNullant,
                                            Integer firstNotNullant, int iterator) {

        // Only the first iterator - 1 entries are filled; the last stays null.
        Integer[] colorsInsert = new Integer[iterator];

        int[] startColRGB = getColorRGB(lastNonNullant);
        int[] stopColRGB = getColorRGB(firstNotNullant);

        // Each step is the channel gap divided by iterator, truncated toward zero and forced
        // non-positive; the direction is then set by comparing the two ends. From red 0 to 100
        // with iterator 2, stepR is -50, and the single color gets red 0 - (-50) = 50.
        int stepR = (startColRGB[0] - stopColRGB[0]) / iterator;
        if (stepR > 0)
            stepR *= -1;
        int stepG = (startColRGB[1] - stopColRGB[1]) / iterator;
        if (stepG > 0)
            stepG *= -1;
        int stepB = (startColRGB[2] - stopColRGB[2]) / iterator;
        if (stepB > 0)
            stepB *= -1;

        int multR = 0;
        int multG = 0;
        int multB = 0;

        for (int i = 0; i < iterator - 1; i++) {
            multR += stepR;
            multG += stepG;
            multB += stepB;

            int colR = startColRGB[0] < stopColRGB[0] ? (startColRGB[0] - multR)
                    : (startColRGB[0] + multR);
            int colG = startColRGB[1] < stopColRGB[1] ? (startColRGB[1] - multG)
                    : (startColRGB[1] + multG);
            int colB = startColRGB[2] < stopColRGB[2] ? (startColRGB[2] - multB)
                    : (startColRGB[2] + multB);
            colorsInsert[i] = Color.rgb(colR, colG, colB);
        }

        return colorsInsert;
    }


    public <T extends GradientArrayAdapter> void setAdapter(GradientArrayAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new popup is built when a touch starts, so listPopupWindow always refers to the
        // latest one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            listPopupWindow = new ListPopupWindow(getContext());
            listPopupWindow.setAdapter(mAdapter);
            listPopupWindow.setAnchorView(this);
            listPopupWindow.setModal(true);
            listPopupWindow.setOnItemClickListener(this);
            listPopupWindow.show();
        }

        return super.onTouchEvent(event);
    }

    public void closePopup(){
        // Dismisses only the most recently built popup.
        if(listPopupWindow != null)
            listPopupWindow.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.selectedPosition = position;
        // setBackground needs API 16; older devices get the same item through
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(mAdapter.getItem(position));
        else
            setBackgroundDrawable(mAdapter.getItem(position));

        // Closes the popup once the chosen item is applied.
        listPopupWindow.dismiss();
    }
}
