/*
 * Builds the two-level data behind an expandable list that lets the user show or hide map layers.
 * The constructor calls group(), which walks the app's layer configs in order. Offline layers all
 * go into one fixed group. Every other layer goes into the group named by the category of the
 * operational-layer service with the same id. Each config is matched to a live map Layer by URL
 * through getMapLayer. mGroup holds the group names and mChild holds the layer list at the same
 * index; the view methods read both and toggle Layer visibility on click.
 */
package com.lorrilia.gispolling.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilia.gispolling.R;
import com.esri.android.map.Layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.Configuration;
import org.dalnono.leas.entity.Service;

/**
 * 分组图层控制适配器。
 */
public class GroupLayerAdapter extends BaseExpandableListAdapter {



    private static final String OFFLINE_GROUP_NAME = "离线地图";// 离线图层分为一组
    private LayoutInflater inflater;
    private List<String> mGroup;
    /**
     * Child lists, index-aligned with mGroup: mChild.get(i) holds the layers shown under
     * mGroup.get(i).
     */
    private List<List<Layer>> mChild;
    private List<LayerConfig> applylayers;//应用图层配置
    private Context mContext;
    /**
     * Live map layers that getMapLayer searches by URL for each config entry.
     */
    private Layer[] layers;
    private Config config;
    private Configuration configuration;
    /**
     * Operational-layer services, read from the configuration on the first getGroupName call and
     * reused for later lookups.
     */
    private List<Service> services;//业务图层服务
    /**
     * Scratch map from group name to its layer list, filled during group() and then copied into
     * mChild in group order.
     */
    private Map<String, List<Layer>> tempData;

    public GroupLayerAdapter(Layer[] layers, Config config, Context context) {
        this.layers = layers;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.config = config;
        this.applylayers = config.getLayers();
        this.configuration = config.getConfiguration();
        // group() is called only here, so the groups reflect the configs and layers passed at
        // construction.
        this.group();
    }

    /**
     * 分组
     */
    private void group() {
        if (mGroup == null) {
            mGroup = new ArrayList<String>();
        } else {
            mGroup.clear();
        }
        if (mChild == null) {
            mChild = new ArrayList<List<Layer>>();
        } else {
            mChild.clear();
        }
        // With no layers or no configs the adapter reports zero groups.
        if (this.layers == null || applylayers == null) {
            return;
        }
        if (tempData == null) {
            tempData = new HashMap<String, List<Layer>>();
        } else {
            tempData.clear();
        }
        for (LayerConfig lc : applylayers) {// 从应用配置文件中取得图层
            //如果是离线地图
            LayerType type = lc.getLayerType();
            // Offline layers share one group whichever service they belong to.
            if (type.equals(LayerType.Offline)) {
                if (!mGroup.contains(OFFLINE_GROUP_NAME)) {
                    mGroup.add(OFFLINE_GROUP_NAME);
                }
                if (tempData.containsKey(OFFLINE_GROUP_NAME)) {
                    List<Layer> layers = tempData.get(OFFLINE_GROUP_NAME);
                    Layer layer = getMapLayer(lc);
                    // The contains check keeps a Layer matched by two configs from appearing twice
                    // in one group.
                    if (layer != null && !layers.contains(layer)) {
                        layers.add(layer);
                    }
                } else {
                    List<Layer> layers = new ArrayList<Layer>();
                    Layer layer = getMapLayer(lc);
                    // A config with no matching layer still creates its group, which can then have
                    // no children.
                    if (layer != null) {
                        layers.add(layer);
                    }
                    tempData.put(OFFLINE_GROUP_NAME, layers);
                }
            } else {
                String groupName = getGroupName(lc.getId());//其他图层
                // Configs whose id matches no service are dropped, so their layers appear in no
                // group.
                if (groupName != null) {
                    if (!mGroup.contains(groupName)) {
                        mGroup.add(groupName);
                    }
                    if (tempData.containsKey(groupName)) {
                        List<Layer> layers = tempData.get(groupName);
                        Layer layer = getMapLayer(lc);
                        if (layer != null && !layers.contains(layer)) {
                            layers.add(layer);
                        }
                    } else {
                        List<Layer> layers = new ArrayList<Layer>();
                        Layer layer = getMapLayer(lc);
                        if (layer != null) {
                            layers.add(layer);
                        }
                        tempData.put(groupName, layers);
                    }

                }
            }
        }
        // Groups keep the order in which their first config appeared. For example, configs with
        // categories B, A, B give groups [B, A], and mChild gets the two lists at the same
        // indexes.
        for (int i = 0; i < mGroup.size(); i++) {//填充二级分组
            String gName = mGroup.get(i);
            List<Layer> layers = tempData.get(gName);
            mChild.add(i, layers);
        }
    }

