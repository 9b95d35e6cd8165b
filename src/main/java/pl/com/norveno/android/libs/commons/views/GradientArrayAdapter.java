/*
 * Adapter offering a fixed set of colour gradients, one per row of colors. The constructor turns
 * each row into a left-to-right GradientDrawable once, in table order. So getItem(i), the row
 * drawn at position i and getColorAtPosition(i) all refer to the same gradient, and a caller can
 * read the raw colours back from a chosen position. getView shows each drawable as the background
 * of an ImageView and reuses recycled rows through ViewHolder.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.R;

public class GradientArrayAdapter extends ArrayAdapter<GradientDrawable> {
    /**
     * 25 rows of 2 to 11 colour ints each; a row's position here is its adapter position, so
     * inserting or reordering rows shifts what every position means.
     */
    int[][] colors = {
    		{Color.BLUE, Color.RED},
    		{Color.RED, Color.BLUE},
    		{Color.WHITE, Color.RED},
    		{Color.RED, Color.WHITE},
            {Color.WHITE, Color.BLUE},
            {Color.BLUE, Color.WHITE},
            {Color.rgb(0xA5,0x00,0x26),
            Color.rgb(0xD7,0x30,0x27),
            Color.rgb(0xF4,0x6D,0x43),
            Color.rgb(0xFD,0xAE,0x61),
            Color.rgb(0xFE,0xE0,0x90),
            Color.rgb(0xFF,0xFF,0xBF),
            Color.rgb(0xE0,0xF3,0xF8),
            Color.rgb(0xAB,0xD9,0xE9)},
    		{Color.rgb(0xAB,0xD9,0xE9),
            Color.rgb(0xE0,0xF3,0xF8),
            Color.rgb(0xFF,0xFF,0xBF),
            Color.rgb(0xFE,0xE0,0x90),
            Color.rgb(0xFD,0xAE,0x61),
            Color.rgb(0xF4,0x6D,0x43),
            Color.rgb(0xD7,0x30,0x27),
            Color.rgb(0xA5,0x00,0x26)},
            {Color.WHITE, Color.YELLOW},
            {Color.YELLOW, Color.WHITE},
            {Color.WHITE, Color.MAGENTA},
            {Color.MAGENTA, Color.WHITE},
            {Color.WHITE, Color.GREEN},
            {Color.GREEN, Color.WHITE},
            {Color.WHITE, Color.CYAN},
            {Color.CYAN, Color.WHITE},
            {Color.rgb(0xA5,0x00,0x26),
            Color.rgb(0xFF,0xFF,0xBF),
    		Color.rgb(0x31,0x36,0x95)},
            {Color.rgb(0x7F,0x3B,0x08),
    		Color.rgb(0xF8,0xF8,0xF8),
            Color.rgb(0x2D,0x00,0x4B)},
            {Color.rgb(0x54,0x1C,0x05),
    		Color.rgb(0xF5,0xF5,0xF5),
            Color.rgb(0x00,0x3C,0x30)},
            {Color.rgb(0x40,0x00,0x4B),
    		Color.rgb(0xF7,0xF7,0xF7),
            Color.rgb(0x00,0x44,0x1B)},
            {Color.rgb(0x8E,0x01,0x52),
    		Color.rgb(0xF7,0xF7,0xF7),
            Color.rgb(0x27,0x64,0x19)},
            {Color.rgb(0x67,0x00,0x1F),
    		Color.rgb(0xF7,0xF7,0xF7),
            Color.rgb(0x05,0x30,0x61)},
            {Color.rgb(0x67,0x00,0x1F),
    		Color.rgb(0xFF,0xFF,0xFF),
            Color.rgb(0x1A,0x1A,0x1A)},
    		{Color.rgb(0xA5,0x00,0x26),
            Color.rgb(0xF4,0x6D,0x43),
            Color.rgb(0xFE,0xE0,0x90),
            Color.rgb(0xE0,0xF3,0xF8),
            Color.rgb(0x74,0xAD,0xD1),
    		Color.rgb(0x31,0x36,0x95)},
    		{Color.rgb(0x9E,0x01,0x42),
            Color.rgb(0xD5,0x3E,0x4F),
            Color.rgb(0xF4,0x6D,0x43),
    		Color.rgb(0xFD,0xAE,0x61),
    		Color.rgb(0xFE,0xE0,0x8B),
    		Color.rgb(0xFF,0xFF,0xBF),
    		Color.rgb(0xE6,0xF5,0x98),
            Color.rgb(0xAB,0xDD,0xA4),
    		Color.rgb(0x66,0xC2,0xA5),
    		Color.rgb(0x32,0x88,0xBD),
    		Color.rgb(0x5E,0x4F,0xA2)}
    };

    /**
     * Built once in the constructor, with one drawable per colors row, so its size is always 25.
     */
    ArrayList<GradientDrawable> list;
    Context context;

    /**
     * Has no bounds check: a position outside 0 to 24 throws ArrayIndexOutOfBoundsException; it
     * returns the row array itself.
     */
    public int[] getColorAtPosition(int position) {
    	return colors[position];
    }
    
    public GradientArrayAdapter(Context context) {
        // No items are passed to ArrayAdapter, so its own list stays empty; getCount and getItem
        // are overridden to serve list instead.
        super(context, R.layout.gradient_picker_list_item2);
        ArrayList<GradientDrawable> list = new ArrayList<GradientDrawable>();
        // The loop variable shadows the field; each row of the field becomes one drawable,
        // appended in order.
        for (final int[] colors: colors) {
        	list.add(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
        this.list = list;
        this.context = context;
    }
    
    @Override
    public int getCount() {
      return list.size();
    }
    @Override
    public GradientDrawable getItem(int position) {
      return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          
          // Inflated with no parent and attachToRoot false; the row's layout parameters are then
          // left to the list view.
          convertView = inflater.inflate(R.layout.gradient_picker_list_item, null, false);
          
          ViewHolder viewHolder = new ViewHolder();
          viewHolder.rowView = (ImageView) convertView.findViewById(R.id.ivTest);
          // setBackground exists from API 16; older versions need the deprecated
          // setBackgroundDrawable.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	  viewHolder.rowView.setBackground(list.get(position));
          } else {
        	  viewHolder.rowView.setBackgroundDrawable(list.get(position));
          }
          convertView.setTag(viewHolder);
       } else {
     	  // A recycled row still shows the drawable of the position it last held, so its
     	  // background must be set again here.
     	  ViewHolder holder = (ViewHolder) convertView.getTag();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	  holder.rowView.setBackground(list.get(position));
          } else {
        	  holder.rowView.setBackgroundDrawable(list.get(position));
          }
     }
       
    return convertView;
  }
 
  /**
   * Caches the row's ImageView in the view tag so recycled rows skip findViewById.
   */
  class ViewHolder {
     public ImageView rowView;
  }
}
