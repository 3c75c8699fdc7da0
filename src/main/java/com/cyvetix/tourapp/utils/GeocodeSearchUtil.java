/*
 * Lazily created process-wide singleton that turns a coordinate into a shortened address through
 * AMap's asynchronous reverse geocoding. locationGeocodeSearch installs a listener on the shared
 * GeocodeSearch and then fires the query. The answer arrives later through the
 * GeocodeSearchCallback that was passed in, never as a return value. On failure the callback still
 * runs, with an empty string.
 */
package com.cyvetix.tourapp.utils;

import android.content.Context;
import android.util.Log;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class GeocodeSearchUtil {

    private GeocodeSearch mGeocodeSearch;
    private static volatile GeocodeSearchUtil mGeocodeSearchUtil;
    private Context mContext;

    private GeocodeSearchUtil(Context context) {
        this.mContext = context;
        mGeocodeSearch = new GeocodeSearch(context);
    }

    /**
     * Double-checked locking on the volatile field. Only the context from the very first call is
     * kept; later calls ignore their argument.
     */
    public static GeocodeSearchUtil getInstance(Context context){
        if(mGeocodeSearchUtil == null) {
            synchronized (GeocodeSearchUtil.class){
                if(mGeocodeSearchUtil == null) {
                    mGeocodeSearchUtil = new GeocodeSearchUtil(context);
                }
            }
        }
        return mGeocodeSearchUtil;
    }


    public void locationGeocodeSearch(LatLonPoint latlong, final GeocodeSearchCallback callback) {

        if(mGeocodeSearch == null) {
            mGeocodeSearch = new GeocodeSearch(mContext);
        }
        // Each call registers a new listener on the shared GeocodeSearch, replacing the one set by
        // the previous call.
        mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // A failed search (e.g. offline) has no address: the caller still gets an answer
                if (i != AMapException.CODE_AMAP_SUCCESS || regeocodeResult == null
                        || regeocodeResult.getRegeocodeAddress() == null) {
                    callback.geocodeSearch("");
                    return;
                }
                Log.e("AAAAAA",regeocodeResult.getRegeocodeAddress().getFormatAddress());
                // 去掉省份和城市，只保留详细地址
                String address = regeocodeResult.getRegeocodeAddress().getFormatAddress().replace(regeocodeResult.getRegeocodeAddress().getProvince(),"").replace(regeocodeResult.getRegeocodeAddress().getCity(),"");
                // Province and city names are removed wherever they occur. For example,
                // "浙江省杭州市西湖区文三路" with province "浙江省" and city "杭州市" becomes "西湖区文三路".
                callback.geocodeSearch(address);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        // Searches within a 100-metre radius of the point and treats latlong as GPS coordinates.
        // The result comes back through onRegeocodeSearched above.
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latlong, 100, "gps");
        mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);
    }

    public interface GeocodeSearchCallback{
        void geocodeSearch(String address);
    }
}
