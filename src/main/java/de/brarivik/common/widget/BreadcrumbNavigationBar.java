/*
 * Draws a horizontally scrolling breadcrumb trail as a row of TextViews: each crumb gets an item
 * view, with a "›" divider before every crumb but the first, so crumb i sits at child index i * 2.
 * The crumb list and the current index together set the styling: crumbs before current are normal,
 * the current one is bold, and crumbs after it are faded. Those later crumbs are kept, so going
 * down the same path again reuses them. up, down, setRoot and taps on items move current and
 * restyle the affected crumbs, and a tap also reports the crumb's ID to the listener. State is
 * saved as parallel ID and title arrays plus the current index.
 */
package de.brarivik.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brarivik.offlinechecklist.Functions;

import java.util.ArrayList;
import java.util.Collection;

public class BreadcrumbNavigationBar extends HorizontalScrollView implements View.OnClickListener {

    public interface OnItemClickedListener {
        void onItemClicked(long breadcrumbID);
    }

    private OnItemClickedListener listener;
    private LinearLayout layout;
    private ArrayList<Breadcrumb> breadcrumbs;
    /**
     * Index of the selected crumb, -1 while the trail is empty; crumbs after it are kept as
     * forward entries.
     */
    private int current;
    private int textColor, fadedTextColor;
    private int paddingTop, paddingBottom, paddingLeft, paddingRight;

    public BreadcrumbNavigationBar(Context context) {
        super(context);
        initialize(context);
    }

