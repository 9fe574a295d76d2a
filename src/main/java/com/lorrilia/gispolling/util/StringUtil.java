/*
 * Parses coordinate strings into map points and joins string lists, with a blank-string test used
 * by other helpers.
 */
package com.lorrilia.gispolling.util;

import android.util.Log;

import com.esri.core.geometry.Point;

import java.util.List;

/*
 * String 相关工具类
 */
public class StringUtil {
    private final static String TAG = "StringUtil";


    /**
     * True for null, empty or whitespace-only input, so "  " counts as empty.
     */
    public static boolean isEmpey(String string){
        return null == string || "".equals(string) || "".equals(string.trim());
    }

    /**
     * Each entry such as "[1.5,2.5]" loses its brackets and splits on commas into Point(1.5, 2.5).
     * Any bad entry makes the whole result null, while an empty array gives an empty array.
     */
    public static Point[] getPointsByStrings(String[] trackArr){
        Point[] trackPoints = null;
        try
        {
            if(trackArr == null){
                return null;
            }else{
                    trackPoints = new Point[trackArr.length];
                    for(int i =0; i<trackArr.length; i++){
                        String[] coor = trackArr[i].replace("[","").replace("]","").split(",");
                        trackPoints[i] = new Point(Double.valueOf(coor[0]),Double.valueOf(coor[1]));
                    }
            }

        }catch (Exception ex){
            Log.e(TAG, ex.getMessage());
            trackPoints = null;
        }

        return trackPoints;
    }

    /**
     * Joins with commas, so ["a","b"] becomes "a,b"; a null or empty list gives null.
     */
    public static String listToString(List<String> list){
        String rst = null;
        if(list != null && !list.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (String string: list){
                sb.append(string).append(",");
            }
            // drop the trailing separator
            rst = sb.toString().substring(0, sb.length()-1);
        }

        return rst;
    }

    /**
     * Expects "x,y" and ignores extra fields; a blank or unparseable string returns null.
     */
    public static Point getPoint(String pointStr){
        Point resultPoint = null;
        if(isEmpey(pointStr)){
            return null;
        }else{
            try {
                String[] strs = pointStr.split(",");
                resultPoint = new Point(Double.valueOf(strs[0]), Double.valueOf(strs[1]));
            }catch (Exception ex){
                Log.e(TAG,"getPoint:" + ex.getMessage());
            }
        }

        return resultPoint;
    }

}
