/*
 * Builds and shows a non-cancelable account picker from its constructor, listing the AccountEntry
 * items in accounts through AccountListAdapter inside an AccountPanelLayout. The listener classes
 * in this package each hold this instance and read or change its package-level fields (dialog,
 * accounts, adapter, listView, handler), so those fields are shared state. Picking a row reports
 * username and token. A row control either logs in for type "1" or asks before deleting. The
 * bottom bar closes the picker.
 */
package com.welvaren.sdk.base.ctrl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaren.sdk.AccountActionListener;
import com.welvaren.sdk.AccountEntry;
import com.welvaren.sdk.base.ui.AccountPanelLayout;
import com.welvaren.sdk.base.ui.DialogFactory;
import com.welvaren.sdk.base.ui.ListViewCompat;
import com.welvaren.sdk.base.ui.ScreenAdapter;
import com.welvaren.sdk.base.ui.SlideView;

import java.util.List;

public class AccountListDialog implements View.OnClickListener {
	Drawable temperIcon;
	Drawable icon4399;
	/**
	 * Shared with the listeners; set to null after a row choice, a login or the close bar
	 * dismisses it, and the isShowing checks rely on that.
	 */
	Dialog dialog = null;
	ListViewCompat listView;
	BaseAdapter adapter;
	private TextView titleView;
	int listWidth = 500;

	Context context;
	/**
	 * Holds AccountEntry items indexed by row position; kept by reference, so removals in
	 * DeleteConfirmListener also change the caller's list.
	 */
	List accounts;
	AccountActionListener handler;

	public AccountListDialog(Context context, List accounts,
			AccountActionListener handler) {
		this.context = context;
		this.accounts = accounts;
		this.handler = handler;
		ScreenAdapter.init(context);
		dialog = DialogFactory.createDialog(context);
		// Not cancelable, so the back key reaches BackKeyListener, which notifies the handler
		// before dismissing.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new BackKeyListener(this));
		buildDialog(context);
		dialog.show();
	}
 
	/**
	 * Turns a millisecond epoch timestamp string into a relative label, testing the largest unit
	 * first. Example: 25 minutes ago gives 25/10 = 2 steps, shown as 20 minutes; 3 minutes ago or
	 * a future time gives the just-now label.
	 */
	protected static String formatTimeAgo(String timestamp) {
		String showTime = null;
		// Missing, empty or literal "null" text (after trimming) gets the fixed long-ago label.
		if(timestamp == null || "".equals(timestamp) || "null".equals(timestamp.trim())){
			showTime = "很久前";
			
		}else {
			long now = System.currentTimeMillis();
			// Text that is not a plain decimal number, including one with surrounding spaces,
			// makes parseLong throw NumberFormatException.
			long elapsed = now - Long.parseLong(timestamp);
			// Comparisons are strict, so exactly 24 hours still falls to the hour branch and reads
			// 24 hours.
			if(elapsed > (24 * 60 * 60 * 1000)){//一天
				int days = (int) (elapsed / (24 * 60 * 60 * 1000));
				showTime = days + " 天前";
			}else if(elapsed > (60 * 60 * 1000)){//一小时
				int hours = (int) (elapsed / (60 * 60 * 1000));
				showTime = hours + " 小时前";
			}else if(elapsed > (10 * 60 * 1000)){//10分钟
				// Rounds down to whole 10-minute steps: 19 minutes gives 1 step, shown as 10.
				int minutes = (int) (elapsed / (10 * 60 * 1000));
				showTime = minutes * 10 + " 分钟前";
			}else {
				showTime = "刚刚";
			}
		}
		return showTime;
	}

