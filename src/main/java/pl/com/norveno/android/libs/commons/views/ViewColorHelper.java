/*
 * Looks up a TextView's text colour for the disabled or enabled state, reading the enabled state
 * attribute id from View's static ENABLED_STATE_SET by reflection.
 */
package pl.com.norveno.android.libs.commons.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewColorHelper {

    public static int determineDisabledColour(TextView c)
    {
        try
        {
            Field field = View.class.getDeclaredField("ENABLED_STATE_SET");
            field.setAccessible(true);
            int enabledSet[] = (int[]) field.get(field);
            // A negated attribute id matches states where that attribute is absent, so this set
            // selects the colour of a view that is not enabled; an unmatched state gives gray.
            int disabledSet[] = new int[]{-enabledSet[0]};

            return c.getTextColors().getColorForState(disabledSet, Color.GRAY);
        }
        catch (Exception e)
        {
            e.printStackTrace();        
            return Color.GRAY;
        }           
    }

    public static int determineEnabledColour(TextView c)
    {
        try
        {
            Field field = View.class.getDeclaredField("ENABLED_STATE_SET");
            field.setAccessible(true);
            int enabledSet[] = (int[]) field.get(field);
            int disabledSet[] = new int[]{enabledSet[0]};

            return c.getTextColors().getColorForState(disabledSet, Color.GRAY);
        }
        catch (Exception e)
        {
            e.printStackTrace();        
            // Only reflection failures reach black; an unmatched state still gives gray.
            return Color.BLACK;
        }           
    }
    
}
