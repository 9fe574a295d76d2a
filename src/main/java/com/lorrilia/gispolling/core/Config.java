/*
 * Holds the client's runtime settings: the server base URL, endpoint path suffixes, GPS and
 * polling intervals, projection, correction offsets, map extent and the ordered list of map
 * layers. initConfig fills built-in defaults, including an extent and a mix of dynamic and offline
 * layers. setConfiguration then applies a server-supplied Configuration on top of that state: it
 * replaces the extent when one is given and rebuilds every non-offline layer from the
 * configuration's operational layers. setConfiguration passes the current system URL into each new
 * layer, so initConfig or setSystemURL should run before it. The two offset strings are split by
 * setOffset and setGpsoffset into X and Y doubles, which are kept alongside the original text.
 */
package com.lorrilia.gispolling.core;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.Configuration;
import org.dalnono.leas.entity.Service;

/**
 * The endpoint fields are public and mutable, so callers can read them directly. Several of them,
 * such as homeUrl and checkTask, have no getter, so direct access is the only way to read those.
 * systemURLCompose is the only one declared final, and it has a getter but no setter.
 */
public class Config {
	// 地图服务URL地址
	private String mapServerUrl;

	// 巡查队服务器服务URL
	private String systemURL;

	// 菜单容器
	private ArrayList<WWidget> widgetContainer = new ArrayList<WWidget>();

	// 账套地区代码
	private String defaultRegionCode;

	// 定位刷新最小时间
	private int gpsMinTime = 15000;

	// 定位刷新最小距离
	private int gpsMinDistance = 0;

	// 消息轮询时间(GPS上传时间)
	private int updateIntervalGPS;

	// 任务轮询时间
	private int updateIntervalTask;

	// 地理坐标
	private int coordinateConversion;

	// 地理投影
	private String projection;

	// 纠偏偏移量
	private String offset;
	/**
	 * These are the numeric halves of offset. setOffset writes them together, and only after both
	 * parts parse. initConfig sets them to -0.0012 and 0.0001.
	 */
	private double offsetX;
	private double offsetY;
	// 地图服务最小范围X
	private double XMin;

	// 地图服务最小范围Y
	private double YMin;

	// 地图最大范围X
	private double XMax;

	// 地图最大范围Y
	private double YMax;

	// 地图图层列表
	private ArrayList<LayerConfig> layers = new ArrayList<LayerConfig>();

	// 登陆接口，不含系统URL
	public String apiLogin = "/login";

	// 所有模块接口公共部分
	public final String systemURLCompose = "/leas/mobile";

	// 任务下载接口
	public String apiDowntask = "/task/download";

	// 任务上传接口
	public String apiUptask = "/task/upload";

	// 通知公告接口
	public String apiNotices = "/notices";

	//占路信息数据写入接口
	public String apiAnalysis = "/analysis/sketch/less";

	//项目信息接口
	public String projectInfo = "/projectInfo";
	
	//地图查询配置表
	public String  indentifyConfig= "/identify";

	//专企单位接口
	public String unitConfig = "/get/childRegion";

	//推送账套巡查任务列表
	public String planPushConfig = "/plan/push";
	
	//项目巡查次数接口
	public String projectTimes = "/query/task/times";
	
	//移动gis系统首页统计信息
	public String homeUrl="/home/index";
	
	//获取巡查表配置信息
	public String mobileProjectAnalysis = "/analysis/xchc";
	
	//获取待整改详情
	public String checkTask = "/download/checkTask";
	
	//保存整改结果 
	public String checkTaskUpload = "/executed/checkTask/upload";
	
	//通知书详情
	public String  tzsDownload   = "/export/tzs";

	//通知公告入库 
	public String fanruanNotice = "/report/ReportServer?reportlet=leas%2Fhuaian%2FzltzwfxwTzs.cpt&op=write";
	
	// 法律法规接口
	public String apiLaws = "/laws";

	// 上传GPS接口
	public String apiUpGPS = "/gps/upload";

	// 更新管理接口
	public String apiSystemUpdate = "/update";

	//获取系统配置信息接口
	public String apiConfig="/config";
	
	
	
	/**
	 * This is the last value passed to setConfiguration, and it stays null until that method runs.
	 */
	private Configuration configuration;
	
