/*
 * Builds, without showing, a fixed-size non-cancelable update prompt: a gradient title strip, a
 * scrolling block with version, heading and hint text, a hidden network warning, a progress bar
 * whose fill is a looping frame animation, and a cancel/update button row. The view tree is built
 * once in the constructor. Callers show the Dialog from getDialog, change text, visibility and
 * listeners through the public view fields, and drive the bar with progressBar.setProgress and
 * setAnimating. Cancel dismisses and stops the animation.
 */
package com.welvaren.sdk.base.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvaren.sdk.base.ui.DialogFactory;
import com.welvaren.sdk.base.ui.ScreenAdapter;

public class UpdateDialog {
	/**
	 * Shared with DismissClickListener, which dismisses it; nothing here sets it back to null.
	 */
	Dialog dialog = null;		//对话框实例
	
	/**
	 * These public views are assigned in buildLayout so callers can change text, visibility and
	 * listeners after construction.
	 */
	public Button confirmButton;	//确认按钮
	public Button cancelButton;		//取消按钮
	public TextView networkErrorView;		//网络错误
	public ProgressBar progressBar;	//进度条
	public TextView titleView;		//标题
	public TextView versionView;	//版本号
	public TextView hintView;		//提示信息
	
	/**
	 * Frame animation drawn inside the progress fill; it only runs after setAnimating(true).
	 */
	private AnimationDrawable progressAnimation;
	private Context context = null;
	
	public UpdateDialog(Context context) {
		this.context = context;
		dialog = DialogFactory.createDialog(context);
		// Not cancelable, so back presses and outside touches do not close it; within this class
		// only the cancel button dismisses it.
		dialog.setCancelable(false);
		buildLayout(context);
	}
	private void buildLayout(Context context) {
		ScreenAdapter.init(context);

		// One radius serves the title's top corners and the body's bottom corners, so the two
		// halves form one rounded card.
		int radius = ScreenAdapter.dp(4); // 圆角半径

		// The FrameLayout parent matches dialogRoot's FrameLayout.LayoutParams, which carry the
		// card's fixed size.
		FrameLayout rootView = new FrameLayout(context);

		//计算dialog的宽高
		LinearLayout dialogRoot = new LinearLayout(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
        // Target size is 340 by 270 dp, shrunk below to keep a 10 dp margin on each side. Example:
        // if dp(10) is 20 px on a 640 px wide screen, maxWidth is 600, so a 680 px width becomes
        // 600.
        frameParams.width = ScreenAdapter.dp(340);
        frameParams.height = ScreenAdapter.dp(270);
        
		int maxWidth = ScreenAdapter.screenWidth - ScreenAdapter.dp(10) * 2;
		int maxHeight = ScreenAdapter.screenHeight - ScreenAdapter.dp(10) * 2;
		if (frameParams.width > maxWidth) {
			frameParams.width = maxWidth;
		}
		if (frameParams.height > maxHeight) {
			frameParams.height = maxHeight;
		}

		dialogRoot.setLayoutParams(frameParams);
		dialogRoot.setOrientation(LinearLayout.VERTICAL);
		dialogRoot.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//---------------------------for title---------------------------
		//标题
		TextView title = new TextView(context);
		title.setText("更新提示");
		title.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.height = ScreenAdapter.dp(42);
		title.setLayoutParams(titleParams);
		// Text sizes are raw pixels from ScreenAdapter.dp, so they follow its scaling rather than
		// the system font scale.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(20));
		title.setTextColor(Color.WHITE);
		title.getPaint().setFakeBoldText(true);
		GradientDrawable titleDr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF23B9EA, 0xFF08A1D3});
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the title's top corners are rounded.
		float[] outerR = { radius, radius, radius, radius, 0F, 0F, 0F, 0F };
		titleDr.setCornerRadii(outerR);
		title.setBackgroundDrawable(titleDr);
		titleView = title;
		dialogRoot.addView(title);
		//---------------------------end---------------------------
		
		FrameLayout.LayoutParams dialogRoot_linearParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		//主界面
		LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(dialogRoot_linearParams);	
		linear.setOrientation(LinearLayout.VERTICAL);
		int p = ScreenAdapter.dp(14);
		// No top padding, so the body starts directly under the title strip.
		linear.setPadding(p, 0, p, p);
		
