/*
 * Shows a grid of phone contacts that have not yet been sent an invitation and lets the player
 * tick some. After a confirmation, each ticked contact gets a text built from a localized format,
 * the player name, the server and the app download address. Contacts are read from the contacts
 * provider once, in onCreate. The adapter keeps one check flag per contact in the same order, and
 * the send step relies on those indexes matching mContacts. Each contact sent to is stored by id
 * in the "sms_record" preferences, which hides it in later lists and, once 40 entries exist,
 * changes the confirmation text.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButton;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SendSMSDialog extends Dialog {

	private ContactsAdapter mAdapter;

	private List<Record> mContacts;

	private Activity mActivity;

	/**
	 * Sampled once in onCreate, so a SIM inserted while the dialog is open is not noticed.
	 */
	private Boolean mIsSimOk;

	/**
	 * Built in onCreate and reused for every recipient.
	 */
	private String mSmsContent;

	/**
	 * Values stored per contact id in "sms_record". Only kContactIdExist is ever written, and a
	 * missing key reads as kContactIdNotExist.
	 */
	private static final int kContactIdNotExist = 0;

	private static final int kContactIdExist = 1;

	public SendSMSDialog(Activity activity) {
		super(activity, R.style.smsDialogStyle);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendsms);

		mIsSimOk = isSimOk();

		mContacts = getContacts();
		mAdapter = new ContactsAdapter(mContacts);
		GridView contactsList = (GridView) findViewById(R.id.contacts);
		contactsList.setAdapter(mAdapter);

		ZoomButton cancel = (ZoomButton) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendSMSDialog.this.dismiss();
			}
		});

		ZoomButton sendSMS = (ZoomButton) findViewById(R.id.sendsms_btn);
		sendSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSendDialog();
			}
		});

		String smsFormat = GameInfo.getCurrentActivity().getString(
				R.string.send_sms_content);
		String apkDownloadAddress = FileUtil.getMetaData("apk_download_address"); 
		smsFormat += apkDownloadAddress;
		// The arguments fill the format as app name, player name, then the server id split in two:
		// for id 312, 312 / 100 + 1 = 4 and 312 % 100 = 12.
		mSmsContent = String.format(smsFormat,
				GameInfo.getCurrentActivity().getString(R.string.app_name),
				GameInfo.getPlayerName(), GameInfo.GetServerId() / 100 + 1,
				GameInfo.GetServerId() % 100);
	}

	private Boolean isSimOk() {
		TelephonyManager telephonyManager = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Every SIM state except absent counts as usable, including locked or unknown states.
		return !(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
	}

	private void sendSMS(String phone) {
		// Empty entries from the comma-joined number list are skipped.
		if (phone.isEmpty()) {
			return;
		}

		Log.d("mhsj", "send sms to " + phone);
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits text that is too long for one SMS into parts; each part is sent and
		// logged on its own.
		ArrayList<String> smsList = smsManager.divideMessage(mSmsContent);
		for (String sms : smsList) {
			smsManager.sendTextMessage(phone, null, sms, null, null);

			// Record the message in the system's sent box
			ContentValues values = new ContentValues();
			// In the SMS provider, type 2 marks a sent message and read 0 leaves it unread; the
			// body is the single part just sent.
			values.put("date", System.currentTimeMillis());
			values.put("read", 0);
			values.put("type", 2);
			values.put("address", phone);
			values.put("body", sms);
			mActivity.getContentResolver().insert(Uri.parse("content://sms"),
					values);
		}
	}

	private void showSendDialog() {
		if (mIsSimOk == false) {
			Toast.makeText(mActivity, R.string.sim_card_not_exist,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Ticked boxes are counted only to decide whether to show the dialog and to fill in
			// its numbers; nothing happens when none are ticked.
			int count = 0;
			List<Boolean> checkbox = mAdapter.getCheckboxState();
			for (int i = 0; i < checkbox.size(); i++) {
				if (checkbox.get(i)) {
					count++;
				}
			}

			if (count == 0) {
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			
			// The preference file holds one key per contact ever sent to, so its size is that
			// count. Below 40, the message shows the count and five times it: 3 contacts gives 3
			// and 15.
			if (mActivity.getSharedPreferences("sms_record", Context.MODE_PRIVATE).getAll().size() < 40) {
				builder.setMessage(String.format(mActivity.getResources().getString(R.string.send_sms_dialog_msg), count, 5 * count));
			} else {
				builder.setMessage(R.string.send_sms_40);
			}
			builder.setPositiveButton(R.string.send_btn_label,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Recounts at click time. For each ticked index, the contact id is
							// recorded, then every comma-separated number of that contact is
							// messaged.
							int count = 0;
							List<Boolean> checkbox = mAdapter.getCheckboxState();
							for (int i = 0; i < checkbox.size(); i++) {
								if (checkbox.get(i)) {
									count++;
									// The save happens before sending, so the contact stays marked
									// even if a send call throws.
									save(mContacts.get(i).id);
									String[] phones = mContacts.get(i).phoneNum
											.split(",");
									for (String phone : phones) {
										sendSMS(phone);
									}
								}
							}
							// The count passed on is the number of contacts, not of phone numbers
							// or message parts.
							JniHelp.nativeSendSMS(count);
							dialog.dismiss();
							SendSMSDialog.this.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel_btn_label,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	private void save(String id) {
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"sms_record", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		// commit writes synchronously, so the record exists before the next read of the
		// preferences.
		edit.putInt(id, kContactIdExist);
		edit.commit();
	}

	private Boolean exist(String id) {
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"sms_record", Context.MODE_PRIVATE);
		// Unknown ids fall back to kContactIdNotExist, so contacts never sent to are listed.
		return (preferences.getInt(id, kContactIdNotExist) == kContactIdExist);
	}

	private List<Record> getContacts() {
		List<Record> items = new ArrayList<Record>();
		Cursor cur = null;
		try {
			// The selection keeps only contacts whose HAS_PHONE_NUMBER is non-zero.
			cur = mActivity.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null,
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "!= 0", null,
					null);
			if (cur.moveToFirst()) {
				int idColumn = cur
						.getColumnIndex(ContactsContract.Contacts._ID);
				int nameColumn = cur
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				int photoColumn = cur
						.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
				do {
					String contactId = cur.getString(idColumn);
					// Skip contacts that were already sent an SMS
					if (exist(contactId)) {
						// Inside a do-while, continue jumps to the moveToNext test, so the cursor
						// still advances.
						continue;
					}

					String name = cur.getString(nameColumn);
					Long photoId = cur.getLong(photoColumn);
					int numberCount = cur
							.getInt(cur
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (numberCount == 0) {
						continue;
					}

					Log.d("sms", "get phone numbers for " + name);
					// A second query per contact collects all of its numbers, matched by the
					// provider's contact id.
					Cursor phones = mActivity.getContentResolver().query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + "=" + contactId,
							null,
							null);
					if (phones.moveToFirst()) {
						String phoneNumber = "";
						int numberColumn = phones
								.getColumnIndex(Phone.NUMBER);
						do {
							String number = phones.getString(numberColumn);
							// Each number is followed by a comma, giving for example "555,777,";
							// the send step later splits on commas.
							phoneNumber += number + ",";
						} while (phones.moveToNext());
						if (phoneNumber.length() > 0) {
							phoneNumber.substring(0, phoneNumber.length() - 1);
							Record record = new Record(contactId, name, phoneNumber,
									photoId);
							items.add(record);
						}
					}
					phones.close();
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return items;
	}

	/**
	 * Holds one contact: provider id, display name, comma-joined phone numbers and photo id.
	 */
	private class Record {
		Record(String id, String name, String phoneNum, Long photoId) {
			this.id = id;
			this.name = name;
			this.phoneNum = phoneNum;
			this.photoId = photoId;
		}

		String id;

		String name;

		String phoneNum;

		Long photoId;
	}

	/**
	 * mChecked runs parallel to mRecords: the flag at index i tells whether contact i is ticked,
	 * and showSendDialog reads it with the same index into mContacts.
	 */
	private class ContactsAdapter extends BaseAdapter {

		/**
		 * Decoded once per adapter and reused for every contact without a photo.
		 */
		private Bitmap mDefaultPhoto = BitmapFactory.decodeResource(
				mActivity.getResources(), R.drawable.default_photo);

		private List<Boolean> mChecked;

		private List<Record> mRecords = new ArrayList<Record>();

		public ContactsAdapter(List<Record> list) {
			mRecords = list;
			mChecked = new ArrayList<Boolean>();
			for (int i = 0; i < list.size(); i++) {
				mChecked.add(false);
			}
		}

		public List<Boolean> getCheckboxState() {
			return mChecked;
		}

		@Override
		public int getCount() {
			return mRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused when one is given; a new row is inflated only when none
			// exists.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contactsitem, null);
			}

			CheckBox selected = (CheckBox) view.findViewById(R.id.list_select);
			TextView name = (TextView) view.findViewById(R.id.list_name);
			ImageView img = (ImageView) view.findViewById(R.id.list_img);

			// A new listener is attached on every bind, so a recycled checkbox updates the flag of
			// the position it currently shows.
			selected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					mChecked.set(position, cb.isChecked());
				}
			});
			Bitmap contactPhoto;
			// A photo id above 0 loads the contact's photo from its URI on each bind; the stream
			// can be null, which is why closing it is guarded.
			if (mRecords.get(position).photoId > 0) {
				Uri uri = ContentUris
						.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI,
								Long.parseLong(mRecords.get(position).id));
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(mActivity
								.getContentResolver(), uri);
				contactPhoto = BitmapFactory.decodeStream(input);
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				contactPhoto = mDefaultPhoto;
			}
			// The tick is restored from mChecked because a recycled view may still show another
			// row's state.
			selected.setChecked(mChecked.get(position));
			name.setText(mRecords.get(position).name);
			img.setImageBitmap(contactPhoto);

			return view;
		}

	}

}
