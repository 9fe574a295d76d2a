/*
 * Opens the app's private SQLite database and rebuilds its schema from scratch. getDb must be
 * called first to get the handle that initTables then uses. initTables drops and recreates eight
 * tables, so every stored row is lost on each call. The tables cover tasks, plans, plan points,
 * task points, login records, laws and notices, each keyed by an autoincrement _id, with server
 * ids kept as text in olId.
 */
package com.lorrilia.gispolling.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
    /**
     * Opens or creates polling.db with mode 0, the private mode, and no cursor factory; a null
     * activity is rejected up front with NullPointerException.
     */
    public SQLiteDatabase getDb(Activity activity) throws Exception {
        if(activity == null) {
            throw new NullPointerException();
        }
        return activity.openOrCreateDatabase(ProjectConst.DB_NAME, 0,null);
    }

    /**
     * Each block clears the shared builder, appends the column clauses and executes the statement.
     * The literal name in each drop and the constant in each create must stay equal: on a mismatch
     * the drop misses the table, and CREATE IF NOT EXISTS then keeps the old columns.
     */
    public void initTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        // 创建巡查任务表
        db.execSQL("drop table if exists tb_polling");
        // Task table: status holds the 0/1/2 codes from ProjectConst, and tracks and xcds store
        // point sequences as single text values.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ");
        sb.append(ProjectConst.DB_TABLE_POLLING).append(" ");
        sb.append(" (");
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,name VARCHAR");                 // 巡查任务名称
        sb.append(" ,olId VARCHAR");                 // 数据服务器端记录ID
        sb.append(" ,pollingtype varchar");         // 任务类型
        sb.append(" ,status varchar");               // 任务状态 0=创建,1=完成,2=上报
        sb.append(" ,startTime varchar");            // 开始时间
        sb.append(" ,endTime varchar");              // 结束时间
        sb.append(" ,isLocal SMALLINT");             // 是否本地
        sb.append(" ,hasEdit SMALLINT");             // 是否编辑过
        sb.append(" ,tracks varchar");               // 轨迹点序列
        sb.append(" ,xcds varchar");                 // 隐患点序列
        sb.append(" ,inspectType INTEGER");          // 任务创建方式，手工和自动
        sb.append(" , uuid varchar");
        sb.append(" )");
        // SQLite applies its type-affinity rules to the VARCHAR and SMALLINT columns, so no
        // lengths are enforced.
        db.execSQL(sb.toString());

        // 创建巡查计划表
        db.execSQL("drop table if exists tb_polling_plan");
        // Plan table; tb_make_polling_plan below repeats these columns and adds status.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ");
        sb.append(ProjectConst.DB_TABLE_POLLING_PLAN).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,name VARCHAR");                 // 巡查任务名称
        sb.append(" ,olId VARCHAR");                 // 数据服务器端记录ID
        sb.append(" ,area varchar");                 // 责任区域
        sb.append(" ,startTime varchar");            // 开始时间
        sb.append(" ,endTime varchar");              // 结束时间
        sb.append(" ,year varchar");                 // 年
        sb.append(" ,inspectType varchar");          // 巡查类型
        sb.append(" ,season varchar");               // 季
        sb.append(" ,month varchar");                // 月
        sb.append(" ,week varchar");                 // 周
        sb.append(" ,frequency varchar");            // 频率
        sb.append(" ,type varchar");                 // 计划类型
        sb.append(" ,unit varchar");                 // 单位
        sb.append(" ,desc varchar");                 // 巡查范围
        sb.append(" ,tracks varchar");               // 轨迹点序列
        sb.append(" ,xcds varchar");                 // 隐患点序列
        // createAt is an integer column, unlike the text start and end times.
        sb.append(" ,createAt INTEGER");             // 创建时间
        sb.append(" )");
        db.execSQL(sb.toString());


        // 领取任务时使用 「巡查计划表」
        db.execSQL("drop table if exists tb_make_polling_plan");
        // Plans taken up as tasks: the same columns as tb_polling_plan plus status, which uses the
        // task status codes.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ");
        sb.append(ProjectConst.DB_TABLE_MAKE_POLLING_PLAN).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,name VARCHAR");                 // 巡查任务名称
        sb.append(" ,olId VARCHAR");                 // 数据服务器端记录ID
        sb.append(" ,area varchar");                 // 责任区域
        sb.append(" ,startTime varchar");            // 开始时间
        sb.append(" ,endTime varchar");              // 结束时间
        sb.append(" ,status varchar");               // 任务状态 0=创建,1=完成,2=上报
        sb.append(" ,year varchar");                 // 年
        sb.append(" ,inspectType varchar");          // 巡查类型
        sb.append(" ,season varchar");               // 季
        sb.append(" ,month varchar");                // 月
        sb.append(" ,week varchar");                 // 周
        sb.append(" ,frequency varchar");            // 频率
        sb.append(" ,type varchar");                 // 计划类型
        sb.append(" ,unit varchar");                 // 单位
        sb.append(" ,desc varchar");                 // 巡查范围
        sb.append(" ,tracks varchar");               // 轨迹点序列
        sb.append(" ,xcds varchar");                 // 隐患点序列
        sb.append(" ,createAt INTEGER");             // 创建时间
        sb.append(" )");
        db.execSQL(sb.toString());

        db.execSQL("drop table if exists tb_make_plan_point");
        // Points of taken-up plans, with the same layout as tb_polling_point minus imageUrls and
        // videoUrls.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ");
        sb.append(ProjectConst.DB_TABLE_MAKE_PLAN_POINT).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,poId INTEGER");                 // 巡查子表中主表ID
        sb.append(" ,name VARCHAR");
        sb.append(" ,olId VARCHAR");                 // 数据服务器端记录ID
        sb.append(" ,point VARCHAR");                //x y
        sb.append(" ,pollingtype VARCHAR");          // 父任务类型
        sb.append(" ,sketchs VARCHAR");
        sb.append(" ,properties VARCHAR");             // 属性表
        sb.append(" ,isChecked VARCHAR");
        sb.append(" ,detail VARCHAR");
        sb.append(" ,dataSource INTEGER");      //  :1 系统自动，2 手工添加
        sb.append(" )");
        db.execSQL(sb.toString());

        // 创建巡查「巡查子表」
        db.execSQL("drop table if exists tb_polling_point");
        // Task points. poId holds the parent row's _id, but no foreign key is declared, so
        // deleting a task leaves its points unless the caller removes them.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ");
        sb.append(ProjectConst.DB_TABLE_POLLING_POINT).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,poId INTEGER");                 // 巡查子表中主表ID
        sb.append(" ,name VARCHAR");
        sb.append(" ,olId VARCHAR");                 // 数据服务器端记录ID
        sb.append(" ,point VARCHAR");                //x y
        sb.append(" ,pollingtype VARCHAR");          // 父任务类型
        sb.append(" ,sketchs VARCHAR");
        sb.append(" ,properties VARCHAR");             // 属性表
        sb.append(" ,imageUrls VARCHAR");
        sb.append(" ,videoUrls VARCHAR");
        sb.append(" ,isChecked VARCHAR");
        sb.append(" ,detail VARCHAR");
        sb.append(" ,dataSource INTEGER");      //  :1 系统自动，2 手工添加
        sb.append(" )");
        db.execSQL(sb.toString());

        // 创建Passport
        db.execSQL("drop table if exists tb_passport");
        // Stores one JSON text per loginName; nothing makes loginName unique, so repeated inserts
        // add rows.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(ProjectConst.DB_TABLE_PASSPORT).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,json VARCHAR");
        sb.append(" ,loginName VARCHAR");
        sb.append(" )");
        db.execSQL(sb.toString());

        // 创建法律法规
        db.execSQL("drop table if exists tb_laws");
        // Laws and notices share one layout: title, content, a read flag stored as an integer and
        // a creation time stored as text.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(ProjectConst.DB_TABLE_LAWS).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,title VARCHAR");
        sb.append(" ,content VARCHAR");
        sb.append(" ,read INTEGER");
        sb.append(" ,createtime VARCHAR");
        sb.append(" )");
        db.execSQL(sb.toString());

         // 创建通知
        db.execSQL("drop table if exists tb_notices");
        // Created with the same columns as tb_laws; a schema change to one table is not applied to
        // the other.
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(ProjectConst.DB_TABLE_NOTICES).append(" ");
        sb.append(" (");
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(" ,title VARCHAR");
        sb.append(" ,content VARCHAR");
        sb.append(" ,read INTEGER");
        sb.append(" ,createtime VARCHAR");
        sb.append(" )");
        db.execSQL(sb.toString());
    }
}
