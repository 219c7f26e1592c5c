/*
 * Shows a received push message in a dialog-style activity whose layout is built entirely in code:
 * the title, then an icon beside the message text, then "閉じる" and "表示" buttons. The message fields
 * arrive as "cp_" intent extras. onCreate reads them and builds the views, while onNewIntent reads
 * them again and updates the text and icon views that already exist. The show button opens the
 * main activity, taken from CorePushManager or from a class name stored in preferences, passes on
 * the same five extras and closes the dialog; the close button only closes it. All sizes are
 * computed from the display width and height.
 */
package com.prirerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CorePushDialog extends Activity {
	
	//メッセージ詳細　日付
	protected String cpDate;
	//メッセージ詳細　タイトル
	protected String cpTitle;
	//メッセージ詳細　内容
	protected String cpMessage;
	//メッセージ詳細　URL
	protected String cpUrl;
	//PUSHID
	protected String cpPushId;
	
	//メッセージ部分のボタン
	protected Button positiveButton;
	protected Button negativeButton;

	//メッセージ部分の画像
	protected ImageView icon;
	
	//メッセージ部分のテキスト
	protected TextView titleText;
	/**
	 * titleText, msgText and icon are assigned in onCreate and reused by onNewIntent, so they must
	 * exist before a new intent arrives.
	 */
	protected TextView msgText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView; requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent received_intent = getIntent();
        
        //メッセージ詳細情報の取得

        //メッセージ詳細　日付
        cpDate = received_intent.getStringExtra( "cp_date" );
        
    	//メッセージ詳細　タイトル
        cpTitle = received_intent.getStringExtra( "cp_title" );
    	
    	//メッセージ詳細　内容
        cpMessage = received_intent.getStringExtra( "cp_message" );
        
    	//メッセージ詳細　URL
        cpUrl = received_intent.getStringExtra( "cp_url" );

        //PUSHID
        cpPushId = received_intent.getStringExtra( "cp_push_id" );

        // Icon source order: a nonzero ID from CorePushManager comes first, then the preference
        // "CORE_PUSH_ICON_RESOURCE_ID", with 0 as the default.
        int iconId=0;
        //アイコンリソースID
        if(CorePushManager.getInstance().getIconResourceId() != 0){
        	iconId = CorePushManager.getInstance().getIconResourceId();
        }else{
        	//Preferenceにアイコンリソースが登録されている
			SharedPreferences objSet = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			iconId = objSet.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
        }
        

        
        //----------------------------------------------
        //ディスプレースケール取得
        //x600,y300...etc
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Pixel sizes of the display. Every width and height below is derived from these two
        // values.
        int displayScaleW = disp.getWidth();
        int displayScaleH = disp.getHeight();
        
        //----------------------------------------------	
		Button objBtn01 = new Button(this);
		objBtn01.setText("閉じる");
		// Each button is width*0.9/2-10 pixels. A 600 px wide display gives 260 px per button, so
		// the two together (520) fit within the 540 px content width.
		objBtn01.setLayoutParams(new LinearLayout.LayoutParams((int)(displayScaleW*0.9/2 - 10), LayoutParams.FILL_PARENT));
		OnClickListener negativeButton_listener =  new OnClickListener() {
			 public void onClick(View v) {
				finish();
			 }
		 };
		objBtn01.setOnClickListener(negativeButton_listener);
		
		Button objBtn02 = new Button(this);
		objBtn02.setText("表示");
		objBtn02.setLayoutParams(new LinearLayout.LayoutParams((int)(displayScaleW*0.9/2 - 10), LayoutParams.FILL_PARENT));
		OnClickListener positiveButton_listener = new OnClickListener() {
		 public void onClick(View v) {
			 
			SharedPreferences objSet = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			// メイン画面登録されている
			String MainActivityClassName = objSet.getString("CORE_PUSH_ACTIVITY_CLASS", null);
			Class<?> mainClass = null;
			
			// The class held by CorePushManager wins. Otherwise the stored name is loaded, and any
			// failure to load it, including a missing name, leaves mainClass null.
			if(CorePushManager.getInstance().getActivity() == null){
				
				try {
					mainClass = Class.forName(MainActivityClassName);
				} catch (ClassNotFoundException e) {
				} catch (Exception e) {
				}
				
			}else{
				mainClass=CorePushManager.getInstance().getActivity();
			}
			
			// 起動する画面が分からなければ閉じるだけ
			if(mainClass == null){
				finish();
				return;
			}
			
			Intent intent = new Intent(getApplicationContext(), mainClass);
			
            intent.putExtra("cp_date", cpDate);
            intent.putExtra("cp_title", cpTitle);
            intent.putExtra("cp_message", cpMessage);
            intent.putExtra("cp_url", cpUrl);
            intent.putExtra("cp_push_id", cpPushId);
			
        	// NEW_TASK is needed because the start comes from the application context, not an
        	// activity. CLEAR_TOP reuses an existing instance of the main activity and removes the
        	// activities above it.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getApplicationContext().startActivity(intent); 
			finish();
		 }
	 };
	 
		objBtn02.setOnClickListener(positiveButton_listener);
		
		//----------------------------------------------
		// レイアウトの生成
		
		int displayScaleHdivided    = displayScaleH/2;
		
		// ラッパ
		LinearLayout ll1 = new LinearLayout(this);
		ll1.setOrientation(LinearLayout.VERTICAL);
		// The outer wrapper fills the whole display, while the content column below takes 90% of
		// the width.
		ll1.setLayoutParams(new LinearLayout.LayoutParams(displayScaleW, displayScaleH));
		
		// コンテンツ
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setLayoutParams(new LinearLayout.LayoutParams((int)(displayScaleW*0.9), LayoutParams.WRAP_CONTENT));
		
		//----------------------------------------------
		// レイアウトの編成 ラッパ編
		
		//	タイトル
		LinearLayout title = new LinearLayout(this);
		title.setOrientation(LinearLayout.HORIZONTAL);
		// With a display height of 1000, displayScaleHdivided is 500, so this title row is 100 px
		// tall.
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, displayScaleHdivided/5 ));
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(15, 0, 15, 0);
		titleText = new TextView(this);
		titleText.setText(cpTitle);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(20);
		title.addView(titleText);
		ll2.addView(title);
		
		// メッセージ部分全体
		LinearLayout ll20 = new LinearLayout(this);
		ll20.setOrientation(LinearLayout.HORIZONTAL);
		ll20.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// An alpha of 230 makes the message area nearly opaque white.
		ll20.setBackgroundColor(Color.argb(230,255,255,255));
		// A 600 px wide display gives 0.8*600/5 = 96 px (the icon's side) plus 20, so the minimum
		// height is 116 px.
		ll20.setMinimumHeight((int)(0.8*displayScaleW/5) + 20);
		
		// メッセージ部分のアイコン 4分の1くらい
		LinearLayout ll202 = new LinearLayout(this);
		// The icon cell is 0.8*width/4 wide, which is 120 px for a 600 px display. It holds the 96
		// px icon with 15 px left and 5 px right padding.
		ll202.setLayoutParams(new LinearLayout.LayoutParams((int)(0.8*displayScaleW/4), LayoutParams.FILL_PARENT));
		ll202.setGravity(Gravity.CENTER);
		ll202.setPadding(15, 0 ,5, 0);
		icon = new ImageView(this);
		icon.setImageResource(iconId);
		icon.setScaleType(ImageView.ScaleType.FIT_START);
		icon.setLayoutParams(new LinearLayout.LayoutParams((int)(0.8*displayScaleW/5), (int)(0.8*displayScaleW/5)));
		ll202.addView(icon);
		ll20.addView(ll202);

		// メッセージ テキスト 4:3分 くらい
		LinearLayout ll201 = new LinearLayout(this);
		ll201.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll201.setGravity(Gravity.CENTER_VERTICAL);
		msgText = new TextView(this);
		msgText.setText(cpMessage);
		msgText.setTextColor(Color.rgb(50, 50 ,50));
		msgText.setTextSize(20);
		// Longer messages are cut off after ten lines.
		msgText.setMaxLines(10);
		ll201.addView(msgText);
		ll201.setPadding(15, 15 ,15, 15);
		ll20.addView(ll201);
		
		//ラッパLLに追加
		ll2.addView(ll20);
		
		// ボタン部分
		LinearLayout ll3 = new LinearLayout(this);
		ll3.setOrientation(LinearLayout.HORIZONTAL);
		// At a display height of 1000, the button row is 100+25 = 125 px tall.
		ll3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (displayScaleHdivided/5 + displayScaleHdivided/20)));
		
		// ボタン部分のラッパー こいつをcenterで置くことで自然な左右センタリングを実現
		LinearLayout ll30 = new LinearLayout(this);
		ll30.setOrientation(LinearLayout.HORIZONTAL);
		ll30.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll30.setPadding(0, 5, 0, 0);
		ll30.addView(objBtn01);
		ll30.addView(objBtn02);
		// The wrap-content ll30 is centred inside the full-width ll3, which centres both buttons
		// as a pair.
		ll3.setGravity(Gravity.CENTER);
		ll3.addView(ll30);
		
		ll2.addView(ll3);
		
		// ラップLLに追加
		ll1.addView(ll2);
		
		// レイアウトをセット		
		setContentView(ll1);
		
	}       

	@Override
	public void onNewIntent(Intent intent) {
	 
		//インテントを置き換える
		super.onNewIntent(intent);
		
		// Without setIntent, getIntent would keep returning the intent that first launched the
		// activity.
		setIntent(intent);
	    //インテントの取得
		Intent received_intent = getIntent();
        
        //メッセージ詳細情報の取得

        //メッセージ詳細　日付
        cpDate = received_intent.getStringExtra( "cp_date" );
        
    	//メッセージ詳細　タイトル
        cpTitle = received_intent.getStringExtra( "cp_title" );
    	
    	//メッセージ詳細　内容
        cpMessage = received_intent.getStringExtra( "cp_message" );
        
    	//メッセージ詳細　URL
        cpUrl = received_intent.getStringExtra( "cp_url" );
 
        //PUSHID
        cpPushId = received_intent.getStringExtra( "cp_push_id" );

        int iconId=0;
        //アイコンリソースID
        if(CorePushManager.getInstance().getIconResourceId() != 0){
        	iconId = CorePushManager.getInstance().getIconResourceId();
        }else{
        	//Preferenceにアイコンリソースが登録されている
			SharedPreferences objSet = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			iconId = objSet.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
        }
        // Only the existing views are updated; the layout is not rebuilt, so the sizes computed in
        // onCreate stay as they were.
        titleText.setText(cpTitle);
        msgText.setText(cpMessage);
        icon.setImageResource(iconId);
	}

}
