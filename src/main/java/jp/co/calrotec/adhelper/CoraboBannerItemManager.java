/*
 * Fetches a remote CSV list of banner campaigns and fills at most one left and one right banner
 * slot for the current hour. update downloads the list as Shift_JIS text and splits it into rows
 * of fields. It keeps the rows whose time window contains now, downloads each such row's image and
 * copies it into the matching slot. Callers then read the slots through the two getters, which
 * return null for an unfilled slot. A busy flag makes an overlapping update call return at once,
 * and update clears that flag on each of its returns.
 */
package jp.co.calrotec.adhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CoraboBannerItemManager {
	/**
	 * Two fixed slot objects are reused across updates; update clears their used flags rather than
	 * replacing them, so a caller holding a slot sees later changes to it.
	 */
	CoraboBannerItem _leftItem = new CoraboBannerItem();
	CoraboBannerItem _rightItem = new CoraboBannerItem();
	
	static String _urlString="http://ads.example/puzzlebuster/";
	
	/**
	 * True while update runs, so a second call made meanwhile returns without starting another
	 * fetch.
	 */
	boolean _isInConnecting;
	
	public void initItems(){
		_leftItem._isUsed=false;
		_rightItem._isUsed=false;
	}
	
	public boolean isInConnecting(){
		return _isInConnecting;
	}
	
	/**
	 * Packs local time as year*1000000 + month*10000 + day*100 + hour, the YYYYMMDDHH digits as
	 * one int, and tests start <= now < end, so the end hour itself is excluded. For month 3, day
	 * 7, hour 14 the lower part is 30000 + 700 + 14 = 30714.
	 */
	public boolean isAvailableDate(int sDate,int eDate){
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR)*1000000;
		// Calendar months count from zero, hence the +1.
		int mo = (cal.get(Calendar.MONTH)+1)*10000;
		int d = cal.get(Calendar.DATE)*100;
		int h = cal.get(Calendar.HOUR_OF_DAY);
		
		int compareDate=y+mo+d+h;
		if(compareDate>=sDate && compareDate<eDate){
			return true;
		}
		return false;
	}
	
	public void update(){
		if(_isInConnecting){
			return;
		}
		
		_isInConnecting=true;
		
		// Slots are marked unused before fetching, so a failed fetch leaves both getters returning
		// null.
		initItems();
		String urlString=_urlString+"corabo_banner_android.txt";

		String dataStr = httpRequest(urlString);// 送信。返値はレスポンスの文字列
		// Null means the request failed or the status was not 200; a body under five characters is
		// treated as no data.
		if(dataStr==null || dataStr.length()<5){
			_isInConnecting=false;
			return;
		} 
		
		String firstWord=dataStr.substring(0,1);
		// A body that begins with '<' is rejected rather than parsed as rows.
		if(firstWord.equals("<")){
			_isInConnecting=false;
			return;
		}

		ArrayList<String[]> textInfos = csvToStringArrayArray(dataStr);
		if(textInfos==null){
			_isInConnecting=false;
			return;
		}
		if(textInfos.size()<=0){
			_isInConnecting=false;
			return;
		}
		
		try{
			for(int i=0;i<textInfos.size();i++){
				String[] dataArray = textInfos.get(i);
				if(dataArray==null)continue;
				// Fields are start, end, link, image address and side; extra columns are ignored.
				// The length minimums reject blank or short fields, and a ten-digit YYYYMMDDHH
				// stamp is the shortest accepted date.
				if(dataArray.length<5)continue;
				String tmpStartDate=dataArray[0].trim();
				String tmpEndDate=dataArray[1].trim();
				String jumpUrlString=dataArray[2].trim();
				String dataUrlString=dataArray[3].trim();
				String leftOrRightString=dataArray[4].trim();
				if(tmpStartDate.length()<10)continue;
				if(tmpEndDate.length()<10)continue;
				if(jumpUrlString.length()<10)continue;
				if(leftOrRightString.length()<4)continue;
				if(dataUrlString.length()<10)continue;
				
				// A non-numeric date throws NumberFormatException, which the catch below turns
				// into an early exit that keeps any slot already filled.
				int sDate=Integer.parseInt(tmpStartDate);
				int eDate=Integer.parseInt(tmpEndDate);
				
				if(isAvailableDate(sDate,eDate)){
					Bitmap bimg = downloadFile(dataUrlString);
					if(bimg!=null){
						boolean isLeft=false;
						// Any side text containing "left" fills the left slot and anything else
						// fills the right one; a later qualifying row for the same side overwrites
						// an earlier one.
						if(leftOrRightString.indexOf("left")>=0){
							isLeft=true;
						}
						if(isLeft){
							_leftItem._jumpUrl=jumpUrlString;
							_leftItem._startDate=sDate;
							_leftItem._endDate=eDate;
							_leftItem._image=bimg;
							_leftItem._isLeft=isLeft;
							_leftItem._isUsed=true;
						}else{
							_rightItem._jumpUrl=jumpUrlString;
							_rightItem._startDate=sDate;
							_rightItem._endDate=eDate;
							_rightItem._image=bimg;
							_rightItem._isLeft=isLeft;
							_rightItem._isUsed=true;
						}
					}
				}
			}
		}catch(Exception e){
			_isInConnecting=false;
			return;
		}
		_isInConnecting=false;
	}
	
	public CoraboBannerItem getRightBannerItem(){
		if(!_rightItem._isUsed){
			return null;	
		}
		return _rightItem;
	}
	public CoraboBannerItem getLeftBannerItem(){
		if(!_leftItem._isUsed){
			return null;	
		}
		return _leftItem;
	}
	
	/**
	 * Returns the body decoded as Shift_JIS for a 200 response, or null on any other status or any
	 * exception; the client is shut down on both paths.
	 */
	public String httpRequest(String urlString){
		String retStr=null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet hg = new HttpGet(urlString);
        HttpResponse hr = null;
        try {
            // リクエストを実行
            hr = httpClient.execute(hg);
            // ステータスコードを取得
            StatusLine status = hr.getStatusLine();
            
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                // OKなら、ダウンロード実行

				// レスポンスエンティティ
				HttpEntity entity = hr.getEntity();
                
                // エンティティを byte[] として取得
                byte[] result = EntityUtils.toByteArray(entity);
                
                String enc = "Shift_JIS";
                retStr = new String(result,enc);
            }
        } catch (Exception e) {
            // HTTP関連の例外処理、必要に応じて追加。
        }
        httpClient.getConnectionManager().shutdown();
		return retStr;
	}

	/**
	 * Never returns null. split with limit 0 drops trailing empty strings, so a final newline adds
	 * no row and trailing commas give fewer fields; quotes are not handled, so a quoted comma
	 * still splits.
	 */
	public ArrayList<String[]> csvToStringArrayArray(String str) {

		// RN,R,N を N に置き換えて、N から split する
		// そもそも入力で RN とか来るのか分かんないけど、
		// 来てもいいようにしておく
		String[] lines = str.replace("\r\n", "\n").replace("\n\r", "\n")
				.replace("\r", "\n").split("\n", 0);

		ArrayList<String[]> retArrayList = new ArrayList<String[]>();
		// 一行づつを処理。","で分割する
		for (int i = 0; i < lines.length; i++) {
			String[] oneLine = lines[i].split(",", 0);
			retArrayList.add(oneLine);
		}
		return retArrayList;
	}
    /**
     * Returns null for a non-200 status, a thrown exception, or data BitmapFactory cannot decode.
     */
    public Bitmap downloadFile(String urlString) {
		Bitmap bmp = null;
		try {
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        //HttpGetクエリー作成
	        HttpGet hg = new HttpGet(urlString);
	        //httpclientで関数を発行する
	        HttpResponse response = httpClient.execute(hg);
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				bmp = BitmapFactory.decodeStream(entity.getContent()); 
				// Abort releases the connection once the stream has been decoded.
				hg.abort();
			}
	        httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			bmp=null;
			return bmp;
		}
		return bmp;
	}
}