    public BreadcrumbNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BreadcrumbNavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public BreadcrumbNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        listener = null;
        breadcrumbs = new ArrayList<>();
        current = -1;
        textColor = Functions.attrToColor(context, android.R.attr.textColorPrimary);
        // same color with a low alpha for crumbs after the current one
        fadedTextColor = (textColor & 0x00FFFFFF) | 0x20000000;
        paddingTop = Functions.dpToPx(0, context);
        paddingBottom = Functions.dpToPx(16, context);
        paddingLeft = Functions.dpToPx(16, context);
        paddingRight = Functions.dpToPx(16, context);
        layout = new LinearLayout(context);
        // The LinearLayout is the single direct child a HorizontalScrollView allows; all crumb and
        // divider views go into it.
        this.addView(layout);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d(this.getClass().getName(), "onSaveInstanceState()");
        Bundle bundle = new Bundle();
        bundle.putParcelable("viewState", super.onSaveInstanceState());
        bundle.putInt("currentIndex", current);
        // IDs and titles go into two arrays in the same order, and restore pairs them up by index.
        long[] ids = new long[breadcrumbs.size()];
        String[] titles = new String[breadcrumbs.size()];
        int i = 0;
        for (Breadcrumb breadcrumb : breadcrumbs) {
            ids[i] = breadcrumb.getID();
            titles[i] = breadcrumb.getTitle();
            i++;
        }
        bundle.putLongArray("breadcrumbIDs", ids);
        bundle.putStringArray("breadcrumbTitles", titles);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.d(this.getClass().getName(), "onRestoreInstanceState()");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("viewState"));
            long[] ids = bundle.getLongArray("breadcrumbIDs");
            String[] titles = bundle.getStringArray("breadcrumbTitles");
            if (bundle.containsKey("currentIndex") && ids != null && titles != null) {
                // current is set before the crumbs are re-added, so applyStyle in the loop styles
                // each crumb against the restored selection.
                current = bundle.getInt("currentIndex");
                for (int i = 0; i < ids.length; i++) {
                    add(new Breadcrumb(titles[i], ids[i]));
                    applyStyle(i);
                }
            }
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view's own state; the crumb TextViews are rebuilt from the bundle in
        // onRestoreInstanceState, so their state is not dispatched.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    public void add(Breadcrumb breadcrumb) {
        // A crumb added to an empty list becomes the root: it shows the home glyph instead of its
        // title and gets no leading divider.
        final boolean add_rootCrumb = breadcrumbs.isEmpty();
        final Context context = getContext();
        this.breadcrumbs.add(breadcrumb);
        // Adding the divider before the item keeps every item at an even child index.
        if (!add_rootCrumb) {
            TextView divider = new TextView(context);
            divider.setText("\u203A");
            divider.setTextAppearance(context, android.R.style.TextAppearance_Material_Medium);
            divider.setTextColor(textColor);
            layout.addView(divider);
        }
        TextView item = new TextView(context);
        item.setText(add_rootCrumb ? "\u2302" : breadcrumb.getTitle());
        item.setTextAppearance(context, android.R.style.TextAppearance_Material_Medium);
        item.setTextColor(textColor);
        item.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Taps go to onClick, which finds the crumb by comparing view identity.
        item.setOnClickListener(this);
        layout.addView(item);
    }

    /**
     * Scans only the crumbs after current; at the first whose ID is in the collection, that crumb
     * and all later ones are dropped. With 5 crumbs, current 1 and crumb 3 matching, j runs 5 then
     * 4, so two removeLast calls leave crumbs 0 to 2.
     */
    public void removeFromPath(Collection<Long> collection) {
        int i = current + 1;
        while (i < breadcrumbs.size()) {
            if (collection.contains(breadcrumbs.get(i).getID())) {
                for (int j = breadcrumbs.size(); j > i; j--)
                    removeLast();
                return;
            }
            i++;
        }
    }

    /**
     * Expects a non-empty trail; removes the last item view, then the divider before it, which the
     * root at child 0 does not have.
     */
    private void removeLast() {
        breadcrumbs.remove(breadcrumbs.size() - 1);
        int last = layout.getChildCount() - 1;
        layout.removeViewAt(last);
        if (last > 0)
            layout.removeViewAt(last - 1);
    }

    /**
     * Renames every crumb with a matching ID, not only the first one.
     */
    public void update(long breadcrumbID, String breadcrumbTitle) {
        for (int i = 0; i < breadcrumbs.size(); i++) {
            if (breadcrumbs.get(i).getID() == breadcrumbID) {
                breadcrumbs.get(i).setTitle(breadcrumbTitle);
                // items sit at even child indices, dividers in between; the root keeps its
                // home glyph, as in add
                ((TextView) layout.getChildAt(i * 2)).setText(i == 0 ? "\u2302" : breadcrumbTitle);
            }
        }
    }

    public void clear() {
        this.breadcrumbs.clear();
        layout.removeAllViews();
        current = -1;
    }

    /**
     * Resets the trail so that the given crumb is both root and current.
     */
    public void setRoot(Breadcrumb breadcrumb) {
        clear();
        add(breadcrumb);
        current = 0;
        applyStyle(current);
    }

    public void up() {
        // Does nothing at the root or on an empty trail; the crumb left behind keeps its view, now
        // faded, for a later down.
        if (current <= 0)
            return;
        applyStyle(--current);
        applyStyle(current + 1);
    }

    /**
     * Moves one level deeper: if the next forward crumb has this ID it is reused, otherwise all
     * forward crumbs are dropped and a new one is appended. With [A, B, C], current 0 and an ID
     * other than B's, crumbs 2 and 1 are removed and the trail becomes [A, new].
     */
    public void down(long breadcrumbID, String breadcrumbTitle) {
        current++;
        // The size check comes first so that get is never called past the end of the list.
        if (breadcrumbs.size() == current || breadcrumbs.get(current).getID() != breadcrumbID) {
            for (int i = breadcrumbs.size() - 1; i >= current; i--)
                removeLast();
            add(new Breadcrumb(breadcrumbTitle, breadcrumbID));
        }
        applyStyle(current - 1);
        applyStyle(current);
    }

    public Long getRootID() {
        if (!breadcrumbs.isEmpty()) {
            return breadcrumbs.get(0).getID();
        }
        return null;
    }

    public Long getCurrentID() {
        if (current >= 0)
            return breadcrumbs.get(current).getID();
        return null;
    }

    public String getCurrentTitle() {
        if (current >= 0)
            return breadcrumbs.get(current).getTitle();
        return null;
    }

    public boolean isRoot() {
        return current == 0;
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the item view at child index * 2; Typeface.create derives from the view's own
     * typeface, so the family stays and only the style changes.
     */
    private void applyStyle(int index) {
        TextView item = (TextView) layout.getChildAt(index * 2);
        if (index < current) {
            item.setTextColor(textColor);
            item.setTypeface(Typeface.create(item.getTypeface(), Typeface.NORMAL));
        }
        else {
            if (index == current) {
                item.setTextColor(textColor);
                item.setTypeface(Typeface.create(item.getTypeface(), Typeface.BOLD));
            }
            else {
                item.setTextColor(fadedTextColor);
                item.setTypeface(Typeface.create(item.getTypeface(), Typeface.NORMAL));
            }
        }
    }

    @Override
    public void onClick(View clicked) {
        // Matches the clicked view against the item views only, never dividers; tapping the
        // current crumb does nothing, and forward crumbs are kept.
        for (int i = breadcrumbs.size() - 1; i >= 0; i--) {
            if (layout.getChildAt(i * 2) == clicked) {
                if (i == current)
                    return;
                int min_index, max_index;
                if (i < current) {
                    min_index = i;
                    max_index = current;
                }
                else {
                    min_index = current;
                    max_index = i;
                }
                // current changes before the loop, so every crumb from the old to the new
                // selection is restyled against it; moving from 1 to 4 restyles crumbs 1 to 4.
                current = i;
                for (int j = min_index; j <= max_index; j++)
                    applyStyle(j);
                if (listener != null) {
                    listener.onItemClicked(breadcrumbs.get(current).getID());
                }
                return;
            }
        }
    }

}
