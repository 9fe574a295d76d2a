/*
 * Represents one inspection point as an ActiveAndroid model in the gispolling_polling_point table.
 * Sketches, properties, detail and the image and video file lists are stored as JSON text columns.
 * Typed accessors serialize on set and parse on every get, so each get returns a new object and
 * changes to it reach the stored text only through the matching setter. The raw string accessors
 * read and write the same columns without parsing. UploadTaskAdapter builds its per-task file
 * lists from getImageUrlList and getVideoUrlList.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.StringUtil;
import com.esri.core.geometry.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 巡查点
 */
@Table(name = "gispolling_polling_point")
public class PollingPoint extends Model implements Serializable {
	private static final long serialVersionUID = 5258870296791615601L;
	@Column(name = "po_id")
	private int mPoId;
	/**
	 * ActiveAndroid stores a Model reference in this column as the referenced row's id.
	 */
	@Column(name = "pollingTask")
	private PollingTask mPollingTask;
	
	@Column(name = "olId")
	private String mOlId;
	
	/**
	 * 巡查点名称
	 */
	@Column(name = "name")
	private String mName;
	/**
	 * 巡查位置
	 */
	@Column(name = "point")
	private String mPoint;
	/**
	 * 位置草图
	 */
	@Column(name = "skectchs")
	private String mSketchs;
	
	/**
	 * 属性
	 */
	@Column(name = "properties")
	private String mProperties;
	
	@Column(name = "detail")
	private String mDetail;
	/**
	 * 图片地址
	 */
	@Column(name = "image_urls")
	private String mImageUrls;
	/**
	 * 视频地址
	 */
	@Column(name = "video_urls")
	private String mVideoUrls;
	/**
	 * 巡查点
	 */
	private Envelope PtGeo;
	/**
	 * 任务项类型
	 */
	@Column(name = "polling_type")
	private String mPollingType;
	@Column(name = "is_checked")
	private String mIsChecked;
	/**
	 * 数据来源
	 */
	@Column(name = "data_source")
	private int mDataSource;
	
	public String getmOlId() {
		return mOlId;
	}
	public void setmOlId(String mOlId) {
		this.mOlId = mOlId;
	}
	/**
	 * @return the name
	 */
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	
	public String getmPoint() {
		return mPoint;
	}
	public void setmPoint(String mPoint) {
		this.mPoint = mPoint;
	}
	
	public String getmSketchs() {
		return mSketchs;
	}
	public void setmSketchs(String mSketchs) {
		this.mSketchs = mSketchs;
	}
	/**
	 * Serializes the whole map with fastjson, replacing any previous properties text.
	 */
	public void setProperties(Map<String, Object> mapProperties){
		this.mProperties = JSON.toJSONString(mapProperties);
	}
	/**
	 * Parses the stored text on each call, so every call yields a new map.
	 */
	public Map<String, Object> getProperties() {
		return JSON.parseObject(mProperties, Map.class);
	}
	/**
	 * Parses the detail text into a raw Map on each call.
	 */
	public Map getDetail() {
		return JSON.parseObject(mDetail, Map.class);
		
	}
	public void setDetail(Map mDetailMap) {
		// Same as setProperties, for the detail column.
		this.mDetail = JSON.toJSONString(mDetailMap);;
	}
	public String getmProperties() {
		return mProperties;
	}
	public void setmProperties(String mProperties) {
		this.mProperties = mProperties;
	}
	public String getmDetail() {
		return mDetail;
	}
	public void setmDetail(String mDetail) {
		this.mDetail = mDetail;
	}
	public String getmImageUrls() {
		return mImageUrls;
	}
	public void setmImageUrls(String mImageUrls) {
		this.mImageUrls = mImageUrls;
	}
	public String getmVideoUrls() {
		return mVideoUrls;
	}
	public void setmVideoUrls(String mVideoUrls) {
		this.mVideoUrls = mVideoUrls;
	}
	public Envelope getPtGeo() {
		return PtGeo;
	}
	public void setPtGeo(Envelope ptGeo) {
		PtGeo = ptGeo;
	}
	public String getmPollingType() {
		return mPollingType;
	}
	public void setmPollingType(String mPollingType) {
		this.mPollingType = mPollingType;
	}
	
