/*
 * Drives the laws-and-notices screen from the side menu and checks both lists, their read marks
 * and the menu badge against what the download returns. Each test logs in and opens the screen
 * with openLawsAndNotices. It then calls reloaded, which waits for a list's adapter to be replaced
 * and its progress dialog to close, and only then reads the rows through rows. A notice is read by
 * tapping its row, building the viewer from the intent that tap started, then pausing and resuming
 * the list screen so it refills. The last two tests point the configured system address at a
 * closed port or an unparsable address and check the toast and dialogs.
 */
package com.lorrilia.gispolling;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J21: the side menu's laws and notices, read and unread. */
public class LawNoticeTest extends AppTestBase {

    /** Taps the side menu's "法规库和通知" and starts the screen it opens. */
    private static ActivityController<LawNotificationActivity> openLawsAndNotices(MainActivity main) {
        return openFromSideMenu(main, "法规库和通知", LawNotificationActivity.class);
    }

    /** The badge of "法规库和通知" as the menu shows it when the main screen comes back. */
    private static String badge(ActivityController<MainActivity> main) {
        // Cycles the main screen through pause and resume, as returning to it would, and only then
        // reads the badge text.
        main.pause().resume();
        return badge(main.get(), "法规库和通知");
    }

    private static void tap(ListView list, int i) {
        // Builds a fresh row view for position i and clicks it with i as both position and id, so
        // the id passed is the position, not the adapter's own id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Each row as "title:read". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Rows are built straight from the adapter, not taken from the list's children, so every
        // row is read even when the list has no room or layout to show it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            out.add(((TextView) v.findViewById(R.id.txv_title)).getText() + ":"
                    + ((TextView) v.findViewById(R.id.txv_read)).getText());
        }
        return out;
    }

    /** Waits for the list to be (re)filled after the adapter it had, and for the progress dialog to close. */
    private static List<String> reloaded(ListView list, Object before) {
        // Passing null accepts the first adapter set; passing the adapter held before a reload
        // keeps the wait going until the screen replaces it, so rows are never read from the old
        // list.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter() != before
                && !ShadowProgressDialog.getLatestDialog().isShowing());
        return rows(list);
    }

    @Test
    public void menuOpensLawsAndNoticesAndReadingOneMarksItRead() {
        ActivityController<MainActivity> main = mainScreen("inspector", "123456");
        ActivityController<LawNotificationActivity> screen = openLawsAndNotices(main.get());
        ListView laws = screen.get().findViewById(R.id.lv_Laws);
        ListView notices = screen.get().findViewById(R.id.lv_Notices);
        // The laws tab downloads on opening; three law titles arrive, all unread.
        assertEquals(Arrays.asList("土地管理法（节选）：土地用途管制:未读", "土地管理法（节选）：非法占用土地:未读",
                "土地管理法实施条例（节选）：监督检查:未读"), reloaded(laws, null));

        // Switching to the second tab starts the notice download, so that list is awaited only
        // after this.
        screen.get().getTabHost().setCurrentTab(1);
        assertEquals(Arrays.asList("关于开展2024年卫片执法检查的通知:未读"), reloaded(notices, null));
        // Kept so the wait after resume can tell the refilled adapter from this one.
        Object before = notices.getAdapter();
        tap(notices, 0);
        // The tap only asks for the viewer screen; it is built here from the intent the list
        // screen started.
        LawNoticeViewActivity view = start(LawNoticeViewActivity.class, waitForStarted(screen.get())).get();
        assertEquals("关于开展2024年卫片执法检查的通知", ((TextView) view.findViewById(R.id.txv_title)).getText().toString());
        assertEquals("各分局：请于本月底前完成辖区内卫片图斑的外业核查，并通过移动巡查终端上报核查结果。",
                ((TextView) view.findViewById(R.id.txv_content)).getText().toString());

        // Resuming the list screen makes it reload, and the reload is when the notice's row shows
        // as read.
        screen.pause().resume();
        assertEquals(Arrays.asList("关于开展2024年卫片执法检查的通知:已读"), reloaded(notices, before));
        // Three laws stay unread and the one notice is read, so the badge shows 3.
        assertEquals("3", badge(main));
    }

    /** Titles already kept are not kept again; what was read stays read; the badge counts the unread ones. */
    @Test
    public void anotherRegionsDownloadKeepsOnlyNewTitles() {
        // The first user reads the only notice it downloads, so that title is already stored as
        // read before the second login.
        MainActivity first = loginToMain("inspector", "123456");
        ActivityController<LawNotificationActivity> screen = openLawsAndNotices(first);
        ListView notices = screen.get().findViewById(R.id.lv_Notices);
        screen.get().getTabHost().setCurrentTab(1);
        reloaded(notices, null);
        tap(notices, 0);
        start(LawNoticeViewActivity.class, waitForStarted(screen.get()));

        // Another user in another region downloads again; its laws are already kept, so the laws
        // list still has three rows.
        ActivityController<MainActivity> main = mainScreen("lisi", "654321");
        screen = openLawsAndNotices(main.get());
        assertEquals(3, reloaded(screen.get().findViewById(R.id.lv_Laws), null).size());
        notices = screen.get().findViewById(R.id.lv_Notices);
        screen.get().getTabHost().setCurrentTab(1);
        // The new region's notice is added unread, while the shared title keeps its read mark and
        // is listed once.
        assertEquals(Arrays.asList("吴中分局汛期巡查安排:未读", "关于开展2024年卫片执法检查的通知:已读"),
                reloaded(notices, null));
        // Three unread laws plus the one new unread notice give 4.
        assertEquals("4", badge(main));
    }

    /** A download that fails tells why. */
    @Test
    public void unreachableServerShowsWhyTheDownloadFailed() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        // closedPort gives a port nothing listens on, so the download fails and shows its error
        // toast.
        GisApplication.getCurrent().getConfig().setSystemURL("http://127.0.0.1:" + closedPort());
        openLawsAndNotices(main);
        // String.valueOf turns a missing toast into the text null, so the wait keeps polling
        // instead of throwing.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载法规失败："));
    }

    /** A system address the app cannot parse gives its message and leaves no progress dialog open. */
    @Test
    public void badServiceAddressLeavesNoDialogOpen() {
        MainActivity main = loginToMain("inspector", "123456");
        GisApplication.getCurrent().getConfig().setSystemURL("http://bad address");
        ActivityController<LawNotificationActivity> screen = openLawsAndNotices(main);
        // Each tab's download opens its own progress dialog; taking the latest one after opening
        // and after switching tabs captures one for each list.
        Dialog laws = ShadowProgressDialog.getLatestDialog();
        screen.get().getTabHost().setCurrentTab(1);
        Dialog notices = ShadowProgressDialog.getLatestDialog();
        // Two different dialogs show that the notice download opened its own instead of reusing
        // the laws one.
        assertFalse(laws == notices);
        assertFalse(laws.isShowing() || notices.isShowing());
        assertEquals("解析网络地址异常，请检查服务地址格式是否正确！", ShadowToast.getTextOfLatestToast());
    }
}
