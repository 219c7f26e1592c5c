/*
 * Sends an app-launch analytics report as a form-encoded POST to the analytics URL from
 * CorePushManager on a background thread, then tells an optional listener whether it worked.
 * Callers pass five strings to execute in this order: device token, key, push ID, latitude,
 * longitude. When a push ID is given, a preference flag keyed by that ID stops repeat sends:
 * doInBackground checks the flag and onPostExecute sets it after a success. An optional spinner
 * dialog is shown in onPreExecute and dismissed when the task finishes or is cancelled, and
 * cancelling the dialog cancels the task.
 */
package com.prirerio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask and also serves as the cancel listener of its own progress dialog.
 */
public class CorePushAppLaunchAnalyticsManager extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener{
	
	//コンテキスト
	private Context mContext;
	
	//リスナ
	private CorePushAppLaunchAnalyticsManagerListener listener;
	
	//プッシュID
	private String mPushId;
	
	private static final  String LOG_TAG = "COREPUSH";
	
	//コンストラクタ
	public CorePushAppLaunchAnalyticsManager(Context context){
		
		mContext=context;
	}
	//リスナセッタ
	public void setListener(CorePushAppLaunchAnalyticsManagerListener listener){
		this.listener=listener;
	}
	
	private ProgressDialog dialog;
	/**
	 * Read only in onPreExecute, so setProgressDialog(true) must be called before execute() for
	 * any dialog to appear.
	 */
	private boolean isProgressDialog=false;
	
	/**
	 * Like the dialog flag, this must be set before execute(), because the message is copied into
	 * the dialog when it is created.
	 */
	private String progressMessage = "読み込み中...";
	public void setProgressMessage(String s){
		progressMessage=s;
	}
	
	//タスクを実行する前の事前処理
	@Override
    protected void onPreExecute() {
        //プログレスダイアログの生成
        if(isProgressDialog){
        	dialog = new ProgressDialog(mContext);
	        dialog.setMessage(progressMessage);
	        
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//円スタイル
	        dialog.setCancelable(true);//キャンセルOK
	        // Registering this task as the cancel listener sends a back-button cancel to onCancel,
	        // which stops the task.
	        dialog.setOnCancelListener(this);
	        //表示
	        dialog.show();
        }
    }
	
	//ダイアログは表示するか
	public boolean isProgressDialog(){
		return isProgressDialog;
	}
	//ダイアログの表示設定
	public void setProgressDialog(boolean showDialog){
		isProgressDialog=showDialog;
	}
	
