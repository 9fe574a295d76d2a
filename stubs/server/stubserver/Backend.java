// Stands in for the app's back end: the work behind each /leas/mobile path, the file centre and
// the report page, read off the app's callers. Answers come from data.json (users, regions, plans,
// projects, check tasks, notices, laws, /config, /identify, update) and from what the app has
// uploaded, which is kept in memory and copied to a temporary folder (kept.json and the files).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

class Backend {

    // Keys of the inspection form page (PollingPointActivity.getprojectDataStr).
    static final String[] PROJECT_KEYS = {"dz", "gdmj", "gdpwh", "gytd", "jttd", "lxdh", "lxr", "qzgd", "qzhfyd",
            "qzjbnt", "qzjsyd", "qznyd", "qzwlyd", "sketchs", "tdzl", "xmlx", "xmmc", "yb", "yddw", "ydwz", "ydxz",
            "zdkssj", "zdmj", "zdpwh"};
    static final String[] WFINFO_KEYS = {"bgdw", "bgjsr", "bgnr", "bgsj", "ghyt", "jsbgrzw", "lxqk", "qzgdmj",
            "qzwfghmj", "sjyt", "wfgdmj", "wfxianz", "wfxs", "wfxz", "wfydmj", "zyjbnt", "zzcs", "zzxg"};

    final File dataDir;
    final JSONObject data;
    final JSONObject kept = new JSONObject(true);
    final File keptDir;
    String baseUrl;