		GradientDrawable linearBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFFFFF, 0xFFFFFFFF});
		linearBg.setStroke(ScreenAdapter.dp(0), 0xFFB1B1B1);
		
		// The reverse of the title radii: only the body's bottom corners are rounded.
		float[] radii = {0,0,0,0,radius,radius,radius,radius};
		linearBg.setCornerRadii(radii);
		linear.setBackgroundDrawable(linearBg);
		
		dialogRoot.addView(linear);
		
		//主界面		版本号
		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView versionTxt = new TextView(context);
		versionTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(14));
		versionTxt.setTextColor(0xFF333333);
		versionTxt.setText("最新版本");
		versionTxt.setPadding(0, ScreenAdapter.dp(10), 0, 0);
		versionView = versionTxt;
		infoLayout.addView(versionTxt);
		
		
		View line = new View(context); 
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A divider computed as 0 px would be invisible, so it is raised to 1 px.
		lineParams.height = ScreenAdapter.dp(0);
		if (lineParams.height == 0){
			lineParams.height = 1;
		} 
		lineParams.topMargin = ScreenAdapter.dp(5);
		line.setBackgroundColor(0xFFB8B8B8);
		line.setLayoutParams(lineParams);
		infoLayout.addView(line);
		
		TextView contentTxt = new TextView(context);
		contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(16));
		contentTxt.setTextColor(0xFF333333);
		contentTxt.setText("更新内容");
		contentTxt.getPaint().setFakeBoldText(true);
		contentTxt.setPadding(0, ScreenAdapter.dp(5), 0, ScreenAdapter.dp(5));
		infoLayout.addView(contentTxt);
		
		TextView centerView = new TextView(context);
		LinearLayout.LayoutParams centerViewParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		centerView.setLayoutParams(centerViewParams);
		centerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(12));
		centerView.setTextColor(0xFF555555);
		centerView.setText("请更新");
		centerView.setPadding(0, 0, 0, ScreenAdapter.dp(10));
		hintView = centerView;
		infoLayout.addView(centerView);
		
		//滚动条
		ScrollView sv = new ScrollView(context);
		LinearLayout.LayoutParams svParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 gives the scroll view the height left after the warning, bar and button rows,
		// so long hint text scrolls instead of pushing the buttons off the card.
		svParam.weight = 1;
		sv.setLayoutParams(svParam);

		sv.setScrollbarFadingEnabled(false);
		sv.setVerticalScrollBarEnabled(false);
		sv.setHorizontalScrollBarEnabled(false);
		sv.setFadingEdgeLength(0);
		// Only the info block scrolls; the warning, progress bar and buttons stay fixed below it.
		sv.addView(infoLayout);
		linear.addView(sv);
		
		
		TextView networkTxt = new TextView(context);
		LinearLayout.LayoutParams networkTParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		networkTParams.bottomMargin = ScreenAdapter.dp(4);
		networkTxt.setLayoutParams(networkTParams);
		networkTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(12));
		networkTxt.setTextColor(0xFF9F1111);
		networkTxt.setText("您的网络不稳定");
		// Hidden and taking no space until a caller shows networkErrorView.
		networkTxt.setVisibility(View.GONE);
		linear.addView(networkTxt);
		networkErrorView = networkTxt;
		
		//进度条
		FrameLayout bars = new FrameLayout(context);
		LinearLayout.LayoutParams barsFparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The bar container is as tall as the bar itself, 10 dp.
		barsFparam.height = ScreenAdapter.dp(10);
		barsFparam.topMargin = ScreenAdapter.dp(3);
		barsFparam.bottomMargin = ScreenAdapter.dp(5);
		bars.setLayoutParams(barsFparam);
		
		//进度条百分比
		final TextView perTxt = new TextView(context);
		FrameLayout.LayoutParams percentParam = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A half-dp negative top margin nudges the centred percent label up within the bar.
		percentParam.setMargins(0, -ScreenAdapter.dp(0.5F),0,0);
		percentParam.gravity = Gravity.CENTER;
		perTxt.setLayoutParams(percentParam);
		perTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenAdapter.dp(8));
		perTxt.setTextColor(0xFF555555);
		perTxt.setGravity(Gravity.CENTER);
		perTxt.setText("0%");
		perTxt.setLineSpacing(0, 1);
	
		//进度条
		SeekBar openProgressBar = new ProgressSeekBar(this, context, null, android.R.attr.progressBarStyleHorizontal,perTxt,bars);
		
        // The bar created just above was given the percent label and the bars container, so its
        // setProgress updates the label and its setVisibility shows or hides the whole bar row.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = ScreenAdapter.dp(10);
        openProgressBar.setLayoutParams(layoutParams);
        
        // With max 100, progress values map straight to the percent label.
        openProgressBar.setMax(100);
        // Disabled so the user cannot drag the thumb; progress changes only through code.
        openProgressBar.setEnabled(false);
        openProgressBar.setIndeterminate(false);
        progressBar = openProgressBar;
        bars.addView(openProgressBar);
        
        Drawable mask_l = ScreenAdapter.loadDrawable("updated_progress_bg_mask_l.png");
		// End-cap images are laid over the left and right ends of the bar.
		FrameLayout.LayoutParams mask_l_params=ScreenAdapter.maskParams(mask_l, 10);
		mask_l_params.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		View mask_viewLayout_l = new View(context);        
		mask_viewLayout_l.setLayoutParams(mask_l_params);
        mask_viewLayout_l.setBackgroundDrawable(mask_l);
		bars.addView(mask_viewLayout_l);
		
		Drawable mask_r = ScreenAdapter.loadDrawable("updated_progress_bg_mask_r.png");
		FrameLayout.LayoutParams mask_r_params=ScreenAdapter.maskParams(mask_r, 10);
		mask_r_params.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		View mask_viewLayout_r = new View(context);        
		mask_viewLayout_r.setLayoutParams(mask_r_params);
        mask_viewLayout_r.setBackgroundDrawable(mask_r);
		bars.addView(mask_viewLayout_r);
		
        //将百分比文本添加到进度条容器中
        bars.addView(perTxt);
		
		// The percent label went into bars after the bar and both masks, and FrameLayout draws
		// children in order, so the text stays on top.
		linear.addView(bars);
		// Two layers: index 0 is the grey track and index 1 the clipped animated fill; the ids set
		// below let ProgressBar find each one.
		Drawable[] progressDrawables = new Drawable[2];
		GradientDrawable progressBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xFFDDDDDD, 0xFFCCCCCC});
		progressBg.setCornerRadius(0F);
		progressDrawables[0] = progressBg;
         
			// load动画
        AnimationDrawable progressAnim = new AnimationDrawable();
        
        // Loads five frames, updated_progress_img0.jpg to updated_progress_img4.jpg, at 150 ms
        // each, so one loop lasts 750 ms. Each must load as a BitmapDrawable or the cast throws
        // ClassCastException; each frame repeats across the bar's width.
        for ( int i=0; i<5; i++ ) {
        	BitmapDrawable pic = (BitmapDrawable)ScreenAdapter.loadDrawable("updated_progress_img"+i+".jpg");
        	pic.setTileModeXY(Shader.TileMode.REPEAT, null);
        	progressAnim.addFrame(pic, 150);
        }
        // ProgressBar sets the level of the android.R.id.progress layer to progress/max times
        // 10000, and the ClipDrawable shows that share of its width from the left. Example:
        // progress 40 of 100 gives level 4000, so the left 40% of the animation shows.
        ClipDrawable progressCDrawable = new ClipDrawable(progressAnim, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressDrawables[1] = progressCDrawable;
		LayerDrawable progressDrawable = new LayerDrawable(progressDrawables);
		progressDrawable.setId(0,android.R.id.background);
		progressDrawable.setId(1,android.R.id.progress);
		openProgressBar.setProgressDrawable(progressDrawable);
		// Set after the layered drawable is installed, so the fill starts clipped to nothing and
		// the label reads 0%.
		openProgressBar.setProgress( 0 );
        
        // Loops without end once started; setAnimating controls start and stop.
        progressAnim.setOneShot(false);
        progressAnimation = progressAnim;
        
		//按钮
		LinearLayout buttonRow = new LinearLayout(context);
		final LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonRow.setLayoutParams(buttonRowParams);
		buttonRow.setPadding(0, ScreenAdapter.dp(3), 0, 0);
		
		//取消按钮
		final Button cancel = new Button(context);
		// Both buttons have weight 1 and the same base width, so they split the row equally; the 7
		// dp inner margins leave a 14 dp gap.
		final LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScreenAdapter.dp(40));
		cancelParams.weight = 1;
		cancelParams.rightMargin = ScreenAdapter.dp(7);
		cancel.setLayoutParams(cancelParams);
		cancel.setGravity(Gravity.CENTER);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(18));
		cancel.setTextColor(0xFF666666);
		cancel.setPadding(0, 0, 0, 0);
		cancel.setText("以后再说");
		
		cancel.setBackgroundDrawable(ScreenAdapter.loadStateDrawable("updated_btn_cancel.png", "updated_btn_cancel_pressed.png"));
		// Cancel stops this same animation object, so dismissing through it leaves no animation
		// running.
		cancel.setOnClickListener(new DismissClickListener(this,progressAnim));
		cancelButton = cancel;
		buttonRow.addView(cancel);
		
		//更新按钮
		final Button confirm = new Button(context);
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenAdapter.dp(40));
		confirmParams.weight = 1;
		confirmParams.leftMargin = ScreenAdapter.dp(7);
		confirm.setLayoutParams(confirmParams);
		confirm.setGravity(Gravity.CENTER);
		confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dp(18));
		confirm.setTextColor(Color.WHITE);
		confirm.setPadding(0, 0, 0, 0);
		confirm.setText("立即更新");
		confirm.setLines(1);	// 单行显示
		confirm.setBackgroundDrawable(ScreenAdapter.loadStateDrawable("updated_btn_ok.png", "updated_btn_ok_pressed.png"));
		// Callers attach the real update action through confirmButton.
		confirm.setOnClickListener(new EmptyClickListener(this));
		confirmButton = confirm;
		buttonRow.addView(confirm);
		
		linear.addView(buttonRow);
		
		rootView.addView(dialogRoot);
		// The content is set, but the dialog is not shown here; callers show it through getDialog.
		dialog.setContentView(rootView);
	}
	
	public Dialog getDialog() {
		return dialog;
	}
	
	/**
	 * Starts the looping fill animation when animating is true and stops it otherwise; does
	 * nothing if no animation was stored.
	 */
	public void setAnimating(boolean animating){
		if(progressAnimation != null){
			if(animating)
				progressAnimation.start();
			else progressAnimation.stop();
		}
	}
}
