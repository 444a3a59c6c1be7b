/*
 * Lays an UltimateMaterialRecyclerView from a layout file under a LetterSideBar pinned to the
 * right edge and centred vertically. Touching a letter on the bar calls onLetterChanged, which
 * looks up the first list item whose "ultimate_side" value begins with that letter and scrolls the
 * list there. The lookup only works when the list's adapter is a HeaderFooterListAdapter whose
 * items are maps; otherwise the letter is ignored.
 */
package com.bellebex.ultimatefram.view.recycleview;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;

import java.util.List;
import java.util.Map;

public class LetterIndexLayout extends RelativeLayout implements LetterSideBar.OnLetterChangedListener {
    private UltimateMaterialRecyclerView recyclerView;
    private LetterSideBar letterSideBar;

    public LetterIndexLayout(Context context) {
        this(context, null);
    }

    public LetterIndexLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterIndexLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The inflated recycler view is added first, so the side bar added afterwards is drawn on
        // top of it.
        LayoutInflater.from(getContext()).inflate(R.layout.lay_simple_material_ultimate_recycle_view, this);
        recyclerView = (UltimateMaterialRecyclerView) findViewById(R.id.ultimate_recycler_view);
        letterSideBar = new LetterSideBar(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        letterSideBar.setLayoutParams(params);
        addView(letterSideBar);
        letterSideBar.setOnLetterChangedListener(this);
    }

    @Override
    public void onLetterChanged(String letter) {
        // The bar reports one-character strings, so the first char is the whole letter.
        int position = findPositionByLetter(letter.charAt(0));
        if (position != -1) {
            recyclerView.getLayoutManager().scrollToPosition(position);
        }
    }

    /**
     * Returns the index of the first matching item in the adapter's items list, or -1. For
     * example, with "ultimate_side" values Apple, Bob, Bill, the letter 'B' gives 1.
     * onLetterChanged passes this index to scrollToPosition unchanged.
     */
    public int findPositionByLetter(int letter) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof HeaderFooterListAdapter) {
            HeaderFooterListAdapter letterAdapter = (HeaderFooterListAdapter) adapter;
            // The unchecked cast assumes map items; items of another type fail with
            // ClassCastException in the loop.
            List<Map<String, Object>> items = (List<Map<String, Object>>) letterAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                // The char returned by getFirstLetter is widened to int for comparison with the
                // letter passed in.
                if (ValueUtils.getFirstLetter(items.get(i).get("ultimate_side")).charAt(0) == letter) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The side bar ignores a list whose letters it already holds.
     */
    public void setLetters(List<Character> letters) {
        letterSideBar.addLetters(letters);
    }

    public void setLetterColor(@ColorInt int color) {
        letterSideBar.setLetterColor(color);
    }

    public void setLetterSize(float size) {
        letterSideBar.setLetterSize(size);
    }
}
