/*
 * Feeds an Android ExpandableListView with polling tasks as groups and each task's image and video
 * files as children. The constructor keeps the task list and builds the map from task id to a flat
 * list of that task's files. Every count, lookup and child view then reads that map, so files
 * added to a task's points later do not show until a new adapter is built. Group rows show the
 * task name and status, and child rows show a file name and status. Both kinds of row reuse
 * recycled views through small holder objects stored as view tags.
 */
package com.syvatec.report.task.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.core.PollingPointFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

public class UploadTaskAdapter extends BaseExpandableListAdapter{
    private List<PollingTask> pollingTasks;
    /**
     * Task id to that task's files, images before videos for each point; filled only by initFiles.
     */
    private Map<Long,List<PollingPointFile>> pollingPointFiles;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    public UploadTaskAdapter(List<PollingTask> pollingTasks,Context mContext){
        this.pollingTasks=pollingTasks;
        this.mContext=mContext;
        this.mLayoutInflater=LayoutInflater.from(mContext);
        // Must run after pollingTasks is set, since the map is built from it.
        initFiles();
    }

    /**
     * Walks each task's points in order and appends the point's images, then its videos, into one
     * list per task. Example: point A with two images and one video, then point B with one image,
     * gives [A image 1, A image 2, A video, B image], so the task has four children. A point with
     * no images or videos adds nothing, and a later task with the same id replaces the earlier
     * list.
     */
    private void initFiles(){
        pollingPointFiles=new HashMap<Long, List<PollingPointFile>>();
        if(pollingTasks!=null){
            for(PollingTask pollingTask:pollingTasks){
                List<PollingPoint> pollingPoints=pollingTask.getItems();
                List<PollingPointFile> files=new ArrayList<PollingPointFile>();
                for(PollingPoint pollingPoint:pollingPoints){
                    ArrayList<PollingPointFile> images=pollingPoint.getImageUrlList();
                    ArrayList<PollingPointFile> videos=pollingPoint.getVideoUrlList();
                    if(images!=null) {
                        files.addAll(images);
                    }
                    if(videos!=null) {
                        files.addAll(videos);
                    }
                }
                pollingPointFiles.put(pollingTask.getId(),files);
            }
        }
    }

    /**
     * Linear search for the first task whose id equals idkey; returns null when none matches.
     */
    public Object getGroupItem(int idkey){
        for(int i=0;i<pollingTasks.size();i++){
            if(pollingTasks.get(i).getId()==idkey)
                return pollingTasks.get(i);
        }
        return null;
    }
    /**
     * Returns the first file of the task with id idkey whose path equals filePath, or null when
     * that task has no entry or no file matches.
     */
    public Object getChild(int idkey,String filePath){
        // keys are Long, so look up with a long value
        List<PollingPointFile> files=pollingPointFiles.get((long) idkey);
        if(files!=null){
            for(PollingPointFile file:files){
                if(filePath.equals(file.getFilePath())){
                    return file;
                }
            }
        }
        return null;
    }
    @Override
    public int getGroupCount() {
        return pollingTasks!=null?pollingTasks.size():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions past the end of the task list, or a task with no map entry, give zero
        // children.
        if(pollingTasks!=null && pollingTasks.size()>groupPosition){
            PollingTask pollingTask = pollingTasks.get(groupPosition);
            if(pollingPointFiles!=null && pollingPointFiles.containsKey(pollingTask.getId())){
                return pollingPointFiles.get(pollingTask.getId()).size();
            }
        }
        return 0;
    }
    @Override
    public Object getGroup(int groupPosition) {
        return pollingTasks!=null&&pollingTasks.size()>groupPosition?pollingTasks.get(groupPosition):null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(pollingTasks!=null && pollingTasks.size()>groupPosition){
            PollingTask pollingTask = pollingTasks.get(groupPosition);
            if(pollingPointFiles!=null && pollingPointFiles.containsKey(pollingTask.getId())){
                return pollingPointFiles.get(pollingTask.getId()).get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are list positions, not task ids, so they change when the list changes; hence they are
     * not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        if(convertView==null){
            groupHolder = new GroupHolder();
            // Inflated only when the list has no recycled row to reuse; on reuse, the holder
            // stored in the tag saves repeating findViewById.
            convertView = mLayoutInflater.inflate(R.layout.task_group_item,null);
            groupHolder.taskName = (TextView) convertView.findViewById(R.id.taskName);
            groupHolder.taskStatus = (TextView) convertView.findViewById(R.id.taskStatus);
            convertView.setTag(groupHolder);
        }else{
            groupHolder =(GroupHolder) convertView.getTag();
        }

        PollingTask pollingTask=pollingTasks.get(groupPosition);
        // Prefixes the task name with a fixed label.
        String groupName="任务名称:"+pollingTask.getName();
        groupHolder.taskName.setText(groupName);
        groupHolder.taskStatus.setText(pollingTask.getCurrentStatus());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        if(convertView==null){
            childHolder = new ChildHolder();
            convertView = mLayoutInflater.inflate(R.layout.task_child_item,null);
            childHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            childHolder.fileStatus = (TextView) convertView.findViewById(R.id.fileStatus);
            convertView.setTag(childHolder);
        }else{
            childHolder =(ChildHolder) convertView.getTag();
        }
        PollingTask pollingTask=pollingTasks.get(groupPosition);
        List<PollingPointFile> files=pollingPointFiles.get(pollingTask.getId());
        PollingPointFile pollingPointFile=files.get(childPosition);
        // Shows the file name without its first character.
        String fileName=pollingPointFile.getFileName().substring(1,pollingPointFile.getFileName().length());
        childHolder.fileName.setText(fileName);
        childHolder.fileStatus.setText(pollingPointFile.getCurrentStatus());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    private class GroupHolder{
        public TextView taskName;
        public TextView taskStatus;
    }
    private class ChildHolder{
        public TextView fileName;
        public TextView fileStatus;
    }
}
