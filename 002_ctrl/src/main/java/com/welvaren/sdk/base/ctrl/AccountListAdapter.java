/*
 * Builds list rows for AccountListDialog from the dialog's own accounts, context, listWidth and
 * icons, making a new row on every getView call. Row taps come to this adapter and are passed to
 * the dialog's onAccountSelected, while each row's button sends its tap straight to the dialog,
 * which reads the Integer tag to know the index.
 */
package com.welvaren.sdk.base.ctrl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaren.sdk.AccountEntry;
import com.welvaren.sdk.base.ui.ScreenAdapter;
import com.welvaren.sdk.base.ui.SlideView;

/**
 * One SlideView row per account: the icon of its type, the name, the time since its last login
 * and a button tagged with the account's index for AccountListDialog.onClick (login for type "1",
 * delete otherwise). Tapping the row selects the account.
 */
class AccountListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * The dialog whose accounts list and resources every row reads; the adapter holds no list of
	 * its own.
	 */
	final AccountListDialog owner;

	AccountListAdapter(AccountListDialog owner) {
		this.owner = owner;
	}

	@Override
	public int getCount() {
		return owner.accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return owner.accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so they change when an earlier account is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = owner.context;
		AccountEntry account = (AccountEntry) owner.accounts.get(position);
		// Type "1" picks temperIcon and a 登录 button; any other type, including null, picks
		// icon4399 and 删除.
		boolean temper = "1".equals(account.type);
		SlideView row = new SlideView(context);
		row.setLayoutParams(new AbsListView.LayoutParams(owner.listWidth, ScreenAdapter.dp(50)));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(ScreenAdapter.dp(10), 0, ScreenAdapter.dp(10), 0);
		row.setBackgroundColor(0xFFFFFFFF);
		// The holder stores the position, the only link from a tapped row back to its account.
		row.setTag(new AccountViewHolder(position));
		row.setOnClickListener(this);

		ImageView icon = new ImageView(context);
		icon.setImageDrawable(temper ? owner.temperIcon : owner.icon4399);
		row.addView(icon, new LinearLayout.LayoutParams(ScreenAdapter.dp(30), ScreenAdapter.dp(30)));

		TextView name = new TextView(context);
		name.setTextSize(16F);
		name.setTextColor(0xFF333333);
		name.setText(account.username);
		name.setPadding(ScreenAdapter.dp(10), 0, 0, 0);
		// Zero width with weight 1 lets the name take the space left by the icon, time and button.
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));

		TextView time = new TextView(context);
		time.setTextSize(12F);
		time.setTextColor(0xFF999999);
		time.setText(AccountListDialog.formatTimeAgo(account.time));
		row.addView(time);

		Button button = new Button(context);
		button.setText(temper ? "登录" : "删除");
		// An Integer tag, boxed, that the dialog's click handler uses as the account index.
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(owner);
		row.addView(button);
		return row;
	}

	@Override
	public void onClick(View v) {
		// Only rows register this listener, so the cast to SlideView holds.
		owner.onAccountSelected((SlideView) v);
	}
}