	//地图服务器列表显示要素条目在服务器上的索引值
	private String  mapServerUrlGDDKlist;
	private String  mapServerUrljbntlist;
	private String  mapServerUrlwpsjlist;
	private String  mapServerUrlxflist;
	private String  mapServerUrltdzzlist;
	
	//是否加载天地图
	private boolean isloadTianditu;
	
	private String  queryfield;
	
	public String getIndentifyConfig() {
		return indentifyConfig;
	}

	public void setIndentifyConfig(String indentifyConfig) {
		this.indentifyConfig = indentifyConfig;
	}

	public String getApiAnalysis() {
		return apiAnalysis;
	}

	public void setApiAnalysis(String apiAnalysis) {
		this.apiAnalysis = apiAnalysis;
	}

	public String getProjectInfo() {
		return projectInfo;
	}

	public void setProjectInfo(String projectInfo) {
		this.projectInfo = projectInfo;
	}

	//地图1 供地地块
	private String  mapServerUrlGDDK;
	//地图2 基本农田
	private String  mapServerUrljbnt;
	//地图3 污排设施
	private String  mapServerUrlwpsj;
	//地图4 消防设施
	private String  mapServerUrlxf;
	//地图5 图斑转註
	private String  mapServerUrltdzz;
	
	/**
	 * initConfig does not set this, so it stays 0.0 until setDefLabelScale is called.
	 */
	private double defLabelScale;
	
	public String getMapServerUrlGDDK() {
		return mapServerUrlGDDK;
	}

	public void setMapServerUrlGDDK(String mapServerUrlGDDK) {
		this.mapServerUrlGDDK = mapServerUrlGDDK;
	}

	public double getDefLabelScale() {
		return defLabelScale;
	}

	public void setDefLabelScale(double defLabelScale) {
		this.defLabelScale = defLabelScale;
	}

	public String getOffset() {
		return offset;
	}

