/*
 * Shows grouped entries as a grid in which each group's header stays painted at the top while its
 * group scrolls. setAdapter wraps an ItemIdAdapter in GroupedGridAdapter and any other adapter in
 * ListAdapterWrapper. SectionAdapter then flattens that GridAdapter into grid positions, with
 * parallel arrays recording each position's kind, the item or group it points to, and its group.
 * dispatchDraw reads those arrays to find the group of the first visible position and paints that
 * group's header over the list, pushing it up when the next header row comes within its height.
 * The bottom edge of the painted header is kept so that performItemClick can drop taps that began
 * on it.
 */
package com.bellebex.ultimatefram.view.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bellebex.ultimatefram.view.gridview.adapter.GridAdapter;
import com.bellebex.ultimatefram.view.gridview.adapter.GroupedGridAdapter;
import com.bellebex.ultimatefram.view.gridview.adapter.ItemIdAdapter;
import com.bellebex.ultimatefram.view.gridview.adapter.ListAdapterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组带粘合头部的GridView. ItemIdAdapter(如LayoutGridAdapter)的条目按行ID分组, 每组前面是占满一行的组头;
 * 滚动时当前组的组头停在顶部, 下一组的组头到达时把它顶上去. 其他ListAdapter不分组.
 * 点击位置与getItemAtPosition都按含组头行的位置计算, 组头行不可点击
 */
public class StickyHeaderGridView extends GridView {
    /**
     * Values stored in SectionAdapter.kinds; header and filler cells also take view types after
     * the source's own types.
     */
    private static final int KIND_ITEM = 0, KIND_HEADER = 1, KIND_FILLER = 2;

    private SectionAdapter sectionAdapter;
    private int requestedColumns;
    /**
     * Never added as a child: it is measured, laid out and drawn by hand in dispatchDraw, and
     * passed back to getGroupView to be reused.
     */
    private View pinnedView;
    /**
     * -1 forces dispatchDraw to ask the adapter for a new header view on the next frame.
     */
    private int pinnedGroup = -1;
    /** 当前画在顶部的组头的下边缘, 没有时为-1 */
    private int pinnedBottom = -1;
    /**
     * Recorded only on ACTION_DOWN, so performItemClick judges a tap by where it began.
     */
    private float downY;

    public StickyHeaderGridView(Context context) {
        this(context, null);
    }

    public StickyHeaderGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StickyHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Also called from GridView's constructor, before this class's fields are set up.
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
        // Header and filler positions depend on the column count, so the position arrays are
        // rebuilt.
        if (sectionAdapter != null) sectionAdapter.rebuild();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        GridAdapter grouped = adapter == null ? null
                : adapter instanceof ItemIdAdapter ? new GroupedGridAdapter((ItemIdAdapter) adapter)
                : new ListAdapterWrapper(adapter);
        // Drops the old adapter's header view so it is neither drawn nor offered for reuse.
        pinnedView = null;
        pinnedGroup = -1;
        super.setAdapter(sectionAdapter = grouped == null ? null : new SectionAdapter(grouped));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // A tap on the pinned header must not reach the item drawn beneath it.
        if (pinnedBottom > 0 && downY < pinnedBottom) return false;
        return super.performItemClick(view, position, id);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the pinned header covers the rows beneath it.
        super.dispatchDraw(canvas);
        // Reset on every frame so that an early return below leaves no stale area for
        // performItemClick to block.
        pinnedBottom = -1;
        SectionAdapter adapter = sectionAdapter;
        if (adapter == null || adapter.source.getGroupCount() == 0 || getChildCount() == 0) return;
        int first = getFirstVisiblePosition();
        // Guards against a first visible position that the current arrays do not cover.
        if (first < 0 || first >= adapter.kinds.length) return;
        int top = getPaddingTop();
        View firstChild = getChildAt(0);
        // The group's own header row is fully in view: nothing to pin.
        if (adapter.kinds[first] == KIND_HEADER && firstChild.getTop() >= top) return;
        // Fillers and items carry their group too, so any first position yields the group to pin.
        int group = adapter.groupOf[first];
        // Asks for a new view only when the group changes, passing the old one back for reuse.
        if (group != pinnedGroup || pinnedView == null) {
            pinnedView = adapter.source.getGroupView(group, pinnedView, this);
            pinnedGroup = group;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Exact content width, with the height left to the header view.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedView.getMeasuredHeight();
        // Laid out at the origin because the canvas is translated to where the header goes.
        pinnedView.layout(0, 0, width, height);
        // The next group's header pushes the pinned one up as it arrives.
        for (int i = 0; i < getChildCount() && first + i < adapter.kinds.length; i++) {
            int position = first + i;
            if (adapter.kinds[position] == KIND_HEADER && adapter.groupOf[position] != group) {
                // Example: with a header 40 tall and the next header row's top at 30, top becomes
                // -10, so the pinned header is drawn with 10 px above the view.
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        // Translates to the left padding and the computed top, and clips to the header's size so
        // nothing spills below it.
        canvas.translate(getPaddingLeft(), top);
        canvas.clipRect(0, 0, width, height);
        pinnedView.draw(canvas);
        canvas.restore();
        // Ends up 0 or less once the header has been pushed fully out, and performItemClick then
        // blocks nothing.
        pinnedBottom = top + height;
    }

    /**
     * Lays the grouped items out in rows: per group a header cell spanning the row plus fillers,
     * then the group's items, then fillers to finish the last row.
     */
    private class SectionAdapter extends BaseAdapter {
        private final GridAdapter source;
        /**
         * Parallel to refs and groupOf; build replaces all three together, so they always share
         * one length.
         */
        int[] kinds = new int[0];
        /** item index for items, group index for headers and fillers */
        int[] refs = new int[0];
        /**
         * The group index of each position; it stays 0 for every position when the source has no
         * groups.
         */
        int[] groupOf = new int[0];

        SectionAdapter(GridAdapter source) {
            this.source = source;
            source.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                }
            });
            build();
        }

