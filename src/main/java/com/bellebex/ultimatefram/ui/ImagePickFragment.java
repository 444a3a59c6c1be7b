/*
 * Shows image thumbnails in a three-column grid and collects the chosen file paths into
 * selectedPaths, which convertItem, the bottom buttons and the drag logic all read and change. The
 * first onHiddenChanged loads JPEG and PNG photos from the last month in onBackground. Later calls
 * show the album whose data AlbumListFragment passed in arguments. In single mode a tap returns
 * the path at once. Otherwise taps toggle items, a long press followed by a drag selects a range
 * with edge auto-scroll, Preview opens DisplayImageActivity, and Finish returns the list as a
 * string list extra named pickImage.
 */
package com.bellebex.ultimatefram.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImagePickFragment extends BaseRecyclerFragment implements View.OnClickListener, HeaderFooterListAdapter.OnItemClickListener {

    /**
     * Full paths in the order they were chosen. The same list is sent as the result and as the
     * preview data. It is created in initEvent, so it is null before then.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Upper bound on selectedPaths, taken from i_max_select, or 9 when that is absent.
     */
    private int maxSelect;
    /**
     * Adapter position the finger last reached while dragging, or -1 before any move. selectRange
     * uses it as the previous end of the range.
     */
    private int lastDragPosition = -1;
    /**
     * False until the first onHiddenChanged has started the recent-photos load.
     */
    private boolean recentLoaded;
    private boolean isSingle;
    private TextView previewButton;
    private TextView finishButton;
    /**
     * True until the album list is first opened. Only that first opening gets the current items as
     * L_data.
     */
    private boolean albumDataPending = true;
    /**
     * Static so that AlbumListFragment.convertItem can use it. It is built in initEvent, before
     * that list can be opened from here.
     */
    static DisplayImageOptions imageOptions;


    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        // The title is set in onHiddenChanged, since it depends on which album is shown.
        setFlexRightText(android.R.string.cancel);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_photo_album_item;
    }


    @Override
    public View setCustomContentView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lay_simple_ultimate_refresh_recycle_view, linearLayout, false);
        // The list gets height 0 with weight 1, so it fills whatever space the divider and button
        // bar leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        view.setLayoutParams(params);
        linearLayout.addView(view);
        // initEvent checks isSingle too, so it relies on this method having run first. In single
        // mode no divider or buttons are built, and both button fields stay null.
        isSingle = (Boolean) getArgument("b_isSingle").get("b_isSingle");
        if (!isSingle) {
            View v = new View(getContext());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(1.0f));
            v.setLayoutParams(dividerParams);
            v.setBackgroundResource(R.color.c_c9c9c9);
            linearLayout.addView(v);

            previewButton = new TextView(getContext());
            finishButton = new TextView(getContext());

            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setBackgroundColor(Color.WHITE);
            layout.setPadding((int) ScreenInfo.dpToPx(14), (int) ScreenInfo.dpToPx(13), (int) ScreenInfo.dpToPx(14), (int) ScreenInfo.dpToPx(13));
            RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            previewButton.setText(R.string.text_preview);
            previewButton.setTextColor(getResources().getColorStateList(R.color.bg_selector_status_676767_to_c9c9c9));
            previewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            previewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            previewButton.setLayoutParams(previewParams);
            previewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(45.0f));
            // Both buttons start disabled because nothing is selected yet. updateButtons keeps
            // them in step with the selection.
            setEnable(previewButton, false);

            finishButton.setText(R.string.text_finish);
            finishButton.setTextColor(getResources().getColorStateList(R.color.bg_selector_status_18b4ed_to_8bd9f6));
            RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            finishParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            finishParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            finishButton.setLayoutParams(finishParams);
            finishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(45.0f));
            setEnable(finishButton, false);

            layout.addView(previewButton);
            layout.addView(finishButton);
            linearLayout.addView(layout);
            setOnClick(this, previewButton, finishButton);
        }
        return linearLayout;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // maxSelect falls back to 9 when there are no arguments or no i_max_select.
        maxSelect = getArguments() != null ? getArguments().getInt("i_max_select", 9) : 9;
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        removeCurrentItemDecoration();
        setOnItemClickListener(this);
        Resources resources = getResources();
        ColorDrawable drawable = new ColorDrawable(resources.getColor(R.color.c_e5e5e5));
        DisplayImageOptions delOption = ImageLoader.getDefaultOptions();
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder().cloneFrom(delOption);
        // Each placeholder id is set to 0 before its drawable, which clears any id cloned from the
        // defaults. Universal Image Loader prefers a non-zero id over a drawable.
        optionsBuilder.showImageOnLoading(0);
        optionsBuilder.showImageOnLoading(drawable);
        optionsBuilder.showImageForEmptyUri(0);
        optionsBuilder.showImageForEmptyUri(drawable);
        optionsBuilder.showImageOnFail(0);
        optionsBuilder.showImageOnFail(resources.getDrawable(R.drawable.icon_image_fail));
        imageOptions = optionsBuilder.build();
        selectedPaths = new ArrayList<>();
        if (!isSingle) {
            // Drag selection and the disabled change animation apply only in multi mode, where
            // selection changes call notifyItemChanged often. Without this, each change would
            // cross-fade.
            addOnItemTouchListener(new DragSelectListener());
            RecyclerView.ItemAnimator itemAnimator = getRecyclerView().getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
        }
        // Called directly to run the first load, since recentLoaded is still false.
        onHiddenChanged(false);
    }

    @Override
    public void onLeftClickListener() {
        final AlbumListFragment fragment = new AlbumListFragment();
        // Only the first opening passes the current items as L_data, with a null or empty list
        // replaced by a new empty one. Later openings pass none, so that list's recent entry gets
        // a count of 0.
        if (albumDataPending) {
            albumDataPending = false;
            final List items = getAdapter().getItems();
            fragment.setArgument(new String[]{"L_data"}, new Object[]{ValueUtils.isListEmpty(items) ? new ArrayList<>() : items});
        }
        replaceFragment(fragment, false);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back opens the album list instead of leaving.
            onLeftClickListener();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRightClickListener() {
        // Cancel uses the base class's left-click handling, because this class's own
        // onLeftClickListener opens the album list.
        super.onLeftClickListener();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Any stale drag position is dropped whenever visibility changes.
        resetDragPosition();
        if (!recentLoaded) {
            setFlexTitle(R.string.text_recent_photos);
            run(0);
            recentLoaded = true;

        } else {
            // Later calls take the title from s_dir_name. Only when shown do they rebuild the grid
            // from L_data and s_dir_path.
            final Object s_dir_name = getArgument("s_dir_name").get("s_dir_name");
            setFlexTitle((String) s_dir_name);
            if (!hidden) {
                Map<String, Object> argument = getArgument("L_data", "s_dir_path");
                final String dirPath = (String) argument.get("s_dir_path");
                List items = (List) argument.get("L_data");
                // Directory albums hold only file names, so full paths are rebuilt. The recent
                // album already holds imagePath maps and is used as it is.
                if (!s_dir_name.equals(getString(R.string.text_recent_photos)))  {
                    List<Map<String, String>> dir = new ArrayList<>();
                    Iterator<Map<String, Object>> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> next = iterator.next();
                        Map<String, String> imageItem = new HashMap<>();
                        // With root /sdcard, dirPath /DCIM/Camera and name a.jpg, the path is
                        // /sdcard/DCIM/Camera/a.jpg. Without the flag, the root part is empty.
                        String path = String.format("%s%s/%s", (boolean)next.get("b_is_from_root") ? AlbumListFragment.externalStoragePath : "", dirPath, next.get(MediaStore.Images.Media.DATA));
                        imageItem.put("imagePath", path);
                        dir.add(imageItem);
                    }
                    items = dir;
                }
                getAdapter().setItems(items, true);
            }
        }
    }


    private void resetDragPosition() {
        lastDragPosition = -1;
    }

    @Override
    public void onBackground(int what, Object... o) {
        // Without read permission on API 23 and above, a message is sent and the grid stays empty.
        if (Build.VERSION.SDK_INT >= 23 && getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            sendMessage(null, getString(R.string.text_please_open_the_memory_permission), null, 94208);
            return;
        }
        FileUtils.scanExternalStorage();
        // Only DATA is projected, so getString(0) is the file path. Rows come newest first.
        // date_modified is in epoch seconds; photos of the last month, JPEG or PNG.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        Cursor query = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, "(mime_type = ? or mime_type = ?) and date_modified >= ?", new String[]{"image/jpeg", "image/png", String.valueOf(monthAgo.getTimeInMillis() / 1000)}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (query == null) {
            return;
        }
        final List<Map<String, String>> data = new ArrayList<>();
        // On an empty cursor, moveToFirst fails and leaves it after the last row, so data stays
        // empty.
        query.moveToFirst();
        while (!query.isAfterLast()) {
            Map<String, String> map = new HashMap<>();
            // Rows are not checked for existence. Each becomes a map holding only imagePath, the
            // shape that convertItem and addRecentAlbum read.
            map.put("imagePath", query.getString(0));
            data.add(map);
            query.moveToNext();
        }
        query.close();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                insertAllData(data, true);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Preview sends the current selection in review mode, and its result comes back in
        // onActivityResult.
        if (v == previewButton) {
            startActivityForResult(DisplayImageActivity.class,
                    new String[]{"s_display_mode", "s_data_type", "c_data", "i_load_type"},
                    new Object[]{"review", "data_list", selectedPaths, ImageLoader.ImageSource.STORAGE.ordinal()},
                    563);
        } else {
            // Any other click is Finish, the only other view given this listener. It returns
            // selectedPaths as the result.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pickImage", selectedPaths);
            setActivityResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked. RESULT_OK from the preview is passed through as this
        // picker's result. Any other code restores the selection the preview sent back, redraws
        // every item and refreshes the buttons.
        switch (resultCode) {
            case Activity.RESULT_OK:
                setActivityResult(Activity.RESULT_OK, data);
                break;
            default:
                if (data != null) {
                    selectedPaths.clear();
                    selectedPaths.addAll(data.getStringArrayListExtra("pickImage"));
                    getAdapter().notifyItemRangeChanged(0, getAdapter().getAdapterItemCount());
                }
                updateButtons();
                break;
        }

    }

    @Override
    public void onRecycleItemClickListener(Object adapter, View view, int position, long id, int viewType) {
        // The first argument is the tapped item's map, not an adapter.
        final String asString = (String) ((Map<String, Object>) adapter).get("imagePath");
        // Single mode returns the tapped path right away; setActivityResult also closes the picker.
        if (isSingle) {
            Intent intent = new Intent();
            selectedPaths.add(asString);
            intent.putStringArrayListExtra("pickImage", selectedPaths);
            setActivityResult(Activity.RESULT_OK, intent);
        } else {
            toggleSelection(position);
        }
    }


    /**
     * Enables both buttons exactly when something is selected. toggleSelection, selectRange and
     * onActivityResult call it after changing the selection.
     */
    public void updateButtons() {
        if (selectedPaths.size() > 0) {
            setEnable(previewButton, true);
            setEnable(finishButton, true);
        } else {
            setEnable(previewButton, false);
            setEnable(finishButton, false);
        }
    }

    @Override
    public void convertItem(Object data, ItemViewHolder holder, int position) {
        Map<String, Object> asMap = (Map) data;
        ImageView imageView = (ImageView) holder.findView(R.id.iv_img);
        String asString = (String) asMap.get("imagePath");
        // Holders are reused, so the pick marker is cleared first. The else branch then only has
        // to drop the tint.
        holder.setBitmapAt(R.id.iv_item_pick, (Bitmap) null);
        holder.loadImageAt(asString, R.id.iv_img, ImageLoader.ImageSource.STORAGE, null, imageOptions);
        ImageView imageView1 = (ImageView) holder.findView(R.id.iv_item_pick);
        // Selected items get the check icon and a tint, matched by path rather than by position.
        if (selectedPaths.contains(asString)) {
            imageView1.setImageResource(R.drawable.icon_image_select);
            imageView.setColorFilter(getResources().getColor(R.color.c_jumbo));
        } else {
            imageView.setColorFilter(null);
        }
    }

    /**
     * Deselects a selected path, or adds it unless refuseWhenFull reports the cap. On refusal,
     * nothing is redrawn.
     */
    private void toggleSelection(int position) {
        final String asString = (String) ((Map) getAdapter().getItems().get(position)).get("imagePath");
        if (selectedPaths.contains(asString)) {
            selectedPaths.remove(asString);
        } else {
            if (refuseWhenFull()) {
                return;
            }
            selectedPaths.add(asString);
        }
        updateButtons();
        getAdapter().notifyItemChanged(position);
    }

    /**
     * With maxSelect 9 and nine paths chosen, the check passes, a message naming 9 is shown and
     * true is returned. Callers check it before each add.
     */
    private boolean refuseWhenFull() {
        if (selectedPaths.size() >= maxSelect) {
            UiHandler.sendMessage(UiHandler.UiMessage.create(null,
                    getString(R.string.text_f_max_images, maxSelect), null), 94208);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Handles long-press drag selection. A long press sets the anchor and starts intercepting
     * touches. Each move selects from the anchor to the item under the finger and clears items the
     * range no longer covers. Holding near the top or bottom edge scrolls the list.
     */
    private class DragSelectListener implements RecyclerView.OnItemTouchListener {

        /**
         * Edge zone of 56 dp in pixels, for example 168 at density 3. bottomEdge is the view
         * height minus this.
         */
        private final int scrollZonePx = (int) (Resources.getSystem().getDisplayMetrics().density * 56.0F);
        private final Vibrator vibrator;
        private boolean longPressed;
        private int anchorPosition;
        private final GestureDetectorCompat gestureDetector;
        private boolean autoScrollUp;
        private boolean autoScrollDown;
        private int topEdge, bottomEdge;
        private int scrollSpeed;
        /**
         * Re-posts itself every 25 ms while either scroll flag is set. Clearing both flags ends
         * the loop at its next run.
         */
        private final Runnable autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoScrollUp || autoScrollDown) {
                    autoScroll(scrollSpeed);
                    UiHandler.postDelayed(this, 25);
                }
            }
        };

        DragSelectListener() {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            gestureDetector = new GestureDetectorCompat(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(final MotionEvent e) {
                            longPressed = true;
                            // The pattern waits 100 ms, vibrates for 200 ms and pauses 300 ms. The
                            // -1 means no repeat.
                            vibrator.vibrate(new long[]{100, 200, 300}, -1);
                            final RecyclerView rv = getRecyclerView();
                            View view = rv.findChildViewUnder(e.getX(), e.getY());
                            boolean handled = view != null;
                            if (!handled) return;
                            // The anchor equals the position, and lastDragPosition is -1 after
                            // onDown. So selectRange reaches expandRange over that single position
                            // and selects the pressed item.
                            final int position = rv.getChildAdapterPosition(view);
                            anchorPosition = position;
                            selectRange(anchorPosition, position);
                        }

                        @Override
                        public boolean onDown(MotionEvent e) {
                            // Each new gesture starts unpressed, with no previous drag position.
                            longPressed = false;
                            resetDragPosition();
                            return super.onDown(e);
                        }
                    });

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every event feeds the detector. Once a long press fires, returning true routes the
            // rest of the gesture to onTouchEvent instead of to scrolling.
            gestureDetector.onTouchEvent(e);
            final int height = rv.getHeight();
            // topEdge is 20 px above the view, so upward auto-scroll needs the finger dragged past
            // the top.
            topEdge = -20;
            bottomEdge = height - scrollZonePx;

            return longPressed;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            switch (MotionEventCompat.getActionMasked(e)) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling stops auto-scroll. longPressed stays set until the
                    // next down.
                    stopAutoScroll();
                    break;
                case MotionEvent.ACTION_MOVE:
                    View view = rv.findChildViewUnder(e.getX(), e.getY());
                    if (view != null) {
                        final int position = rv.getChildAdapterPosition(view);
                        // selectRange runs only when the finger reaches a new item.
                        // lastDragPosition is updated after it, so selectRange still sees the
                        // previous end.
                        if (position != RecyclerView.NO_POSITION && lastDragPosition != position) {
                            selectRange(anchorPosition, position);
                            lastDragPosition = position;
                        }
                    }
                    // Edge scrolling is checked on every move. The selection only catches up with
                    // a scroll on the next move.
                    handleEdgeScroll(e);
                    break;
            }
        }

        private void stopAutoScroll() {
            UiHandler.removeRunnable(autoScrollRunnable);
            autoScrollUp = autoScrollDown = false;
        }

        private void autoScroll(int speed) {
            // Speed is clamped to 28 px per 25 ms tick in either direction.
            final int scrollY = (speed > 0) ? Math.min(speed, 28) : Math.max(speed, -28);
            getRecyclerView().scrollBy(0, scrollY);
        }

        private void handleEdgeScroll(final MotionEvent e) {
            final int y = (int) e.getY();
            if (y < topEdge) {
                // The runnable is posted only when scrolling starts, so repeated moves do not
                // stack copies. Later moves only change the speed.
                if (!autoScrollUp) {
                    autoScrollUp = true;
                    UiHandler.removeRunnable(autoScrollRunnable);
                    UiHandler.postDelayed(autoScrollRunnable, 25);
                }

                // Speed is a third of the distance past the edge. A y of -50 with topEdge -20
                // gives -10, and bottomEdge 1000 with y 1060 gives 20. A y of 1200 gives 66, which
                // autoScroll cuts to 28.
                scrollSpeed = -(topEdge - y) / 3;
            } else if (y > bottomEdge) {
                if (!autoScrollDown) {
                    autoScrollDown = true;
                    UiHandler.removeRunnable(autoScrollRunnable);
                    UiHandler.postDelayed(autoScrollRunnable, 25);
                }
                scrollSpeed = (y - bottomEdge) / 3;
            } else {
                UiHandler.removeRunnable(autoScrollRunnable);
                autoScrollDown = autoScrollUp = false;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * start is the anchor, end is the item under the finger, and previousEnd is the last
         * position reached, or end when there is none. Crossing the anchor downward or upward goes
         * to extendDownward or extendUpward. Staying below the anchor goes to expandRange, staying
         * above it goes to shrinkRange, and landing on it goes to dispatchRange.
         */
        private void selectRange(int start, int end) {
            final List<Map<String, Object>> items = getAdapter().getItems();
            boolean isScrollDown = end - start > 0;
            boolean isScrollUp = end - start < 0;
            boolean scrollDownUnreached = (lastDragPosition == -1 ? end : lastDragPosition) < start && end > start;
            boolean scrollUpUnreached = (lastDragPosition == -1 ? end : lastDragPosition) > start && end < start;
            Logger.debug((lastDragPosition == -1 ? end : lastDragPosition) + "----(" + start + "," + end + ")");
            final int previousEnd = lastDragPosition == -1 ? end : lastDragPosition;
            if (scrollDownUnreached) {
                extendDownward(items, start, end, previousEnd);
            } else if (scrollUpUnreached) {
                extendUpward(items, start, end, previousEnd);
            } else if (isScrollDown) {
                expandRange(items, start, end, previousEnd);
            } else if (isScrollUp) {
                shrinkRange(items, start, end, previousEnd);
            } else
                dispatchRange(items, start, end, previousEnd);
            updateButtons();
        }

        /**
         * The previous end was above the anchor. Positions from previousEnd up to the anchor are
         * deselected, and the anchor through end are selected. Anchor 5, previous 2, end 7: 2 to 4
         * are cleared and 5 to 7 selected.
         */
        private void extendDownward(final List<Map<String, Object>> items, int start, int end, int previousEnd) {
            int del = start - previousEnd;
            int firstClamped = start - del;
            for (int i = firstClamped; i <= end; i++) {
                String asString = (String) items.get(i).get("imagePath");
                if (i < firstClamped + del) {
                    selectedPaths.remove(asString);
                    continue;
                }
                if (selectedPaths.contains(asString)) continue;
                if (refuseWhenFull()) continue;
                selectedPaths.add(asString);
            }
            getAdapter().notifyItemRangeChanged(firstClamped, end + 1);
        }

        /**
         * The previous end was below the anchor. The positions from end through the anchor are
         * selected, and those past the anchor up to previousEnd are deselected. Anchor 5, previous
         * 8, end 3: 3 to 5 are selected and 6 to 8 cleared.
         */
        private void extendUpward(final List<Map<String, Object>> items, int start, int end, int previousEnd) {
            for (int i = end; i <= previousEnd; i++) {
                String asString = (String) items.get(i).get("imagePath");
                if (i > start) {
                    selectedPaths.remove(asString);
                    continue;
                }
                if (selectedPaths.contains(asString)) continue;
                if (refuseWhenFull()) continue;
                selectedPaths.add(asString);
            }
            getAdapter().notifyItemRangeChanged(end, previousEnd + 1);
        }

        /**
         * The finger is back on the anchor. A previous end above it goes to shrinkRange, which
         * clears previousEnd up to the anchor. Otherwise expandRange clears the anchor plus one
         * through previousEnd and keeps the anchor. Anchor 5, previous 2: 2 to 4 are cleared.
         */
        private void dispatchRange(final List<Map<String, Object>> items, int start, int end, int previousEnd) {
            if (start > previousEnd) {
                shrinkRange(items, start, end, previousEnd);
            } else if (previousEnd >= end) {
                expandRange(items, start, end, previousEnd);
            }
        }

        /**
         * Handles a range above the anchor. If the finger moved back toward the anchor, del is
         * that distance, and items from previousEnd to just before end are cleared: anchor 8,
         * previous 3, end 5 clears 3 and 4. Otherwise end through the anchor are selected, walking
         * from the anchor toward lower positions.
         */
        private void shrinkRange(List<Map<String, Object>> items, int start, int end, int previousEnd) {
            int del = end > previousEnd ? end - previousEnd : 0;
            if (del > 0) {
                for (int i = Math.abs(end - del); i <= start; i++) {
                    String asString = (String) items.get(i).get("imagePath");
                    if (i < end) {
                        selectedPaths.remove(asString);
                    }
                }
                getAdapter().notifyItemRangeChanged(end - del, del);
            } else {
                for (int i = start; i >= Math.abs(end - del); i--) {
                    String asString = (String) items.get(i).get("imagePath");
                    if (!refuseWhenFull() && !selectedPaths.contains(asString))
                        selectedPaths.add(asString);
                }
                getAdapter().notifyItemRangeChanged(end, (start - end) + 1 + del);
            }
        }

        /**
         * Handles a range below the anchor. The anchor through end are selected, and if the finger
         * moved back from further down, the del items past end are cleared. Anchor 2, previous 6,
         * end 4: 2 to 4 are selected, 5 and 6 cleared, and five items from 2 redrawn.
         */
        private void expandRange(final List<Map<String, Object>> items, int start, int end, int previousEnd) {
            int del = previousEnd > end ? previousEnd - end : 0;
            for (int i = start; i <= end + del; i++) {
                String asString = (String) items.get(i).get("imagePath");
                if (i > end) {
                    selectedPaths.remove(asString);
                    continue;
                }
                if (selectedPaths.contains(asString)) continue;
                if (refuseWhenFull()) continue;
                selectedPaths.add(asString);
            }
            getAdapter().notifyItemRangeChanged(start, (end - start) + 1 + del);
        }

    }
}