    Backend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        data = JSON.parseObject(read(new File(dataDir, "data.json")), Feature.OrderedField);
        keptDir = Files.createTempDirectory("stubserver").toFile();
        for (String key : new String[] {"tasks", "gps", "plans", "executions"}) {
            kept.put(key, new JSONArray());
        }
        kept.put("files", new JSONObject(true));
        // Files shipped with the data (plan attachments) are in the file centre under their names.
        File[] shipped = new File(dataDir, "files").listFiles();
        for (File f : shipped == null ? new File[0] : shipped) {
            JSONObject entry = new JSONObject(true);
            entry.put("name", f.getName());
            entry.put("path", f.getAbsolutePath());
            kept.getJSONObject("files").put(f.getName(), entry);
        }
    }

    // ---------------------------------------------------------------- answers

    static JSONObject ok(Object result) {
        JSONObject o = new JSONObject(true);
        o.put("success", true);
        o.put("msg", "");
        o.put("result", result);
        return o;
    }

    static JSONObject fail(String msg) {
        JSONObject o = new JSONObject(true);
        o.put("success", false);
        o.put("msg", msg);
        return o;
    }

    static StubServer.Reply json(int status, Object o) {
        return new StubServer.Reply(status, "application/json;charset=UTF-8",
                JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
    }

    static StubServer.Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px}table{border-collapse:collapse;width:100%}"
                + "td,th{border:1px solid #999;padding:4px;text-align:left}</style></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
        return new StubServer.Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    synchronized StubServer.Reply mobile(String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/login": return json(200, login(p));
            case "/task/download": return json(200, ok(plansFor(p.get("regionCode"), p.get("userName"))));
            case "/task/upload": return json(200, uploadTasks(p.get("data")));
            case "/gps/upload": return json(200, uploadGps(p));
            case "/notices": return json(200, ok(byRegion(data.getJSONArray("notices"), p.get("regionCode"))));
            case "/laws": return json(200, ok(byRegion(data.getJSONArray("laws"), p.get("regionCode"))));
            case "/config": return json(200, data.getJSONObject("config"));
            case "/identify": return json(200, data.getJSONObject("identify"));
            case "/projectInfo": return json(200, projectInfo(p.get("proId"), p.get("dataSource")));
            case "/get/childRegion": return json(200, ok(childRegions(p.get("code"))));
            case "/plan/push": return json(200, pushPlan(p.get("data")));
            case "/analysis/xchc": return json(200, analysis(p.get("id"), p.get("ds"), p.get("geometry")));
            case "/analysis/sketch/less": return projectPage(p.get("proId"), p.get("dataSource"));
            case "/analysis/sketch/less/sketch": return sketchPage(p.get("proId"), p.get("dataSource"), p.get("sketchs"));
            case "/download/checkTask": return json(200, parentOf(p.get("regionCode")) == null
                    ? fail("行政区划不存在") : ok(checkTasks(p.get("regionCode"))));
            case "/executed/checkTask/upload": return json(200, uploadExecution(p.get("data")));
            case "/export/tzs": return noticeDoc(p.get("data"));
            case "/update": return json(200, ok(updateInfo()));
            default:
                if (path.startsWith("/update/package/")) {
                    File f = new File(new File(dataDir, "update"), new File(path).getName());
                    return f.isFile() ? file(f, "application/vnd.android.package-archive", f.getName()) : null;
                }
                return null;
        }
    }

    // ---------------------------------------------------------------- login

    private JSONObject login(Map<String, String> p) {
        JSONObject user = find(data.getJSONArray("users"), "name", p.get("userName"));
        if (user == null || !user.getString("password").equals(p.get("passWord"))) {
            return fail("用户名或密码错误");
        }
        JSONObject r = new JSONObject(true);
        for (String key : new String[] {"alias", "name", "regionCode", "role", "fc"}) {
            r.put(key, user.get(key));
        }
        r.put("token", UUID.randomUUID().toString());
        return ok(r);
    }

    // ---------------------------------------------------------------- regions

    private String parentOf(String code) {
        JSONObject r = find(data.getJSONArray("regions"), "code", code);
        return r == null ? null : r.getString("pCode");
    }

    /** True when code is the region itself or lies below it in the region tree. */
    private boolean under(String code, String region) {
        for (String c = code; c != null && !c.isEmpty(); c = parentOf(c)) {
            if (c.equals(region)) {
                return true;
            }
        }
        return false;
    }

    private JSONArray childRegions(String code) {
        JSONArray out = new JSONArray();
        for (JSONObject r : objects(data.getJSONArray("regions"))) {
            if (!r.getString("code").equals(code) && under(r.getString("code"), code)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Items without a region are for everyone; the others for users in or below their region. */
    private JSONArray byRegion(JSONArray items, String userRegion) {
        JSONArray out = new JSONArray();
        for (JSONObject item : objects(items)) {
            String region = item.getString("regionCode");
            if (region == null || under(userRegion, region)) {
                out.add(item);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- plans

    private JSONArray plansFor(String region, String userName) {
        JSONObject user = find(data.getJSONArray("users"), "name", userName);
        if ((region == null || region.isEmpty()) && user != null) {
            region = user.getString("regionCode");
        }
        JSONArray out = new JSONArray();
        List<JSONObject> all = objects(data.getJSONArray("plans"));
        all.addAll(objects(kept.getJSONArray("plans")));
        for (JSONObject plan : all) {
            JSONArray users = plan.getJSONArray("users");
            if (under(plan.getString("regionCode"), region) && (users == null || users.contains(userName))) {
                out.add(planAnswer(plan));
            }
        }
        return out;
    }

    /** A plan as PollingTaskListActivity/PollingTaskListPopView parse it. */
    private JSONObject planAnswer(JSONObject plan) {
        JSONObject a = new JSONObject(true);
        long start = millis(plan.getString("startTime"));
        a.put("id", plan.getString("id"));
        a.put("name", plan.getString("name"));
        a.put("year", new SimpleDateFormat("yyyy").format(new Date(start)));
        a.put("startTime", String.valueOf(start));
        a.put("endTime", String.valueOf(millis(plan.getString("endTime"))));
        a.put("inspectType", plan.getString("inspectType"));
        for (String key : new String[] {"season", "month", "week", "frequency", "type", "unit", "desc", "description", "zddw"}) {
            if (plan.containsKey(key)) {
                a.put(key, plan.getString(key));
            }
        }
        if (plan.containsKey("jbsj")) {
            a.put("jbsj", String.valueOf(millis(plan.getString("jbsj"))));
        }
        a.put("xcds", JSON.toJSONString(plan.getJSONArray("xcds")));
        a.put("createAt", plan.containsKey("createAt") ? plan.getIntValue("createAt") : (int) (start / 1000));
        JSONObject att = plan.getJSONObject("attachment");
        if (att != null) {
            JSONObject fjxx = new JSONObject(true);
            fjxx.put("fileName", att.getString("fileName"));
            fjxx.put("filePath", baseUrl + "/fileCenter/file/download.do?id=" + att.getString("file"));
            a.put("ltaskId", "LT-" + plan.getString("id"));
            a.put("fjxx", fjxx.toJSONString());
        }
        return a;
    }

    /** A plan made on the device (MakePlanInfoViewActivity); it is given out by /task/download. */
    private JSONObject pushPlan(String text) throws IOException {
        JSONObject in;
        try {
            in = JSON.parseObject(text, Feature.OrderedField);
        } catch (Exception e) {
            return fail("计划数据格式不正确");
        }
        if (in == null || isEmpty(in.getString("name")) || in.getJSONArray("inspectPoints") == null) {
            return fail("计划名称或巡查点为空");
        }
        if (millis(in.getString("startTime")) < 0 || millis(in.getString("endTime")) < 0) {
            return fail("计划日期格式不正确(yyyy-MM-dd)");
        }
        JSONObject plan = new JSONObject(true);
        plan.put("id", "MP" + System.currentTimeMillis() + kept.getJSONArray("plans").size());
        plan.put("name", in.getString("name"));
        String region = data.getJSONObject("config").getString("defaultRegionCode");
        for (String key : new String[] {"unit", "area"}) {
            if (parentOf(in.getString(key)) != null) {
                region = in.getString(key);
            }
        }
        plan.put("regionCode", region);
        plan.put("unit", in.getString("unit"));
        plan.put("inspectType", in.getString("inspectType"));
        plan.put("startTime", in.getString("startTime"));
        plan.put("endTime", in.getString("endTime"));
        plan.put("type", "自建计划");
        plan.put("desc", "移动端上传的巡查计划");
        plan.put("createAt", (int) (System.currentTimeMillis() / 1000));
        JSONArray xcds = new JSONArray();
        for (JSONObject point : objects(in.getJSONArray("inspectPoints"))) {
            for (JSONObject source : sourcesOfType(in.getIntValue("inspectType"))) {
                String proId = point.getString(source.getString("idField"));
                if (!isEmpty(proId)) {
                    JSONObject xcd = new JSONObject(true);
                    xcd.put("proId", proId);
                    String title = point.getString(source.getString("titleField"));
                    xcd.put("name", isEmpty(title) ? proId : title);
                    xcds.add(xcd);
                    break;
                }
            }
        }
        plan.put("xcds", xcds);
        plan.put("inspectPoints", in.getJSONArray("inspectPoints"));
        kept.getJSONArray("plans").add(plan);
        save();
        JSONObject r = ok(plan.getString("id"));
        r.put("msg", "计划已上传");
        return r;
    }

    // ---------------------------------------------------------------- config

    private JSONObject mobileConfig() {
        for (JSONObject w : objects(data.getJSONObject("config").getJSONObject("widgetContainer").getJSONArray("widgets"))) {
            if ("MobileConfig".equals(w.getString("id"))) {
                return w.getJSONObject("config");
            }
        }
        return new JSONObject();
    }

    private List<JSONObject> sources(int ds) {
        return objects(mobileConfig().getJSONObject("dataSources").getJSONArray(String.valueOf(ds)));
    }

    private List<JSONObject> sourcesOfType(int type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : objects(mobileConfig().getJSONArray("types"))) {
            if (t.getIntValue("type") == type) {
                for (Object ds : t.getJSONArray("ds")) {
                    out.addAll(sources(((Number) ds).intValue()));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- projects

    private JSONObject project(String proId) {
        return find(data.getJSONArray("projects"), "proId", proId);
    }

    /** The feature of the data source's layer whose id field holds proId (features/<svc>_<layer>.json). */
    private JSONObject feature(String proId, int ds) throws IOException {
        for (JSONObject source : sources(ds)) {
            File f = new File(new File(dataDir, "features"), source.getString("serviceId") + "_" + source.getString("layerId") + ".json");
            if (!isEmpty(proId) && f.isFile()) {
                for (JSONObject feat : objects(JSON.parseObject(read(f)).getJSONArray("features"))) {
                    if (proId.equals(feat.getJSONObject("attributes").getString(source.getString("idField")))) {
                        return feat;
                    }
                }
            }
        }
        return null;
    }

    /** Rings of the project: the map feature's geometry, else the shape in data.json. */
    private JSONArray shape(String proId, int ds) throws IOException {
        JSONObject feat = feature(proId, ds);
        if (feat != null && feat.getJSONObject("geometry") != null && feat.getJSONObject("geometry").containsKey("rings")) {
            return feat.getJSONObject("geometry").getJSONArray("rings");
        }
        JSONObject p = project(proId);
        return p != null && p.containsKey("shape") ? p.getJSONArray("shape") : null;
    }

    /** Inspections reported for a project (points of uploaded tasks), oldest first. */
    private List<JSONObject> reports(String proId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject task : objects(kept.getJSONArray("tasks"))) {
            for (JSONObject xcd : objects(task.getJSONArray("xcds"))) {
                if (proId != null && proId.equals(xcd.getString("proId"))) {
                    JSONObject r = new JSONObject(true);
                    r.put("task", task.getString("name"));
                    r.put("operator", task.getString("operator"));
                    r.put("endTime", task.getString("endTime"));
                    r.put("properties", xcd.getJSONObject("properties"));
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The project record with the properties of its latest reported inspection laid over it. */
    private JSONObject projectValues(String proId, int ds) throws IOException {
        JSONObject v = new JSONObject(true);
        JSONObject feat = feature(proId, ds);
        if (feat != null) {
            v.putAll(feat.getJSONObject("attributes"));
        }
        JSONObject p = project(proId);
        if (p != null) {
            v.putAll(p);
            v.remove("shape");
        }
        List<JSONObject> reports = reports(proId);
        if (!reports.isEmpty() && reports.get(reports.size() - 1).getJSONObject("properties") != null) {
            v.putAll(reports.get(reports.size() - 1).getJSONObject("properties"));
        }
        v.put("proId", proId);
        v.put("dataSource", ds);
        return v;
    }

    private JSONObject projectInfo(String proId, String dataSource) throws IOException {
        int ds = toInt(dataSource);
        JSONObject r = new JSONObject(true);
        r.put("proId", proId);
        if (!isEmpty(proId) && (project(proId) != null || feature(proId, ds) != null)) {
            r = projectValues(proId, ds);
            r.put("reportCount", reports(proId).size());
        }
        JSONArray shape = shape(proId, ds);
        r.put("shape", shape == null ? JSON.parseArray("[[]]") : shape);
        return ok(r);
    }

    /** Flat values regrouped into {project:{...}, wfinfo:{...}} with the sketch as "x,y" strings. */
    private JSONObject regroup(JSONObject flat, JSONArray rings) {
        JSONObject project = new JSONObject(true);
        JSONObject wfinfo = new JSONObject(true);
        for (String key : PROJECT_KEYS) {
            project.put(key, flat.get(key));
        }
        for (String key : WFINFO_KEYS) {
            wfinfo.put(key, flat.get(key));
        }
        List<String> sketchs = new ArrayList<>();
        List<double[]> ring = ring(rings);
        for (int i = 0; i < ring.size(); i++) {
            sketchs.add(ring.get(i)[0] + "," + ring.get(i)[1]);
        }
        project.put("sketchs", sketchs);
        if (project.get("zdmj") == null && !ring.isEmpty()) {
            project.put("zdmj", Math.round(area(ring) * 100) / 100.0);
        }
        JSONObject o = new JSONObject(true);
        o.put("success", true);
        o.put("project", project);
        o.put("wfinfo", wfinfo);
        return o;
    }

    /** /analysis/xchc: the inspection form's data for a project and the sketch drawn on the device. */
    private JSONObject analysis(String id, String ds, String geometry) throws IOException {
        JSONArray rings = null;
        try {
            rings = JSON.parseArray(geometry);
        } catch (Exception e) {
            // no usable sketch: the project's own shape is used
        }
        if (ring(rings).size() < 3) {
            rings = shape(id, toInt(ds));
        }
        return regroup(projectValues(id, toInt(ds)), rings);
    }

    // ---------------------------------------------------------------- uploads

    private JSONObject uploadTasks(String text) throws IOException {
        JSONArray tasks;
        try {
            tasks = JSON.parseArray(text);
        } catch (Exception e) {
            return fail("任务数据格式不正确");
        }
        if (tasks == null || tasks.isEmpty()) {
            return fail("没有任务数据");
        }
        JSONArray keptTasks = kept.getJSONArray("tasks");
        for (JSONObject task : objects(tasks)) {
            if (task == null || isEmpty(task.getString("name"))) {
                return fail("任务名称为空");
            }
            // A task reported again (same uuid) replaces the earlier copy.
            String uuid = task.getString("uuid");
            for (int i = keptTasks.size() - 1; i >= 0; i--) {
                if (uuid != null && uuid.equals(keptTasks.getJSONObject(i).getString("uuid"))) {
                    keptTasks.remove(i);
                }
            }
            task.put("receivedAt", System.currentTimeMillis());
            keptTasks.add(task);
        }
        save();
        JSONObject r = ok(tasks.size());
        r.put("msg", "上报成功");
        return r;
    }

    private JSONObject uploadGps(Map<String, String> p) throws IOException {
        try {
            JSONObject pos = new JSONObject(true);
            pos.put("userName", p.get("userName"));
            pos.put("deviceId", p.get("deviceId"));
            pos.put("x", Double.parseDouble(p.get("x")));
            pos.put("y", Double.parseDouble(p.get("y")));
            pos.put("detail", p.get("detail"));
            pos.put("time", System.currentTimeMillis());
            kept.getJSONArray("gps").add(pos);
        } catch (Exception e) {
            return fail("GPS坐标不正确");
        }
        save();
        return ok(kept.getJSONArray("gps").size());
    }

    /** /fileCenter/file/upload.do: keeps the file and answers its id. */
    synchronized StubServer.Reply upload(Map<String, String> p, Map<String, Object> files) throws IOException {
        if (files.isEmpty()) {
            return json(200, fail("no file"));
        }
        Object[] part = (Object[]) files.values().iterator().next();
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = new File((String) part[0]).getName();
        File f = new File(new File(keptDir, "files"), id);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (byte[]) part[1]);
        JSONObject entry = new JSONObject(true);
        entry.put("name", name);
        entry.put("path", f.getPath());
        entry.put("size", ((byte[]) part[1]).length);
        entry.put("nid", p.get("nid"));
        entry.put("client", p.get("client"));
        kept.getJSONObject("files").put(id, entry);
        save();
        JSONObject file = new JSONObject(true);
        file.put("id", id);
        file.put("size", entry.get("size"));
        JSONObject r = new JSONObject(true);
        r.put("success", true);
        r.put("file", file);
        return json(200, r);
    }

    synchronized StubServer.Reply download(String id) throws IOException {
        JSONObject entry = id == null ? null : kept.getJSONObject("files").getJSONObject(id);
        if (entry == null) {
            return json(404, fail("文件不存在"));
        }
        return file(new File(entry.getString("path")), "application/octet-stream", null);
    }

    // ---------------------------------------------------------------- check tasks

    private JSONArray checkTasks(String region) throws IOException {
        JSONArray out = new JSONArray();
        for (JSONObject t : objects(data.getJSONArray("checkTasks"))) {
            if (!under(t.getString("regionCode"), region)) {
                continue;
            }
            String proId = t.getString("proId");
            JSONObject p = project(proId);
            int ds = p == null ? 1 : p.getIntValue("dataSource");
            JSONObject a = new JSONObject(true);
            a.putAll(t);
            a.put("proName", p == null ? proId : p.getString("xmmc"));
            a.put("dataSource", ds);
            // The latest execution reported for this project carries the current properties.
            String props = null;
            for (JSONObject e : objects(kept.getJSONArray("executions"))) {
                if (proId.equals(e.getString("proId")) && e.getString("properties") != null) {
                    props = e.getString("properties");
                }
            }
            if (props == null) {
                JSONObject g = regroup(projectValues(proId, ds), shape(proId, ds));
                g.remove("success");
                // every field of the form, the empty ones as "" (the app keeps only the keys it was sent)
                g.getJSONObject("project").replaceAll((k, v) -> v == null ? "" : v);
                g.getJSONObject("wfinfo").replaceAll((k, v) -> v == null ? "" : v);
                props = g.toJSONString();
            }
            a.put("proJectProperties", props);
            out.add(a);
        }
        return out;
    }

    private JSONObject uploadExecution(String text) throws IOException {
        JSONObject e;
        try {
            e = JSON.parseObject(text, Feature.OrderedField);
        } catch (Exception ex) {
            return fail("核查数据格式不正确");
        }
        if (e == null || isEmpty(e.getString("proId"))) {
            return fail("核查数据缺少项目编号");
        }
        e.put("receivedAt", System.currentTimeMillis());
        kept.getJSONArray("executions").add(e);
        save();
        return ok(kept.getJSONArray("executions").size());
    }

    // ---------------------------------------------------------------- update

    private JSONObject updateInfo() {
        JSONObject u = data.getJSONObject("update");
        JSONObject r = new JSONObject(true);
        r.put("versionName", u.getString("versionName"));
        r.put("versionCode", u.getIntValue("versionCode"));
        r.put("description", u.getString("description"));
        r.put("url", baseUrl + "/leas/mobile/update/package/" + u.getString("file"));
        r.put("size", new File(new File(dataDir, "update"), u.getString("file")).length());
        return r;
    }

    // ---------------------------------------------------------------- pages and documents

    private StubServer.Reply projectPage(String proId, String dataSource) throws IOException {
        int ds = toInt(dataSource);
        if (isEmpty(proId) || (project(proId) == null && feature(proId, ds) == null)) {
            StringBuilder b = new StringBuilder("<p>未指定项目或项目不存在，可分析的项目：</p><table><tr><th>编号</th><th>名称</th></tr>");
            for (JSONObject p : objects(data.getJSONArray("projects"))) {
                b.append(row(p.getString("proId"), p.getString("xmmc")));
            }
            return html("项目分析", b.append("</table>").toString());
        }
        JSONObject v = projectValues(proId, ds);
        StringBuilder b = new StringBuilder("<table>");
        for (Map.Entry<String, Object> e : v.entrySet()) {
            b.append(row(e.getKey(), e.getValue()));
        }
        List<double[]> ring = ring(shape(proId, ds));
        b.append(row("图形面积(平方米)", ring.isEmpty() ? "" : String.format("%.2f", area(ring))));
        b.append("</table><h4>巡查记录</h4><table><tr><th>任务</th><th>巡查人</th><th>结束时间</th></tr>");
        for (JSONObject r : reports(proId)) {
            b.append("<tr><td>").append(esc(r.getString("task"))).append("</td><td>").append(esc(r.getString("operator")))
                    .append("</td><td>").append(esc(r.getString("endTime"))).append("</td></tr>");
        }
        return html("项目分析：" + v.getString("xmmc"), b.append("</table>").toString());
    }

    /** The sketch drawn on the device measured, and compared with the project's shape. */
    private StubServer.Reply sketchPage(String proId, String dataSource, String sketchs) throws IOException {
        List<double[]> sketch;
        try {
            sketch = ring(JSON.parseArray(sketchs));
        } catch (Exception e) {
            sketch = new ArrayList<>();
        }
        if (sketch.size() < 3) {
            return html("草图分析", "<p>草图至少需要三个点。</p>");
        }
        int ds = toInt(dataSource);
        StringBuilder b = new StringBuilder("<table>");
        b.append(row("项目编号", proId));
        JSONObject p = project(proId);
        b.append(row("项目名称", p == null ? "" : p.getString("xmmc")));
        b.append(row("草图点数", sketch.size()));
        b.append(row("草图面积(平方米)", String.format("%.2f", area(sketch))));
        b.append(row("草图周长(米)", String.format("%.2f", perimeter(sketch))));
        List<double[]> own = ring(shape(proId, ds));
        if (!own.isEmpty()) {
            Geometry both = GeometryEngine.intersect(polygon(sketch), polygon(own), null);
            double overlap = Math.abs(both.calculateArea2D());
            b.append(row("项目图形面积(平方米)", String.format("%.2f", area(own))));
            b.append(row("与项目图形重叠面积(平方米)", String.format("%.2f", overlap)));
            b.append(row("超出项目图形面积(平方米)", String.format("%.2f", Math.max(0, area(sketch) - overlap))));
        }
        return html("草图分析", b.append("</table>").toString());
    }

    /** /report/ReportServer (reportlet ...zltzwfxwTzs.cpt, op=write): the order to stop an unlawful act. */
    synchronized StubServer.Reply reportPage(Map<String, String> p) throws IOException {
        String proId = p.get("proid");
        JSONObject pr = project(proId);
        JSONObject v = projectValues(proId, pr == null ? 1 : pr.getIntValue("dataSource"));
        StringBuilder b = new StringBuilder("<p>报表：").append(esc(p.get("reportlet"))).append("</p><table>");
        b.append(row("当事人", v.getString("yddw")));
        b.append(row("项目名称", v.getString("xmmc")));
        b.append(row("地址", v.getString("dz")));
        b.append(row("违法性质", v.getString("wfxz")));
        b.append(row("违法用地面积(平方米)", v.getString("wfydmj")));
        b.append(row("巡查次数", reports(proId).size()));
        b.append("</table><p>经查，你单位上述用地行为涉嫌违反土地管理法律法规，现责令立即停止违法行为，听候处理。</p>");
        return html("责令停止违法行为通知书", b.toString());
    }

    /** /export/tzs?data=<form JSON>: the stop-work notice as a Word-readable RTF document. */
    private StubServer.Reply noticeDoc(String text) throws IOException {
        JSONObject form;
        try {
            form = JSON.parseObject(text, Feature.OrderedField);
        } catch (Exception e) {
            form = null;
        }
        if (form == null || isEmpty(form.getString("xmmc"))) {
            return json(400, fail("缺少项目名称(xmmc)"));
        }
        // Lines the form leaves empty come from the project of that name.
        JSONObject pr = find(data.getJSONArray("projects"), "xmmc", form.getString("xmmc"));
        if (pr != null) {
            JSONObject values = projectValues(pr.getString("proId"), pr.getIntValue("dataSource"));
            for (Map.Entry<String, Object> e : form.entrySet()) {
                if (e.getValue() != null && !"".equals(e.getValue())) {
                    values.put(e.getKey(), e.getValue());
                }
            }
            form = values;
        }
        StringBuilder b = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 SimSun;}}\\fs32 ");
        b.append(rtf("停工通知书")).append("\\par\\fs24 ");
        for (String[] line : new String[][] {{"项目名称", "xmmc"}, {"用地单位", "yddw"}, {"地址", "dz"},
                {"土地坐落", "tdzl"}, {"违法性质", "wfxz"}, {"违法用地面积", "wfydmj"}}) {
            b.append(rtf(line[0] + "：" + (form.get(line[1]) == null ? "" : form.get(line[1])))).append("\\par ");
        }
        b.append(rtf("经查，你单位在上述地块的建设行为违反土地管理法律法规，请自接到本通知之日起立即停止施工。")).append("\\par}");
        StubServer.Reply r = new StubServer.Reply(200, "application/msword", b.toString().getBytes(StandardCharsets.US_ASCII));
        r.fileName = "tzs.doc";
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private static StubServer.Reply file(File f, String type, String name) throws IOException {
        StubServer.Reply r = new StubServer.Reply(200, type, Files.readAllBytes(f.toPath()));
        r.fileName = name;
        return r;
    }

    private void save() throws IOException {
        Files.write(new File(keptDir, "kept.json").toPath(), JSON.toJSONString(kept, true).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (JSONObject o : objects(items)) {
            if (value != null && value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray items) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            out.add(items.getJSONObject(i));
        }
        return out;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "yyyy-MM-dd" (China time) to epoch milliseconds; -1 when it is no such date. */
    private static long millis(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            f.setLenient(false);
            return f.parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** First ring of [[[x,y],...]] as points (null or empty gives none). */
    private static List<double[]> ring(JSONArray rings) {
        List<double[]> out = new ArrayList<>();
        JSONArray first = rings == null || rings.isEmpty() ? null : rings.getJSONArray(0);
        for (int i = 0; first != null && i < first.size(); i++) {
            JSONArray xy = first.getJSONArray(i);
            out.add(new double[] {xy.getDoubleValue(0), xy.getDoubleValue(1)});
        }
        return out;
    }

    private static double area(List<double[]> ring) {
        double s = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
            s += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(s) / 2;
    }

    private static double perimeter(List<double[]> ring) {
        double s = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
            s += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        return s;
    }

    private static Polygon polygon(List<double[]> ring) {
        Polygon p = new Polygon();
        p.startPath(ring.get(0)[0], ring.get(0)[1]);
        for (int i = 1; i < ring.size(); i++) {
            p.lineTo(ring.get(i)[0], ring.get(i)[1]);
        }
        p.closeAllPaths();
        return p;
    }

    private static String row(Object key, Object value) {
        return "<tr><th>" + esc(String.valueOf(key)) + "</th><td>" + esc(value == null ? "" : String.valueOf(value)) + "</td></tr>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String rtf(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 127) {
                b.append("\\u").append((int) (short) c).append('?');
            } else if (c == '\\' || c == '{' || c == '}') {
                b.append('\\').append(c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
