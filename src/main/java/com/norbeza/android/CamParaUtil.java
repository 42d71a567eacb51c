/*
 * Picks camera sizes from lists that android.hardware.Camera reports, and checks whether a focus
 * mode string or a format int is in a supported list. getSize sorts by ascending width and takes
 * the first width above a threshold. getBestCameraResolution and findBestPreviewSizeValue sort by
 * descending width, keep sizes with a matching aspect ratio, and choose the smallest summed
 * width-plus-height distance to a target. Each has its own fallback size. Every sort reorders the
 * caller's list in place, so callers see their list's order change.
 */
package com.norbeza.android;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CamParaUtil {

    public static List<Size> mlist = new ArrayList<Size>();

    /**
     * Returns the first size whose width exceeds th after the ascending sort, or the widest size
     * when none does. For widths 640, 1280 and 1920, th 1000 gives 1280, while th 2000 runs i up
     * to 3, which is stepped back to 1920. A null or empty list returns defaultSize.
     */
    public static Size getSize(List<Size> list, int th, Size defaultSize) {
        int i = 0;
        if (list== null || list.isEmpty()) {
            return defaultSize;
        }

        Collections.sort(list, new Comparator<Size>() {
            public int compare(final Size a, final Size b) {
                return a.width == b.width ? 0 : a.width > b.width ? 1 : -1;
            }
        });

        for (Size s : list) {
            if (s.width > th)
                break;
            i++;
        }
        if (i == list.size())
            i--;

        return list.get(i);

    }

    /**
     * Returns the 16:9 or 4:3 size nearest def by |dw|+|dh|. It returns defaultSize when the list
     * is empty or no size has either ratio. defaultSize is read before the list check, so it must
     * be non-null. For def 1280x720, 1920x1080 scores 640+360=1000 and 960x720 scores 320+0=320,
     * so 960x720 wins.
     */
    public static Point getBestCameraResolution(List<Camera.Size> list, Point def, Size defaultSize) {
        mlist.clear();

        int width = def.x;
        int height = def.y;
        int _width =0;

        Point point = new Point(0, 0);
        point.x = defaultSize.width;
        point.y = defaultSize.height;

        if (list== null || list.isEmpty()) {
            return point;
        }

        Point p = new Point(0, 0);

        Collections.sort(list, new Comparator<Size>() {
            @Override
            public int compare(Camera.Size size, Camera.Size t1) {
                return size.width > t1.width ? -1 : size.width == t1.width ? 0 : 1;
            }
        });



        int min =Integer.MAX_VALUE;
        int _height =0;

        for(Camera.Size tempSize:list){

          // The ratio is compared with exact float equality, so a near ratio is skipped: 1366x768
          // gives about 1.7786 against 1.7778 for 16:9.
          float  ratio = (float)tempSize.width/tempSize.height;
          // only 16:9 and 4:3 sizes are considered
          if(ratio !=16f/9f && ratio !=4f/3f) continue;
            Mylog.sendlogD(" "+tempSize.width+" "+def.x+" "+tempSize.height+" "+def.y);

            int distance =Math.abs(tempSize.width-def.x)+Math.abs(tempSize.height-def.y);
            // A zero distance is an exact match, and nothing can beat it, so the search stops.
            if(distance ==0){
                _height =tempSize.height;
                _width = tempSize.width;
                break;
            }else if(min>distance){
                min =distance;
                _width =tempSize.width;
                _height =tempSize.height;
            }

        }
        // _width stays 0 only when no size passed the ratio filter, which selects the defaultSize
        // fallback.
        if(_width!=0){
            p.x = _width;
            p.y = _height;
            Mylog.sendlog("best " + p.x + " x " + p.y);
            return p;
        }
        return point;
    }


    public static boolean isSupportedFocusMode(List<String> lists, String value) {
        for (int i = 0; i < lists.size(); i++) {
            if (value.equals(lists.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedFormats(List<Integer> lists, int value) {
        for (int i = 0; i < lists.size(); i++) {
            if (value == lists.get(i)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Returns the target at once if the list holds that exact size. Otherwise it returns the
     * nearest size by |dw|+|dh| among sizes whose width/height float ratio equals the target's
     * exactly. For target 1920x1080 with 3840x2160 and 1280x720 available, both share the ratio
     * and score 3000 and 1000, so 1280x720 is chosen.
     */
    public static Point findBestPreviewSizeValue(List<Size> list, Point point) {
        Mylog.sendlog("find src==" + point.x + " x " + point.y);

        Collections.sort(list, new Comparator<Size>() {
            @Override
            public int compare(Camera.Size size, Camera.Size t1) {
                return size.width > t1.width ? -1 : size.width == t1.width ? 0 : 1;
            }
        });


        List<Size> fliter = new ArrayList<>();

        for (Size s : list) {
            float diff = point.x / (float) point.y;
            Mylog.sendlog("find src== diff" + diff);

            float diff1 = s.width / (float) s.height;
            Mylog.sendlog("支持的分辨率 " + s.width + " " + s.height + " diff " + diff1);

            if (s.width == point.x && s.height == point.y) {
                return new Point(point.x, point.y);
            }

            if( diff1 == diff){
                fliter.add(s);
            }

        }
        int _min = Integer.MAX_VALUE;
        int _width = 0;
        int _height =0;

        if(fliter.size()>0){
            for(Size tempSize:fliter){
                int distance = Math.abs(tempSize.width-point.x)+Math.abs(tempSize.height-point.y);
                // Strict < keeps the earlier, wider size when two distances tie, because the
                // filtered list keeps the descending width order.
                if(distance<_min){
                    _min =distance;
                    _width =tempSize.width;
                    _height =tempSize.height;
                }
            }

        }

      // Fixed 1280x720 when no size shares the ratio.
      if(_width>0 && _height >0){
          return   new Point(_width,_height);
      }
        return new Point(1280, 720);
    }
}
