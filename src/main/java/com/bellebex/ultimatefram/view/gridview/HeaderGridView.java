/*
 * Lets caller-supplied views sit above the grid's items, each on a row of its own. setAdapter
 * wraps the caller's adapter in HeaderAdapter, which reserves one row of positions per header:
 * column 0 returns the header's FullWidthCell and the other columns return RowFiller views. The
 * offset for real items is the header count times columnsOf, so adding a header or changing the
 * column count notifies the adapter, and every item shifts. The package-visible cell classes and
 * columnsOf are also used by StickyHeaderGridView.
 */
package com.bellebex.ultimatefram.view.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可添加头部的GridView. 每个头部独占一整行(占满宽度), 排在所有条目之前.
 * 点击位置与getItemAtPosition都按含头部行的位置计算, 头部行不可点击
 */
public class HeaderGridView extends GridView {
    /**
     * Kept in the order added; header i owns the row of positions starting at i times the column
     * count.
     */
    private final List<FullWidthCell> headerCells = new ArrayList<>();
    /**
     * Null until setAdapter receives a non-null adapter; headers added before then are picked up
     * once the wrapper exists.
     */
    private HeaderAdapter headerAdapter;
    /** setNumColumns的值; AUTO_FIT时为负, 改用布局算出的列数 */
    private int requestedColumns;

    public HeaderGridView(Context context) {
        this(context, null);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        FullWidthCell cell = new FullWidthCell(getContext(), this);
        cell.addView(view);
        headerCells.add(cell);
        if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
    }

    public int getHeaderViewCount() {
        return headerCells.size();
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Also called from GridView's constructor, before this class's fields are set up.
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through as is; otherwise the wrapper is what GridView receives,
        // and it is kept for later notifications.
        super.setAdapter(headerAdapter = adapter == null ? null : new HeaderAdapter(adapter));
    }

    /**
     * An explicit count wins; AUTO_FIT or any other non-positive request falls back to the count
     * the grid has worked out. The floor of 1 keeps the division and modulo in HeaderAdapter from
     * ever seeing zero, for example before the first layout.
     */
    static int columnsOf(GridView grid, int requested) {
        int n = requested > 0 ? requested : grid.getNumColumns();
        return Math.max(n, 1);
    }

    /**
     * A cell that spans the grid's whole content width from column 0. GridView lays a cell out
     * at its measured width, so measuring wider than the column is enough; the cells after it
     * in the same row are empty fillers.
     */
    static class FullWidthCell extends FrameLayout {
        private final GridView grid;

        FullWidthCell(Context context, GridView grid) {
            super(context);
            this.grid = grid;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Before the grid has a width of its own, for example on the first measure, the cell
            // takes the size offered by the spec instead.
            int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width <= 0) width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as tall as the cell before it in the same row, so every cell of a row has
     * the row's height (GridView places the next row below the row's last cell).
     */
    static class RowFiller extends View {
        RowFiller(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                // Only a view with an earlier sibling copies a height; a filler that is its
                // parent's first child measures 0 tall. The earlier sibling must already have been
                // measured.
                if (index > 0) height = parent.getChildAt(index - 1).getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        static View obtain(View convertView, Context context) {
            // Only a recycled RowFiller is reused; any other convertView is ignored and a new
            // filler is made.
            View filler = convertView instanceof RowFiller ? convertView : new RowFiller(context);
            // Its row-mate may have changed, so a reused filler is measured again.
            filler.forceLayout();
            return filler;
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter source;

        HeaderAdapter(ListAdapter source) {
            this.source = source;
            // Forwards the source's change and invalidation events so that GridView re-reads the
            // shifted counts and positions.
            source.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerPositions() {
            // For example, 2 headers in 3 columns take positions 0 to 5, so item 0 of the source
            // is at position 6.
            return headerCells.size() * columnsOf(HeaderGridView.this, requestedColumns);
        }

        @Override
        public int getCount() {
            return headerPositions() + source.getCount();
        }

        @Override
        public Object getItem(int position) {
            int p = position - headerPositions();
            return p < 0 ? null : source.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            int p = position - headerPositions();
            return p < 0 ? -1 : source.getItemId(p);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false, or GridView would skip isEnabled and let header and filler positions
            // be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int p = position - headerPositions();
            return p >= 0 && source.isEnabled(p);
        }

        @Override
        public int getViewTypeCount() {
            // One extra type, numbered source.getViewTypeCount(), for the fillers beside each
            // header.
            return source.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // A negative p means the position falls inside a header row.
            int p = position - headerPositions();
            if (p >= 0) return source.getItemViewType(p);
            // Header cells are single views and are never recycled; their fillers are.
            return position % columnsOf(HeaderGridView.this, requestedColumns) == 0
                    ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : source.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = position - headerPositions();
            if (p >= 0) return source.getView(p, convertView, parent);
            int columns = columnsOf(HeaderGridView.this, requestedColumns);
            if (position % columns == 0) {
                // In 3 columns, position 3 is the first cell of header 1 (3 / 3), while positions
                // 4 and 5 are its fillers.
                FullWidthCell cell = headerCells.get(position / columns);
                // Forces a new measure so the cell picks up the grid's current width even when
                // GridView hands back the same view.
                cell.forceLayout();
                return cell;
            }
            return RowFiller.obtain(convertView, getContext());
        }
    }
}
