/*
 * Hosts the Cocos2d-x game view and routes platform SDK work through one Handler. onCreate wires
 * up the GL surface and stores the instance in a static field. It also gives the handler to
 * JniHelp and, one second later, asks SdkProxy to log in with that handler. Login outcomes and
 * requests from native code arrive as Message codes in LocalHandler. It shows dialogs, hides or
 * shows the cover image, or restarts or exits the process. Lifecycle callbacks are forwarded to
 * SdkProxy.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalralor.database.PkgPreferences;
import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class GameActivity extends Cocos2dxActivity
{
	/**
	 * These message codes are in the 30000 range, so they stay apart from the Sdk codes 20000 and
	 * 20001 that the same switch in LocalHandler handles.
	 */
	public static final int kOpenContacts   = 30001;
	public static final int kOpenAnnouncement = 30002;
	public static final int kUpdateIncremental = 30003;
	public static final int kGameExit = 30004;
	public static final int kUmengShareMenu = 30005;

	private Handler mHandler;
	
	/**
	 * Set in onCreate and never cleared in this class. LocalHandler reads it for dialogs and
	 * restarts, so it is null until the first onCreate.
	 */
	private static GameActivity theActivity;
	private Cocos2dxGLSurfaceView mGLView;
	private ImageView mCoverImageView;

	public static GameActivity theActivity()
	{
		return theActivity;
	}

	public static native boolean nativeScreenShot(String filepath, int x, int y, int width, int height);
	
	public Handler getHandler()
	{
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// initialize UI
		mGLView = (Cocos2dxGLSurfaceView)findViewById(R.id.game_gl_surfaceview);
		mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
		mGLView.setCocos2dxEditText((Cocos2dxEditText)findViewById(R.id.textField));
		mCoverImageView = (ImageView)findViewById(R.id.imageview_game);
		// Being clickable lets the cover image consume touches while it lies over the GL view,
		// until a login success hides it.
		mCoverImageView.setClickable(true);
		theActivity = this;
		GameInfo.setCurrentActivity(this);
		mHandler = new LocalHandler(this);

		JniHelp.setGameHandler(mHandler);
		DalralorMobileSdk.getInstance().sendStatistics(4,String.valueOf(GameInfo.GetServerId()),GameInfo.getUid(),"",String.valueOf(SdkProxy.getInstance().getPlatformId()));
			// Login starts one second after the handler is created and is given that same handler.
			// Any result posted to it is therefore handled in LocalHandler on the main thread.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					SdkProxy.getInstance().login(mHandler);
				}
			}, 1000);
	}

	@Override
	protected void onResume()
	{		
		super.onResume();
		mGLView.onResume();
		SdkProxy.getInstance().onResume();
	}

	@Override
	protected void onPause()
	{
		// The GL view is paused before super.onPause. This mirrors onResume, where it is resumed
		// after super.onResume.
		mGLView.onPause();
		super.onPause();
		SdkProxy.getInstance().onPause();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();		
		SdkProxy.getInstance().onRestart();
	}
	
	@Override
	protected void onStop()
	{		
		super.onStop();
		SdkProxy.getInstance().onStop();
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();
		SdkProxy.getInstance().onStart();
	}

	@Override
	public void runOnGLThread(Runnable pRunnable)
	{		
		// Runnables are queued onto the GL surface's render thread, not the UI thread.
		mGLView.queueEvent(pRunnable);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("mhxj", "in MHXJ.onKeyDown");
		
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// An empty uid means no logged-in user. In that case a local confirmation ends the
			// game through onExitGame. Otherwise the SDK's exit panel takes over. Returning true
			// consumes Back in both cases, so the default handling never finishes the activity.
			if("".equals(GameInfo.getUid()))
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this)
							.setMessage(R.string.exit_game)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();								
									SdkProxy.getInstance().onExitGame();
								}
							})
							.setNegativeButton(R.string.cancel, null);
				
				b.show();
			}
			else
			{
				SdkProxy.getInstance().openExitPanel();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		Log.d("mhsj", "GameActivity.onDestroy");
		super.onDestroy();
		SdkProxy.getInstance().onDestroy();
	}
	
	private static class LocalHandler extends Handler
	{
		/**
		 * A weak reference keeps a queued message from holding on to a finished activity.
		 */
		private WeakReference<GameActivity> self;
		
		LocalHandler(GameActivity activity)
		{
			self = new WeakReference<GameActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			final GameActivity thiz = self.get();
			switch(msg.what)
			{
			case Sdk.kLoginComplete:
			{				
				// For kLoginComplete, arg1 holds the outcome. A cancel ends the activity and the
				// process at once.
				if(msg.arg1 == Sdk.kLoginCanceled)
				{
					// 用户取消登录		
					thiz.finish();
					System.exit(0);
				}
				else if(msg.arg1 == Sdk.kLoginFailed)
				{
					// 登录失败
					AlertDialog.Builder b = new AlertDialog.Builder(thiz)
						.setMessage(R.string.login_error)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The confirm button and cancelling the dialog both call login
								// again with this same handler, so the retry's result comes back
								// here. Only the negative button exits.
								SdkProxy.getInstance().login(LocalHandler.this);
							}
						})
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								thiz.finish();
								System.exit(0);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								SdkProxy.getInstance().login(LocalHandler.this);
							}
						});
					b.show();
				}
				else if(msg.arg1 == Sdk.kLoginSucceed)
				{
					// A success hides the cover over the GL view, and kLoginReload shows it again.
					thiz.mCoverImageView.setVisibility(View.GONE);
				}
				else if(msg.arg1 == Sdk.kLoginReload)
				{
					thiz.mCoverImageView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case Sdk.kSwitchUser:
			{
				// Uses the static instance, not the weakly held thiz.
				theActivity.gameRestart();
				break;
			}
			case kOpenContacts:
			{
				SendSMSDialog b = new SendSMSDialog(theActivity);
				b.show();
				break;
			}
			case kOpenAnnouncement:
			{
				// msg.obj must be a String address. Any other type fails the cast with a
				// ClassCastException.
				AnnouncementDialog b = new AnnouncementDialog(theActivity, (String) msg.obj);
				b.show();
				break;
			}
			case kUpdateIncremental:
			{
				// When the package type is 0, the user is only told the resources are already
				// updated. Otherwise arg1 == 1 marks the update as required.
				if(PkgPreferences.getInstance().getPkgType() == 0)
				{
					AlertDialog.Builder b1 = new AlertDialog.Builder(theActivity);
					b1.setMessage(R.string.update_main_resouce_already_update);
					b1.setNegativeButton(R.string.confirm, null);
					b1.create().show();
				}
				else
				{
					theActivity.showUpdateIncrementalDialog(msg.arg1 == 1);
				}
				break;
			}
			case kGameExit:
			{
				SdkProxy.getInstance().onExitGame();
				break;
			}
			}
		}
	}

	/**
	 * Both branches make the dialog non-cancelable, so it closes only through a button. When
	 * required is false a "later" button is added. When it is true, updating is the only choice.
	 */
	private void showUpdateIncrementalDialog(boolean required)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.update_main_resouce);
		builder.setPositiveButton(R.string.update_main_resouce_now, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int i)
			{
				// Both preference values are reset to 0 before the restart, so a later
				// kUpdateIncremental message shows the "already updated" notice.
				PkgPreferences.getInstance().setPkgTypeUpdate(0);
				PkgPreferences.getInstance().setPkgType(0);
				gameRestart();
			}
		});
		if (!required)
		{
			builder.setNegativeButton(R.string.update_main_resouce_later, null);
			builder.setOnCancelListener(null);
			builder.setCancelable(false);
		}
		else
		{
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			builder.setCancelable(false);
		}
		builder.create().show();
	}
	
	private void gameRestart()
	{
	    // Relaunches through the package's own launch intent with CLEAR_TOP, then ends this
	    // process. The new start therefore begins with fresh static state.
	    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	    System.exit(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
		// Each result is passed to the SDK after the framework has handled it.
		SdkProxy.getInstance().handleActivityResult(requestCode, resultCode, data);
	}
}