	private void buildDialog(Context context) {

		ScreenAdapter.init(context);
		AccountPanelLayout panel = new AccountPanelLayout(context);
		panel.setTitleHeight(ScreenAdapter.dpInt(100));
		panel.setPanelWidth(ScreenAdapter.dpInt(350));
		panel.setContentHeight(ScreenAdapter.dpInt(100));

		// title
		titleView = new TextView(context);
		FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParam.gravity = Gravity.CENTER;
		titleView.setLayoutParams(titleParam);
		titleView.setGravity(Gravity.CENTER);
		// Title text size in pixels is two fifths of the panel height, so a 100 px panel gives 40
		// px text.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				panel.panelHeight * 2 / 5);
		titleView.setTextColor(Color.WHITE);
		titleView.setText("选择帐号");
		titleView.setOnLongClickListener(new LongPressCounterListener(this));
		panel.titleContainer.addView(titleView);

		temperIcon = ScreenAdapter.loadDrawable("account_temper_icon.png");
		icon4399 = ScreenAdapter.loadDrawable("account_4399_icon.png");

		// list
		LinearLayout listLayout = new LinearLayout(context);
		listLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		listView = new ListViewCompat(context);
		listView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		listView.setDrawSelectorOnTop(false);
		listView.setDividerHeight(1);

		// The adapter is given this instance rather than the list; DeleteConfirmListener builds a
		// fresh one after a removal.
		adapter = new AccountListAdapter(this);
		listView.setAdapter(adapter);
		listLayout.addView(listView);

		panel.contentContainer.setPadding(1, 0, 1, 0);
		panel.contentContainer.addView(listLayout);
		// Read after the container is added, taking whatever width AccountPanelLayout put in its
		// layout params.
		listWidth = panel.contentContainer.getLayoutParams().width;

		// button
		ImageView moreImg = new ImageView(context);
		Drawable moreIcon = ScreenAdapter.loadDrawable("account_more.png");
		LinearLayout.LayoutParams mParams = ScreenAdapter
				.iconParams(moreIcon, 28F);
		mParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		mParams.width = ScreenAdapter.dp(30);
		mParams.height = ScreenAdapter.dp(30);
		moreImg.setLayoutParams(mParams);
		moreImg.setBackgroundDrawable(moreIcon);

		TextView moreText = new TextView(context);
		moreText.setTextSize(20F);
		moreText.setTextColor(0xFF12AADC);
		moreText.setText("其他帐号");
		moreText.setPadding(ScreenAdapter.dp(10), 0, 0, 0);

		// The highlight listener returns false, so the click listener set below still fires.
		panel.closeArea.setOnTouchListener(new TouchHighlightListener(this));
		panel.closeArea.setOrientation(LinearLayout.HORIZONTAL);
		panel.closeArea.setPadding(ScreenAdapter.dp(20), 0, 0, 0);
		panel.closeArea.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		panel.closeArea.addView(moreImg);
		panel.closeArea.addView(moreText);
		panel.closeArea.setOnClickListener(new CloseClickListener(this));

		dialog.setContentView(panel.rootView);
	}

	// 监听列表点击事件
	public void onAccountSelected(SlideView view) {
		// The row's tag must be an AccountViewHolder holding its list position.
		AccountViewHolder holder = (AccountViewHolder) view.getTag();
		int position = holder.position;
		AccountEntry account = (AccountEntry) accounts.get(position);
		// The handler is notified before the dialog is dismissed.
		handler.onSelectAccount(account.username, account.token);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Row controls carry their list index as an Integer tag; a missing tag fails on unboxing
		// with NullPointerException.
		int index = (Integer) v.getTag();
		final AccountEntry account = (AccountEntry) accounts.get(index);
		// Only type "1" logs in; any other value, including null, leads to the delete
		// confirmation.
		if ("1".equals(account.type)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			handler.onLoginAccount(account.username, account.id);
		} else {
			// 其他弹出提示框确认
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("确认删除该帐号的登录信息吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DeleteConfirmListener(this, account));
			builder.setNegativeButton("取消", new CancelClickListener(this));
			// This local AlertDialog is separate from the dialog field, so the account list stays
			// open behind the prompt.
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
