package com.lanvovel.online.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GardenLogActivityTest {
    /**
     * The stub server's local address; tests also pass an ftp address to see an invalid origin
     * refused.
     */
    private static final String ORIGIN = "http://127.0.0.1:" + StubServer.PORT;
    private StubServer server;

    @Before public void start() throws Exception { server = StubServer.start(); }
    @After public void stop() { server.stop(); }

    private static void identity(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("online_identity_v1", 0).edit()
                .putString("uid", "1001").putString("token", token).commit();
    }

    /**
     * GardenLogActivity.open is given a plain activity as caller, and the intent it starts is used
     * to build the real GardenLogActivity.
     */
    private static GardenLogActivity open(String origin) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardenLogActivity.open(caller, origin);
        return Robolectric.buildActivity(GardenLogActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Every text in screen order: title, 返回游戏, 个人事件, 世界事件, 刷新, feedback, rows (time, text), 上一页, 下一页. */
    private static List<TextView> texts(Activity a) {
        List<TextView> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Depth-first walk adding each TextView before its children, giving the screen order texts
     * documents.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView view(Activity a, String label) {
        for (TextView t : texts(a)) if (t.getText().toString().equals(label)) return t;
        throw new AssertionError(label);
    }

    /**
     * Index 5 is the feedback text, after title, 返回游戏, 个人事件, 世界事件 and 刷新.
     */
    private static String feedback(Activity a) { return texts(a).get(5).getText().toString(); }
    /**
     * Eight texts are fixed controls and each row adds two, time and text; for example 64 texts
     * give (64 - 8) / 2 = 28 rows.
     */
    private static int rows(Activity a) { return (texts(a).size() - 8) / 2; }

    /** Taps label and waits for the reply to be applied (the buttons enabled again). */
    private static void tap(Activity a, String label) throws InterruptedException {
        if (label != null) view(a, label).performClick();
        // Waits at most 500 rounds of 10 ms; after that it returns whether or not 刷新 is enabled,
        // leaving the following assertions to fail.
        for (int i = 0; i < 500 && !view(a, "刷新").isEnabled(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void personalPageShowsEachEventWithShanghaiTime() throws Exception {
        identity("token-1001");
        GardenLogActivity a = open(ORIGIN);
        tap(a, null);
        List<TextView> t = texts(a);
        assertTrue(feedback(a), feedback(a).startsWith("个人事件 · 第1页"));
        assertEquals(28, rows(a));
        // Row texts start at index 6 and come in pairs, so 6 and 7 are the first row's time and
        // text, 9 and 11 the next two texts.
        assertEquals("12-08 04:46:40", t.get(6).getText().toString());
        assertEquals("青云为玄武的好友树浇水。", t.get(7).getText().toString());
        assertEquals("玄武收获了好友树。", t.get(9).getText().toString());
        assertEquals("紫霞在青云的仙园偷取了3颗珍珠。", t.get(11).getText().toString());
        // A single page of 28 personal events leaves both page buttons disabled.
        assertFalse(view(a, "上一页").isEnabled());
        assertFalse(view(a, "下一页").isEnabled());
    }

    @Test
    public void worldScopePagesBy30AsHasMoreAndOffsetAllow() throws Exception {
        identity("token-1001");
        GardenLogActivity a = open(ORIGIN);
        tap(a, null);
        tap(a, "世界事件");
        assertTrue(feedback(a).startsWith("世界事件 · 第1页"));
        // World pages hold 30 rows: the first enables only 下一页, the second shows the last 10 and
        // enables only 上一页.
        assertEquals(30, rows(a));
        assertFalse(view(a, "上一页").isEnabled());
        assertTrue(view(a, "下一页").isEnabled());
        tap(a, "下一页");
        assertTrue(feedback(a).startsWith("世界事件 · 第2页"));
        assertEquals(10, rows(a));
        assertTrue(view(a, "上一页").isEnabled());
        assertFalse(view(a, "下一页").isEnabled());
        tap(a, "上一页");
        assertTrue(feedback(a).startsWith("世界事件 · 第1页"));
        assertEquals(30, rows(a));
    }

    /** A refusal shows the server's error over the page shown; 刷新 then repeats the refused request. */
    @Test
    public void refusalKeepsPageAndRefreshRepeatsLastRequest() throws Exception {
        identity("token-1001");
        GardenLogActivity a = open(ORIGIN);
        tap(a, null);
        // The stored token changes before 世界事件 is tapped; the refusal must leave the 28 personal
        // rows in place.
        identity("token-1002");
        tap(a, "世界事件");
        assertEquals("身份校验失败，请重新登录游戏。", feedback(a));
        assertEquals(28, rows(a));
        identity("token-1001");
        view(a, "刷新").performClick();
        // Right after the click, before the looper runs the reply, the feedback shows the loading
        // text.
        assertEquals("正在读取记事…", feedback(a));
        tap(a, null);
        assertTrue(feedback(a).startsWith("世界事件 · 第1页"));
        assertEquals(30, rows(a));
    }

    @Test
    public void missingIdentityOrInvalidOriginSendsNothing() {
        // With no identity stored, nothing is requested and 刷新 stays enabled; an ftp origin
        // disables every control instead.
        GardenLogActivity a = open(ORIGIN);
        assertEquals("请先返回游戏登录并创建角色。", feedback(a));
        assertTrue(view(a, "刷新").isEnabled());
        identity("token-1001");
        GardenLogActivity b = open("ftp://127.0.0.1");
        assertEquals("仙园服务地址无效，请安装完整的联网客户端。", feedback(b));
        for (String label : new String[] {"个人事件", "世界事件", "刷新", "上一页", "下一页"}) assertFalse(label, view(b, label).isEnabled());
    }
}