	/**
	 * The input must have the form "x,y". A null, empty or comma-free value is ignored and leaves
	 * offset, offsetX and offsetY as they were. Both parts are parsed before any field is written,
	 * so a NumberFormatException from Double.valueOf leaves the old values intact. For example,
	 * "-0.0012,0.0001" gives offsetX -0.0012 and offsetY 0.0001. Input that splits into three or
	 * more parts, such as "1,2,3", throws instead.
	 */
	public void setOffset(String offset) throws Exception {
		if (offset!=null&&!offset.equals("")&& offset.contains(",")) {
			
			String  []sets=offset.split(",");
			if(sets.length!=2){
				throw new Exception("offset value error!");
			}
			
			try{
				double x=Double.valueOf(sets[0]);
				double y=Double.valueOf(sets[1]);
				this.setOffsetX(x);
				this.setOffsetY(y);
				this.offset = offset;
			}catch(Exception e){
				throw e;
			}
		}
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Resets the instance to built-in defaults. The layer list is replaced with a new list rather
	 * than appended to, so any layers set earlier are dropped. Each list index field starts at
	 * "0".
	 */
	public void initConfig() {
		
		//系统URL
		this.setSystemURL("http://leas.example:5631");
		
		//是否加载天地图
		this.setIsloadTianditu(false);
		
		// 设置坐标转换标识
		this.setCoordinateConversion(2364);
		
		//自定义空间投影:苏州
		String customspatialref="PROJCS[\"Xian_1980_3_Degree_GK_Zone_40\",GEOGCS[\"GCS_Xian_1980\",DATUM[\"D_Xian_1980\",SPHEROID[\"Xian_1980\",6378140.0,298.257]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",40500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",120.0],PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
		this.setProjection(customspatialref);
		// 设置GPS上传时间间隔
		this.setUpdateIntervalGPS(60);

		// 设置任务下载时间间隔
		this.setUpdateIntervalTask(60);

		// 地图最小X范围
		this.setXMin(34139.253600000404);

		// 地图最小Y范围
		this.setYMin(-4785.476800000295);

		// 地图最大X范围
		this.setXMax(104233.32079999987);

		// 地图最大Y范围
		this.setYMax(120962.1183000002);
		
		this.setMapServerUrlGDDKlist("0");
		this.setMapServerUrljbntlist("0");
		this.setMapServerUrlwpsjlist("0");
		this.setMapServerUrlxflist("0");
		this.setMapServerUrltdzzlist("0");
		
		
		// Both parses share one try block. If setOffset throws, setGpsoffset is skipped and the
		// GPS offset keeps its previous value, and the failure is only logged.
		try {
			this.setOffset("-0.0012,0.0001");
			this.setGpsoffset("0,0");
		} catch (Exception e) {
			Log.v("Config.initConfig", e.getMessage());
			e.printStackTrace();
		}

		//地图服务
		this.setMapServerUrl("http://203.0.113.62:8600/arcgis/rest/services");
		
		//创建图层
		ArrayList<LayerConfig> tmpLayers=new ArrayList<LayerConfig>();
		
		//供地
		tmpLayers.add(createLayerConfig("供地地块", "http://203.0.113.62:8600/arcgis/rest/services/SuZhou/GDDK_SZ/MapServer", LayerType.Dynamic));

		//离线影像图
		tmpLayers.add(createLayerConfig("行政区块", "mnt/ext_sdcard/localcache/jbnt", LayerType.Offline));
		tmpLayers.add(createLayerConfig("基础地理", "mnt/sdcard/localcache/jsyd", LayerType.Offline));

		// The resulting order is the dynamic layer first, then the two offline ones.
		// setConfiguration later uses each layer's type to decide which of these survive.
		this.setLayers(tmpLayers);
	}
	
	/**
	 * Builds one LayerConfig from a display name, a URL or local path, and a type. None of the
	 * arguments are checked.
	 */
	private LayerConfig createLayerConfig(String layerName, String urlPara,
			LayerType layerType) {
		LayerConfig layerConfig = new LayerConfig();
		layerConfig.setName(layerName);
		layerConfig.setUrl(urlPara);
		layerConfig.setLayerType(layerType);

		return layerConfig;
	}

	public ArrayList<LayerConfig> getLayers() {
		return layers;
	}

	/**
	 * Stores the given list itself rather than a copy. getLayers returns that same live list, so
	 * the in-place removals and additions in setConfiguration are visible to anyone holding it.
	 */
	public void setLayers(ArrayList<LayerConfig> layers) {
		this.layers = layers;
	}

	public String getSystemURL() {
		return systemURL;
	}

	public void setSystemURL(String systemURL) {
		this.systemURL = systemURL;
	}

	public int getUpdateIntervalGPS() {
		return updateIntervalGPS;
	}

	public void setUpdateIntervalGPS(int updateIntervalGPS) {
		this.updateIntervalGPS = updateIntervalGPS;
	}
	
	public String getApiConfig() {
		return apiConfig;
	}

	public void setApiConfig(String apiConfig) {
		this.apiConfig = apiConfig;
	}

	public int getUpdateIntervalTask() {
		return updateIntervalTask;
	}

	public void setUpdateIntervalTask(int updateIntervalTask) {
		this.updateIntervalTask = updateIntervalTask;
	}

	public int getCoordinateConversion() {
		return coordinateConversion;
	}

	public void setCoordinateConversion(int coordinateConversion) {
		this.coordinateConversion = coordinateConversion;
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	public int getGpsMinTime() {
		return gpsMinTime;
	}

	public void setGpsMinTime(int gpsMinTime) {
		this.gpsMinTime = gpsMinTime;
	}

	public int getGpsMinDistance() {
		return gpsMinDistance;
	}

	public void setGpsMinDistance(int gpsMinDistance) {
		this.gpsMinDistance = gpsMinDistance;
	}
	
	public void setMapServerUrl(String mapServerUrl) {
		this.mapServerUrl = mapServerUrl;
	}

	public String getMapServerUrl() {
		return mapServerUrl;
	}

	public String getApiLogin() {
		return apiLogin;
	}

	public void setApiLogin(String apiLogin) {
		this.apiLogin = apiLogin;
	}

	public String getApiDowntask() {
		return apiDowntask;
	}

	public void setApiDowntask(String apiDowntask) {
		this.apiDowntask = apiDowntask;
	}

	public String getApiSystemUpdate() {
		return apiSystemUpdate;
	}

	public void setApiSystemUpdate(String apiSystemUpdate) {
		this.apiSystemUpdate = apiSystemUpdate;
	}

	public String getApiUptask() {
		return apiUptask;
	}

	public void setApiUptask(String apiUptask) {
		this.apiUptask = apiUptask;
	}

	public String getApiNotices() {
		return apiNotices;
	}

	public void setApiNotices(String apiNotices) {
		this.apiNotices = apiNotices;
	}

	public String getApiLaws() {
		return apiLaws;
	}

	public void setApiLaws(String apiLaws) {
		this.apiLaws = apiLaws;
	}

	public String getApiUpGPS() {
		return apiUpGPS;
	}

	public void setApiUpGPS(String apiUpGPS) {
		this.apiUpGPS = apiUpGPS;
	}

	public String getSystemURLCompose() {
		return systemURLCompose;
	}

	public double getXMin() {
		return XMin;
	}

	public void setXMin(double xMin) {
		XMin = xMin;
	}

	public double getYMin() {
		return YMin;
	}

	public void setYMin(double yMin) {
		YMin = yMin;
	}

	public double getXMax() {
		return XMax;
	}

	public void setXMax(double xMax) {
		XMax = xMax;
	}

	public double getYMax() {
		return YMax;
	}

	public void setYMax(double yMax) {
		YMax = yMax;
	}

	public String getDefaultRegionCode() {
		return defaultRegionCode;
	}

	public void setDefaultRegionCode(String defaultRegionCode) {
		this.defaultRegionCode = defaultRegionCode;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String logo;
	private String name;
	private String title;

	public ArrayList<WWidget> getWidgetContainer() {
		return widgetContainer;
	}

	public void setWidgetContainer(ArrayList<WWidget> widgetContainer) {
		this.widgetContainer = widgetContainer;
	}
	public void setIsloadTianditu(boolean isloadTianditu) {
		this.isloadTianditu = isloadTianditu;
	}

	public boolean getIsloadTianditu() {
		return isloadTianditu;
	}

	public void setQueryfield(String queryfield) {
		this.queryfield = queryfield;
	}

	public String getQueryfield() {
		return queryfield;
	}
	
	/**
	 * These hold the GPS correction offset in the same text-plus-halves form as offset. initConfig
	 * passes "0,0", so both halves become 0.0.
	 */
	private String gpsoffset;
	private double gpsoffsetX;
	private double gpsoffsetY;
	
	public void setGpsoffsetY(double gpsoffsetY) {
		this.gpsoffsetY = gpsoffsetY;
	}

	public double getGpsoffsetY() {
		return gpsoffsetY;
	}

	public void setGpsoffsetX(double gpsoffsetX) {
		this.gpsoffsetX = gpsoffsetX;
	}

	public double getGpsoffsetX() {
		return gpsoffsetX;
	}
	/**
	 * Follows the same rules as setOffset. Null, empty or comma-free input is ignored, three or
	 * more parts throw, and both numbers are parsed before either field changes.
	 */
	public void setGpsoffset(String gpsoffset) throws Exception{
		if (gpsoffset!=null&&!gpsoffset.equals("")&& gpsoffset.contains(",")) {
			
			String  []sets=gpsoffset.split(",");
			if(sets.length!=2){
				throw new Exception("offset value error!");
			}
			
			try{
				double x=Double.valueOf(sets[0]);
				double y=Double.valueOf(sets[1]);
				this.setGpsoffsetX(x);
				this.setGpsoffsetY(y);
				this.gpsoffset = gpsoffset;
			}catch(Exception e){
				throw e;
			}
		}

	
	}

	public String getGpsoffset() {
		return gpsoffset;
	}

	public void setMapServerUrljbnt(String mapServerUrljbnt) {
		this.mapServerUrljbnt = mapServerUrljbnt;
	}

	public String getMapServerUrljbnt() {
		return mapServerUrljbnt;
	}

	public void setMapServerUrlwpsj(String mapServerUrlwpsj) {
		this.mapServerUrlwpsj = mapServerUrlwpsj;
	}

	public String getMapServerUrlwpsj() {
		return mapServerUrlwpsj;
	}

	public void setMapServerUrlxf(String mapServerUrlxf) {
		this.mapServerUrlxf = mapServerUrlxf;
	}

	public String getMapServerUrlxf() {
		return mapServerUrlxf;
	}

	public void setMapServerUrltdzz(String mapServerUrltdzz) {
		this.mapServerUrltdzz = mapServerUrltdzz;
	}

	public String getMapServerUrltdzz() {
		return mapServerUrltdzz;
	}

	public void setMapServerUrlGDDKlist(String mapServerUrlGDDKlist) {
		this.mapServerUrlGDDKlist = mapServerUrlGDDKlist;
	}

	public String getMapServerUrlGDDKlist() {
		return mapServerUrlGDDKlist;
	}

	public void setMapServerUrljbntlist(String mapServerUrljbntlist) {
		this.mapServerUrljbntlist = mapServerUrljbntlist;
	}

	public String getMapServerUrljbntlist() {
		return mapServerUrljbntlist;
	}

	public void setMapServerUrlwpsjlist(String mapServerUrlwpsjlist) {
		this.mapServerUrlwpsjlist = mapServerUrlwpsjlist;
	}

	public String getMapServerUrlwpsjlist() {
		return mapServerUrlwpsjlist;
	}

	public void setMapServerUrlxflist(String mapServerUrlxflist) {
		this.mapServerUrlxflist = mapServerUrlxflist;
	}

	public String getMapServerUrlxflist() {
		return mapServerUrlxflist;
	}

	public void setMapServerUrltdzzlist(String mapServerUrltdzzlist) {
		this.mapServerUrltdzzlist = mapServerUrltdzzlist;
	}

	public String getMapServerUrltdzzlist() {
		return mapServerUrltdzzlist;
	}



	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Applies server settings to the current state. configuration and the result of its getMap()
	 * are used without a null check, so neither may be null. When no initial extent is supplied,
	 * the bounds from initConfig remain unchanged.
	 */
	public void setConfiguration(Configuration configuration) {
		Log.i("TAG:", "setConfiguration");
		this.configuration = configuration;
		
		// When an extent is present, all four keys must hold a number. A missing key throws.
		if(configuration.getMap().getInitExtent()!=null){
			Map<String,Object>  initExtent = configuration.getMap().getInitExtent();
			
			// Both branches end in doubleValue(), so integer and decimal values are accepted
			// alike. For example, a stored 104233 becomes 104233.0. A value that is not a Number
			// throws ClassCastException.
			Object bound = initExtent.get("xmax");
			if(bound instanceof BigDecimal){
				this.setXMax(((BigDecimal)bound).doubleValue());
			}else{
				this.setXMax(((Number)bound).doubleValue());
			}
			
			
			 bound = initExtent.get("xmin");
			if(bound instanceof BigDecimal){
				this.setXMin(((BigDecimal)bound).doubleValue());
			}else{
				this.setXMin(((Number)bound).doubleValue());
			}
			
			 bound = initExtent.get("ymax");
			if(bound instanceof BigDecimal){
				this.setYMax(((BigDecimal)bound).doubleValue());
			}else{
				this.setYMax(((Number)bound).doubleValue());
			}
			
			 bound = initExtent.get("ymin");
			if(bound instanceof BigDecimal){
				this.setYMin(((BigDecimal)bound).doubleValue());
			}else{
				this.setYMin(((Number)bound).doubleValue());
			}
		}
		
		
		
		// 只保留离线图层，在线图层由配置重新生成
		for(int i=layers.size()-1;i>=0;i--){
			LayerConfig lc = layers.get(i);
			// The type comparison ignores case, so a type of "Offline" or "OFFLINE" also counts as
			// offline and is kept.
			if(!lc.getType().equalsIgnoreCase("offline")){
				  // Removing by index is safe here because the loop walks from the end, so no
				  // element still to be visited shifts position.
				  layers.remove(i);
			}
		}
		
		
		
		 // Each operational layer becomes a new LayerConfig, built by Service.getLayerConfig with
		 // the current system URL and appended after the surviving offline layers. The earlier
		 // non-offline layers were just removed, so calling this method again replaces the online
		 // layers rather than duplicating them. An empty service list leaves only the offline
		 // layers.
		 List<Service> services = configuration.getMap().getOperationalLayers();

		for(Service service : services){
			layers.add(Service.getLayerConfig(service, this.getSystemURL()));
			
		}
	}

}