	public int getmPoId() {
		return mPoId;
	}

	public void setmPoId(int mPoId) {
		this.mPoId = mPoId;
	}

	/**
	 * Narrows to int, so ids beyond the int range wrap: 4294967301L becomes 5.
	 */
	public void setmPoId(long mPoId) {
		this.mPoId = (int) mPoId;
	}

	public String getmIsChecked() {
		return mIsChecked;
	}
	public void setmIsChecked(String mIsChecked) {
		this.mIsChecked = mIsChecked;
	}
	public int getmDataSource() {
		return mDataSource;
	}
	public void setmDataSource(int mDataSource) {
		this.mDataSource = mDataSource;
	}
	public PollingTask getmPollingTask() {
		return mPollingTask;
	}
	public void setmPollingTask(PollingTask mPollingTask) {
		this.mPollingTask = mPollingTask;
	}
	
	/**
	 * Returns null both when no sketches are stored and when parsing fails; the failure is only
	 * printed.
	 */
	public ArrayList<String> getSketchList() {
		ArrayList<String> result = null;
		if(mSketchs!=null){
			try {
				result = (ArrayList) JSONHelper.parseCollection(mSketchs, ArrayList.class,String.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 设置草图列表
	 * @param sketchArray
	 * @throws JSONException
	 */
	public void setSketchArray(String[] sketchArray) throws JSONException
	{
		// A null array clears the stored sketches.
		if(sketchArray!=null){
			mSketchs = JSONHelper.toJSON(sketchArray);
		}else{
			mSketchs = null;
		}
	}
	
	public String[] getSketchArray(){
		if(mSketchs!=null){
			return JSONHelper.parseArray(mSketchs, String.class);
		}else{
			return null;
		}
	}
	/**
	 * Returns null, not an empty list, when StringUtil.isEmpey reports the stored text empty;
	 * otherwise copies the parsed array into a new list, keeping its order.
	 */
	public ArrayList<PollingPointFile> getVideoUrlList() {
		if(StringUtil.isEmpey(mVideoUrls)){
			return null;
		}
		ArrayList<PollingPointFile> result = new ArrayList<PollingPointFile>();
		PollingPointFile[] tmpVideoUrls = JSONHelper.parseArray(mVideoUrls, PollingPointFile.class);
		for (int i = 0; i < tmpVideoUrls.length; i++) {
			result.add(tmpVideoUrls[i]);
		}
		return result;
	}
	public void setVideoUrlList(List<PollingPointFile> videoUrlList) throws JSONException
	{
		// A null or empty list leaves the stored video text as it was, so this cannot clear it.
		if(videoUrlList!=null && videoUrlList.size()!=0){
			mVideoUrls = JSONHelper.toJSON(videoUrlList);
		}
	}
	
	/**
	 * Same null rule and ordering as getVideoUrlList; UploadTaskAdapter adds these images ahead of
	 * the point's videos.
	 */
	public ArrayList<PollingPointFile> getImageUrlList() {
		if(StringUtil.isEmpey(mImageUrls)){
			return null;
		}
		ArrayList<PollingPointFile> result = new ArrayList<PollingPointFile>();
		PollingPointFile[] tmpImgUrls = JSONHelper.parseArray(mImageUrls, PollingPointFile.class);
		for (int i = 0; i < tmpImgUrls.length; i++) {
			result.add(tmpImgUrls[i]);
		}
		return result;
	}
	public void setImageUrlList(List<PollingPointFile> imageUrlList) throws JSONException
	{
		// As with videos, a null or empty list keeps the previous image text.
		if(imageUrlList!=null && imageUrlList.size()!=0){
			mImageUrls = JSONHelper.toJSON(imageUrlList);
		}
	}
}
