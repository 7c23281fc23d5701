/*
 * Renders each selected token of this token-completion field as a card inflated from
 * card_value_token, with the token's getName() text placed in its name view. getViewForObject
 * casts every token object to Type32Value, so only objects of that type can be shown as tokens.
 * defaultObject returns an empty string whatever text is passed in.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.fragments.pubication.Type32Value;
import fr.jaldalia.siti.R;

public class CardCompletionView extends TokenCompleteTextView {

    public CardCompletionView(Context context) {
        super(context);
    }

    public CardCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Object object) {
        Type32Value card = (Type32Value) object;

        String name = card.getName();
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot is false, so the inflated
        // view is returned detached for the library to place.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.card_value_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(name);
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // The same empty string comes back for any completionText, including null or empty text.
        return "";
    }
}
