/*
 * Serves an expandable list from a list of group items plus a map from group index to that group's
 * child items. Rows are inflated or recycled through CommonViewHolder using either the group
 * layout or the child layout. Binding is left to the two abstract methods. Group and child ids are
 * plain positions, and ids are declared unstable.
 */
package com.bellebex.ultimatefram.view.listview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

public abstract class ExpandableGroupAdapter<T> extends BaseExpandableListAdapter {

    protected final Context context;
    protected final LayoutInflater inflater;
    private final List<T> groups;
    /**
     * Keyed by group position, not by group item; a group with no entry counts as having no
     * children.
     */
    private final Map<Integer, List<T>> childMap;
    private final int groupLayoutRes;
    private final int childLayoutRes;

    public ExpandableGroupAdapter(Context context, List<T> groups, Map<Integer, List<T>> childMap,int groupLayoutRes, int childLayoutRes) {
        this.context = context;
        this.groups = groups;
        this.childMap = childMap;
        this.groupLayoutRes = groupLayoutRes;
        this.childLayoutRes = childLayoutRes;
        this.inflater = LayoutInflater.from(this.context);
    }
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The map is read twice, and a missing or null list gives 0. For example, with {0: [a,
        // b]}, group 0 has 2 children and group 1 has 0.
        return childMap.get(groupPosition) == null ? 0 : childMap.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads the mapped list directly. getChildrenCount reports 0 for unmapped groups, so the
        // widget asks only for children of groups that have a list.
        return childMap.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses only the child position, so children in different groups share ids; hasStableIds
        // returning false tells the widget not to rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CommonViewHolder holder = createHolder(convertView, parent, groupLayoutRes);
        bindGroupView(getGroup(groupPosition), holder, groupPosition, isExpanded);
        return holder.getRootView();
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
       final CommonViewHolder holder = createHolder(convertView, parent, childLayoutRes);
       bindChildView(getChild(groupPosition, childPosition), holder, groupPosition, childPosition, isLastChild);
        return holder.getRootView();
    }

    private CommonViewHolder createHolder(View convertView, ViewGroup parent, int layout) {
        // layout is used only when convertView is null; a recycled view keeps the holder and
        // layout it was created with.
        return CommonViewHolder.get(inflater, convertView, parent, layout, null);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected abstract void bindGroupView(Object item, CommonViewHolder holder, int groupPosition, boolean isExpanded);

    protected abstract void bindChildView(Object item, CommonViewHolder holder, int groupPosition, int childPosition, boolean isLastChild) ;
}
