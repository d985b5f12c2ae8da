/*
 * Shows a paged list of garden events fetched from a server, switching between a personal and a
 * world scope. onCreate builds the whole view tree in code. request then posts the stored uid and
 * token with a scope and offset on a worker thread. The reply is applied on the UI thread, which
 * commits scope, offset, nextOffset and hasMore before render rebuilds the list. setBusy gates
 * every button so one request runs at a time, and scope and offset survive recreation through
 * saved instance state.
 */
package com.lanvovel.online.recharge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GardenLogActivity extends Activity {
    private static final int INK = Color.rgb(242, 235, 217);
    private static final int MUTED = Color.rgb(176, 178, 181);
    private static final int GOLD = Color.rgb(234, 191, 111);

    /**
     * scope and offset describe the page currently shown and change only after a successful reply;
     * nextOffset and hasMore come from that reply and drive the next button.
     */
    private String origin; private String scope = "personal"; private int offset;
    private int nextOffset; private boolean hasMore; private boolean busy; private boolean destroyed;
    /**
     * Set at the start of every attempt, even one that then fails, so refresh repeats the last
     * requested page rather than the last shown one.
     */
    private String retryScope = "personal"; private int retryOffset;
    private TextView feedback; private ScrollView scroll; private LinearLayout entries;
    private Button personal; private Button world; private Button refresh; private Button previous; private Button next;

    public static void open(Activity caller, String origin) {
        Intent i=new Intent(caller, GardenLogActivity.class); i.putExtra("server_origin", origin); caller.startActivity(i);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); origin=getIntent().getStringExtra("server_origin");
        // A missing saved scope falls back to personal and a missing offset to 0.
        if (state != null) { scope=state.getString("scope"); if (scope == null) scope="personal"; offset=state.getInt("offset", 0); }
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(12), dp(24), dp(12)); root.setBackgroundColor(Color.rgb(18,25,33)); setContentView(root);
        LinearLayout top=row(); TextView title=label("仙园记事", 23, GOLD); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(button("返回游戏", new View.OnClickListener(){public void onClick(View v){finish();}})); root.addView(top);
        LinearLayout modes=row();
        personal=button("个人事件", new View.OnClickListener(){public void onClick(View v){request("personal",0);}});
        world=button("世界事件", new View.OnClickListener(){public void onClick(View v){request("world",0);}});
        refresh=button("刷新", new View.OnClickListener(){public void onClick(View v){request(retryScope,retryOffset);}});
        modes.addView(personal, new LinearLayout.LayoutParams(0, dp(46), 1f));
        modes.addView(world, new LinearLayout.LayoutParams(0, dp(46), 1f));
        modes.addView(refresh, new LinearLayout.LayoutParams(dp(100), dp(46))); root.addView(modes);
        feedback=label("", 15, MUTED); feedback.setPadding(0, dp(8), 0, dp(8)); root.addView(feedback);
        scroll=new ScrollView(this); entries=new LinearLayout(this); entries.setOrientation(LinearLayout.VERTICAL); scroll.addView(entries);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout nav=row();
        // Pages hold 30 events each
        previous=button("上一页", new View.OnClickListener(){public void onClick(View v){request(scope,Math.max(0,offset-30));}});
        // Uses the offset the server reported and is enabled only while has_more was true;
        // previous steps back by 30 clamped at 0, so from offset 10 it returns to 0.
        next=button("下一页", new View.OnClickListener(){public void onClick(View v){request(scope,nextOffset);}});
        nav.addView(previous, new LinearLayout.LayoutParams(0, dp(46), 1f)); nav.addView(next, new LinearLayout.LayoutParams(0, dp(46), 1f)); root.addView(nav);
        // Runs before the origin check; with offset 0 and hasMore false, previous and next start
        // disabled.
        setBusy(false);
        if (origin == null || !(origin.startsWith("http://") || origin.startsWith("https://"))) {
            // Leaves busy set, so every button stays disabled and request returns early for the
            // life of this screen.
            feedback.setText("仙园服务地址无效，请安装完整的联网客户端。"); setBusy(true); return;
        }
        request(scope, offset);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(12) gives 33.5, truncated to 33.
     */
    private int dp(int v) { return (int)(getResources().getDisplayMetrics().density*v+.5f); }
    private LinearLayout row() { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    private TextView label(String s,int size,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setLineSpacing(dp(3),1);return t;}
    private Button button(String s,View.OnClickListener c){Button b=new Button(this);b.setText(s);b.setTextSize(16);b.setOnClickListener(c);return b;}
    /**
     * previous needs offset above 0 and next needs hasMore, both only while not busy; the active
     * scope button is drawn gold and the other dark grey.
     */
    private void setBusy(boolean b){busy=b;personal.setEnabled(!b);world.setEnabled(!b);refresh.setEnabled(!b);previous.setEnabled(!b&&offset>0);next.setEnabled(!b&&hasMore);personal.setTextColor(scope.equals("personal")?GOLD:0xff444444);world.setTextColor(scope.equals("world")?GOLD:0xff444444);}

    private void request(final String requestedScope, final int requestedOffset) {
        // Drops taps while a request is in flight or after destruction.
        if (busy || destroyed) return; retryScope=requestedScope; retryOffset=requestedOffset;
        SharedPreferences prefs=getSharedPreferences("online_identity_v1",MODE_PRIVATE);
        final String uid=prefs.getString("uid",null), token=prefs.getString("token",null);
        // Without a stored identity nothing is sent and busy is never set, so the buttons stay
        // usable.
        if (uid==null||token==null||uid.length()==0||token.length()==0){feedback.setText("请先返回游戏登录并创建角色。");return;}
        setBusy(true); feedback.setText("正在读取记事…");
        // Any exception leaves error at its default message; a reply without ok true uses its
        // error field or that same default.
        new Thread(new Runnable(){public void run(){JSONObject result=null;String error="记事读取失败，请点击刷新重试。";try{JSONObject req=new JSONObject();req.put("uid",uid);req.put("token",token);req.put("scope",requestedScope);req.put("offset",requestedOffset);result=RechargeActivity.post(origin+"/api/garden/logs",req);error=!result.optBoolean("ok",false)?result.optString("error","记事读取失败，请点击刷新重试。"):null;}catch(Exception e){}
        // Checks destroyed and isFinishing first so a late reply never touches a closed screen; on
        // failure scope and offset keep the previously shown page, and next_offset defaults to the
        // current offset.
        final JSONObject response=result;final String failure=error;runOnUiThread(new Runnable(){public void run(){if(destroyed||isFinishing())return;if(failure!=null)feedback.setText(failure);else{scope=requestedScope;offset=requestedOffset;nextOffset=response.optInt("next_offset",offset);hasMore=response.optBoolean("has_more",false);render(response.optJSONArray("events"));}setBusy(false);}});}},"kdxx-garden-log-request").start();
    }

    private void render(JSONArray events){
        // Page number is derived from the offset: offset 60 gives page 3.
        entries.removeAllViews(); int page=offset/30+1;
        feedback.setText((scope.equals("personal")?"个人事件":"世界事件")+" · 第"+page+"页 · 北京时间");
        if(events==null||events.length()==0){entries.addView(label("暂无仙园事件",17,MUTED));scroll.scrollTo(0,0);return;}
        SimpleDateFormat fmt=new SimpleDateFormat("MM-dd HH:mm:ss",Locale.CHINA);fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Null entries and unknown actions are skipped, so a page may show fewer rows than the
        // server sent; amount defaults to 1.
        for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i); if(e==null)continue;String actor=e.optString("actor_name"),owner=e.optString("owner_name"),action=e.optString("action");int amount=e.optInt("amount",1);String text;
        if(action.equals("water")) text=actor+"为"+owner+"的好友树浇水。";
        else if(action.equals("pearl_gather")) text=actor+"在"+owner+"的仙园偷取了"+amount+"颗珍珠。";
        else if(action.equals("tree_harvest")) text=actor+"收获了好友树。";
        else continue;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(10),dp(9),dp(10),dp(9));
        // time is read as seconds since the epoch, multiplied by 1000 for Date, and shown in
        // Shanghai time.
        box.addView(label(fmt.format(new Date(e.optLong("time")*1000L)),13,MUTED));box.addView(label(text,17,INK));entries.addView(box);}
        scroll.scrollTo(0,0);}

    /**
     * Saves the shown page, not the retry target, so recreation reloads what was on screen.
     */
    @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putString("scope",scope);s.putInt("offset",offset);}
    /**
     * Flag read by request and the UI-thread callback; the worker thread itself keeps running.
     */
    @Override protected void onDestroy(){destroyed=true;super.onDestroy();}
}