        void rebuild() {
            build();
            // The group at a given position may now differ, so dispatchDraw fetches a new header
            // view.
            pinnedGroup = -1;
            notifyDataSetChanged();
        }

        private void build() {
            // Uses the same column rule as HeaderGridView, so an AUTO_FIT grid that has not been
            // laid out yet counts as one column.
            int columns = HeaderGridView.columnsOf(StickyHeaderGridView.this, requestedColumns);
            List<int[]> cells = new ArrayList<>();
            int groups = source.getGroupCount();
            if (groups == 0) {
                // Without groups, each item takes one position with no headers, and dispatchDraw
                // pins nothing.
                for (int i = 0; i < source.getCount(); i++) cells.add(new int[]{KIND_ITEM, i, 0});
            } else {
                // Groups take the items in adapter order, getGroupSize items each, so each
                // group's items should be adjacent in the adapter.
                int item = 0;
                for (int g = 0; g < groups; g++) {
                    // The header takes column 0 and fillers take the rest of its row, so the
                    // group's items begin on a new row.
                    cells.add(new int[]{KIND_HEADER, g, g});
                    for (int c = 1; c < columns; c++) cells.add(new int[]{KIND_FILLER, g, g});
                    int size = source.getGroupSize(g);
                    for (int i = 0; i < size; i++) cells.add(new int[]{KIND_ITEM, item++, g});
                    // Pads the group's last row. In 3 columns, a size of 7 leaves 1 item in the
                    // last row and adds 2 fillers, while sizes 6 and 0 add none; an empty group is
                    // just its header row.
                    int rest = (columns - size % columns) % columns;
                    for (int c = 0; c < rest; c++) cells.add(new int[]{KIND_FILLER, g, g});
                }
            }
            int[] k = new int[cells.size()], r = new int[cells.size()], gr = new int[cells.size()];
            for (int i = 0; i < cells.size(); i++) {
                k[i] = cells.get(i)[0];
                r[i] = cells.get(i)[1];
                gr[i] = cells.get(i)[2];
            }
            // The arrays are swapped in only after they are complete, so reads during the build
            // still see the previous layout.
            kinds = k;
            refs = r;
            groupOf = gr;
        }

        @Override
        public int getCount() {
            return kinds.length;
        }

        @Override
        public Object getItem(int position) {
            return kinds[position] == KIND_ITEM ? source.getItem(refs[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds[position] == KIND_ITEM ? source.getItemId(refs[position]) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false, or GridView would not consult isEnabled for header and filler
            // positions.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds[position] == KIND_ITEM && source.isEnabled(refs[position]);
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types: source.getViewTypeCount() for headers and one above that for
            // fillers, so header cells are recycled among themselves.
            return source.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            switch (kinds[position]) {
                case KIND_ITEM:
                    return source.getItemViewType(refs[position]);
                case KIND_HEADER:
                    return source.getViewTypeCount();
                default:
                    return source.getViewTypeCount() + 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (kinds[position]) {
                case KIND_ITEM:
                    return source.getView(refs[position], convertView, parent);
                case KIND_HEADER:
                    // A recycled convertView of the header type is reused, and its current child
                    // is offered to getGroupView as a view to reuse.
                    HeaderGridView.FullWidthCell cell = convertView instanceof HeaderGridView.FullWidthCell
                            ? (HeaderGridView.FullWidthCell) convertView
                            : new HeaderGridView.FullWidthCell(getContext(), StickyHeaderGridView.this);
                    View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                    View header = source.getGroupView(refs[position], old, cell);
                    // The cell's content is swapped only when getGroupView returns a different
                    // view than the one it was given.
                    if (header != old) {
                        cell.removeAllViews();
                        cell.addView(header);
                    }
                    // Forces a new measure so the cell spans the grid's current width.
                    cell.forceLayout();
                    return cell;
                default:
                    return HeaderGridView.RowFiller.obtain(convertView, getContext());
            }
        }
    }
}
