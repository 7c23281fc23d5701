package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * An AutoCompleteTextView whose suggestions are maps (one per place or person); picking one puts
 * its "description" in the field.
 */
public class PlaceAutoCompleteTextView extends AutoCompleteTextView {

    public PlaceAutoCompleteTextView(Context context) {
        super(context);
    }

    public PlaceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof Map) {
            Object description = ((Map<?, ?>) selectedItem).get("description");
            return description == null ? "" : description.toString();
        }
        return super.convertSelectionToString(selectedItem);
    }
}
