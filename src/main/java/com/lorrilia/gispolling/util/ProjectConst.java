/*
 * Shared constants: task status codes, UI messages and message ids, database and table names, JSON
 * reply keys and file paths.
 */
package com.lorrilia.gispolling.util;

public interface ProjectConst {
    /**
     * Status codes 0, 1 and 2 mark a task as created, completed or reported.
     */
    int POLLING_STATE_CREATE = 0;
    int POLLING_STATE_COMPLETE = 1;
    int POLLING_STATE_REPORTED = 2;

    String UPLOAD_SUCCESS = "上传文件成功！";
    String UPLOAD_FAILE = "上传文件失败！";

    String URL_ERROR = "url有误";
    String ACTIVITY_PAGE = "ACTIVITY_PAGE";

    int MSG_WHAT_BUILD = 0;
    /**
     * Message ids run from 0 to 3 by chaining, then jump to 5.
     */
    int MSG_WHAT_TOAST = MSG_WHAT_BUILD + 1;
    int MSG_WHAT_TOAST_RE_LOAD = MSG_WHAT_TOAST + 1;
    int MSG_WHAT_TOAST_CONTINUE = MSG_WHAT_TOAST_RE_LOAD + 1;
    int MSG_WHAT_CLOSE_DIALOG = 5;

    String MSG_TITLE = "提示";
    String MSG_POSITIVE = "确定";
    String MSG_NEGATIVE = "取消";

    int DB_INSERT_FAILURE = -1;

    // 临时
    String TMP_POLLING_NAME = "任务名称";
    String TMP_POLLING_PLAN_NAME = "巡查计划";

    // 命名空间
    String NameSpace_MOBILE = "http://tempuri.org/";

    // ARCGIS
    String ARC_GIS_BASIC_LIC = "YOUR_ARCGIS_LICENSE";

    // 数据库参数
    String DB_NAME = "polling.db";
    /**
     * These names must match the literal names in DBHelper's drop statements, or a drop misses its
     * table.
     */
    String DB_TABLE_POLLING = "tb_polling";
    String DB_TABLE_POLLING_POINT = "tb_polling_point";
    String DB_TABLE_POLLING_PLAN = "tb_polling_plan";
    String DB_TABLE_MAKE_PLAN_POINT = "tb_make_plan_point";
    String DB_TABLE_MAKE_POLLING_PLAN = "tb_make_polling_plan";
    String DB_TABLE_PASSPORT = "tb_passport";
    String DB_TABLE_LAWS = "tb_laws";
    String DB_TABLE_NOTICES = "tb_notices";

    // 图层参数
    int MAP_GP_LAYER_INDEX = -1;

    // Json Key
    String HTTP_RET_MSG = "msg";
    String HTTP_RET_RESULT = "result";
    /**
     * HttpHelper treats a reply that lacks this key as a success.
     */
    String HTTP_RET_SUCCESS = "success";

    // 单位责任区文件
    String UNIT_AREA_FILEPATH = "/sdcard/gispolling/unitsAndArea.json";
}
