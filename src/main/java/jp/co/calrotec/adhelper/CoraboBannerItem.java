/*
 * Holds one banner slot's time window, image, link, side and whether it is filled.
 */
package jp.co.calrotec.adhelper;

import android.graphics.Bitmap;

public class CoraboBannerItem {
	public int _startDate;
	public int _endDate;
	public Bitmap _image=null;
	public String _jumpUrl=null;
	public boolean _isLeft;
	public boolean _isUsed=false;
	
	
};
