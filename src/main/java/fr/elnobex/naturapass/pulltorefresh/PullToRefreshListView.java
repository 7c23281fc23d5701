/*
 * Pull-to-refresh container around a ListView built from the layout attributes. The header becomes
 * a non-selectable first row that scrolls with the items, while the footer stays below the list.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    /** The header is the list's first row: item positions start at 1. */
    @Override
    protected void addHeader(View header) {
        mRefreshableView.addHeaderView(header, null, false);
    }
}