	//非同期処理開始
	@Override
	protected Boolean doInBackground(String ... strings) {
		
		//reading API 
		String url=CorePushManager.getInstance().getAnalyticsUrl();
		
		// The array must hold at least five elements, or this indexing throws
		// ArrayIndexOutOfBoundsException.
		String deviceToken=strings[0];
		String corePushKey=strings[1];
		String pushId=strings[2];
		String lat=strings[3];
		String lon=strings[4];

		// Kept in a field because onPostExecute receives only the Boolean result but must mark
		// this same push ID as sent.
		mPushId=pushId;

		// onPostExecute writes to the same file and key prefix.
		SharedPreferences objSet = mContext.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
		
		//プッシュを開封していた場合は送信しない 
		if(pushId!=null && !pushId.equals("")){

			// For push ID "123" the key is "COREPUSH_SEND_ID_123". Returning true below makes
			// onPostExecute report success without any network call.
			boolean is_send_pushid = objSet.getBoolean("COREPUSH_SEND_ID_" + mPushId, false);

			if( is_send_pushid ){
				//プッシュを開封したアナリティクス送信済みの場合
				return true;
			}
			
		}
		
		// A null token, key or push ID leaves that parameter out entirely, while a null latitude
		// or longitude is sent as "0".
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		//API利用制限
		nameValuePair.add(new BasicNameValuePair("config_type", "2"));
		
		//CorePush Key
		if(corePushKey!=null)
			nameValuePair.add(new BasicNameValuePair("config_key", corePushKey));

		//デバイストークン
		if(deviceToken!=null)
			nameValuePair.add(new BasicNameValuePair("device_token", deviceToken));
		
		//PUSHID
		if(pushId!=null)
			nameValuePair.add(new BasicNameValuePair("push_id", pushId));
		
		//アナリティクスアクション確認
		//001アプリ起動
		nameValuePair.add(new BasicNameValuePair("action_key", "001"));
		
		//lat
		if(lat!=null){
			nameValuePair.add(new BasicNameValuePair("lat", lat));
		}else{
			nameValuePair.add(new BasicNameValuePair("lat", "0"));
		}
		//lon
		if(lon!=null){
			nameValuePair.add(new BasicNameValuePair("lon", lon));
		}else{
			nameValuePair.add(new BasicNameValuePair("lon", "0"));
		}
		
		//device id: flagがtrueのときのみ送信する
		if( CorePushManager.getInstance().isDeviceIdEnabled() ){
			// The hashed ID is used only when device IDs are enabled; when they are disabled,
			// device_id is still sent, with the fixed value "1".
			if( CorePushManager.getInstance().isHashedDeviceIdEnabled() ) {
				//ハッシュ化IDを計算してダミー(端末の個体識別IDを削除したID)を送信
				String hashed_device_id = CorePushDeviceInfoManager.getHashedDeviceId( this.mContext );
				nameValuePair.add(new BasicNameValuePair("device_id", hashed_device_id ));
			}
			else {
				//端末の個体識別IDをそのまま送信	
				String device_id = CorePushDeviceInfoManager.getDeviceId( this.mContext ); 
				nameValuePair.add(new BasicNameValuePair("device_id", device_id));
			}
		}
		else{
			//Device ID 取得しない
			nameValuePair.add(new BasicNameValuePair("device_id", "1"));
		}
		
		
		nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName() ));

		nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion() ));

		HttpResponse httpResponse = null;
		// Stays "" if any request exception below is caught, and new JSONObject("") then throws
		// JSONException, so the task returns false.
		String stringBody = "";
		try{
			//リクエストを生成
			URI uri = new URI(url);
			//ベースのHttpClient生成
			DefaultHttpClient httpclient = new DefaultHttpClient();

			//POST APIリクエスト
			HttpPost httpPost = new HttpPost(uri);
			// The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, which
			// the first catch handles.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			
			//サーバにリクエストを送信
			httpResponse = httpclient.execute(httpPost);
			
			httpResponse.getStatusLine().getStatusCode();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Buffers the whole response body in memory, and toString decodes it with the platform
			// default charset.
			httpResponse.getEntity().writeTo(bos);
			stringBody += bos.toString();
			
		}
		catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
		}
		catch(ClientProtocolException cpe){
			cpe.printStackTrace();
		}
		catch(IOException ioe){
			ioe.printStackTrace();
		}
		catch(URISyntaxException urise){
			urise.printStackTrace();
		}

		try{
			JSONObject json;
			//JSONデータを表すJSONObjectを生成
			json = new JSONObject(stringBody);
			// A missing "status" throws JSONException and gives false. For example {"status":"0"}
			// gives true, and {"status":"1"} falls through to false.
			String status = json.getString("status");
			
			//配列中に無いIDを取得すると例外を吐く
			if(status.equalsIgnoreCase("0"))
				return true;
			
		}catch(JSONException jsone){
			return false;
		}
		return false;
	}
	
	//非同期処理が終了後
	protected void onPostExecute(Boolean result) {
        
		//非同期の終了後、ダイアログを閉じる
        if(dialog!=null && dialog.isShowing()){try{dialog.dismiss();}catch(Exception e){};}
        
        if(result){
	    	SharedPreferences objSet = mContext.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
				
			SharedPreferences.Editor objEdit = objSet.edit();
        	
        	// A null or empty push ID is never recorded, so launches that did not come from a push
        	// are reported every time.
        	if(mPushId!=null && !mPushId.equals("")){
        		if( !objSet.getBoolean("COREPUSH_SEND_ID_" + mPushId, false) ){
	        		//Pushを開封したことを保存する (あととアナリティクスは送らない)
					objEdit.putBoolean("COREPUSH_SEND_ID_" + mPushId, true );
					// commit writes to disk synchronously on the UI thread before the listener is
					// called.
					objEdit.commit();
        		}
        	}
        	
        	//成功の通知
        	if(listener!=null)listener.appLaunchAnalyticsManagerSuccess();
            // Returning here keeps the failure callback below from also firing after a success.
            return;
        }
        //失敗の通知
        if(listener!=null)listener.appLaunchAnalyticsManagerFail();
        
    }
	
	//非同期処理途中でキャンセル時呼び出し
	protected void onCancelled(){
		// After cancel, onCancelled runs instead of onPostExecute, so neither listener method is
		// called and only the dialog is closed.
		if(dialog!=null && dialog.isShowing()){try{dialog.dismiss();}catch(Exception e){};}
	}
	
	//ダイアログでのキャンセル時呼び出し
	public void onCancel(DialogInterface arg0) {
		// cancel(true) may interrupt the background thread, and any result it produces is
		// discarded.
		cancel(true);
	 }

}