    /**
     * Returns the category of the first service whose id equals the given id, or null when none
     * match.
     */
    private String getGroupName(String id) {
        String groupName = null;
        if (services == null) {
            services = configuration.getMap().getOperationalLayers();
        }
        for (Service s : services) {
            if (s.getId().equals(id)) {
                groupName = s.getCategory();
                return groupName;
            }
        }
        return groupName;
    }

    private Layer getMapLayer(LayerConfig lc) {
        Layer layer = null;
        Layer containing = null;
        for (int i = 0; i < layers.length; i++) {
            layer = layers[i];
            if (lc.getUrl().equals(layer.getUrl()) || ("file:///" + lc.getUrl()).equals(layer.getUrl())) {
                return layer;
            }
            // a URL that only holds the config's URL is taken when no layer has it exactly
            if (containing == null && layer.getUrl().contains(lc.getUrl())) {
                containing = layer;
            }
        }
        return containing;
    }

    @Override
    public int getGroupCount() {
        return mGroup != null ? mGroup.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Relies on mChild having one list per group, which group() ensures by adding one entry
        // for each group name.
        return mChild != null ? mChild.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup != null ? mGroup.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mGroup != null && mChild != null) {
            return mChild.get(groupPosition).get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; with hasStableIds false the list does not rely on them across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;

        // Rows are recycled: a new row is inflated and its child views are cached in a GroupHolder
        // tag, and a reused row gets the holder back from its tag.
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.layer_group_item_layout, null);
            holder.expendBtn = (ImageView) convertView.findViewById(R.id.expendBtn);
            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // The arrow image is set on every bind, because a recycled row may still show the other
        // state.
        if (isExpanded) {
            holder.expendBtn.setBackgroundResource(R.drawable.expend_pressed);
        } else {
            holder.expendBtn.setBackgroundResource(R.drawable.expend_normal);
        }
        holder.groupName.setText(mGroup.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.layer_controller_item_layout, null);
            holder.layerImage = (ImageView) convertView.findViewById(R.id.layerItemImage);
            holder.layerName = (TextView) convertView.findViewById(R.id.layerItemText);
            holder.layerCheckBox = (ImageView) convertView.findViewById(R.id.layerItemCheckbox);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // Every field is reset on each bind because convertView may have shown a different layer
        // before.
        holder.layerImage.setBackgroundResource(R.drawable.ico_layer);
        final Layer layer = mChild.get(groupPosition).get(childPosition);
        holder.layerName.setText(layer.getName());
        if (layer.isVisible()) {
            holder.layerCheckBox.setBackgroundResource(R.drawable.checked);
        } else {
            holder.layerCheckBox.setBackgroundResource(R.drawable.unchecked);
        }
        // Listeners are set again on each bind, so a recycled row toggles the layer it now shows
        // and not the one captured earlier.
        holder.layerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layer.isVisible()) {
                    layer.setVisible(false);
                    v.setBackgroundResource(R.drawable.unchecked);
                } else {
                    layer.setVisible(true);
                    v.setBackgroundResource(R.drawable.checked);
                }
            }
        });
        // The final copy lets the icon's listener update the checkbox image, so tapping either the
        // icon or the checkbox toggles visibility and keeps the two in step.
        final ChildHolder holder2 = holder;
        holder.layerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layer.isVisible()) {
                    layer.setVisible(false);
                    holder2.layerCheckBox.setBackgroundResource(R.drawable.unchecked);
                } else {
                    layer.setVisible(true);
                    holder2.layerCheckBox.setBackgroundResource(R.drawable.checked);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; visibility changes only through the click listeners set in
        // getChildView.
        return false;
    }

    private class GroupHolder {
        public ImageView expendBtn;
        public TextView groupName;

    }

    private class ChildHolder {
        public ImageView layerImage;
        public TextView layerName;
        public ImageView layerCheckBox;
    }

}
