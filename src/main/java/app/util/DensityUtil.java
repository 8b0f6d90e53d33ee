package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static view helpers: unique view IDs, dp-to-pixel conversion, and decoding Base64 image data
 * into bitmaps and drawables.
 */
public class DensityUtil {

    private static final AtomicInteger seq=new AtomicInteger(1);
    //生成View ID
    public static int generateId() {
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
          //使用系统自带的生成ID方法
          return View.generateViewId();
      }else {
          //使用Atomic的自增保证线程安全
          for (;;){
              // The compare-and-set loop retries until no other thread changed seq in between. It
              // returns the value before the increment and wraps to 1 after 0x00FFFFFF.
              final int result=seq.get();
              int newValue=result+1;
              //View的ID限制在24bit以内
              if (newValue>0x00FFFFFF){
                  //超出范围后从1重新开始
                   newValue=1;
              }
              if (seq.compareAndSet(result,newValue)){
                  return result;
              }
          }
      }
    }

    public static int dpToPx(Context context,float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 13 dp at density 2.75 gives
        // 35.75 + 0.5 = 36.25, which becomes 36.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5F);
    }

    public static Bitmap base64ToBitmap (String b64){
        // decodeByteArray returns null for undecodable bytes, in which case setDensity throws,
        // the exception is printed and null is returned.
        byte bytes[] = Base64.decode(b64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        try {
           bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Drawable base64ToDrawable(String b64){
        Bitmap bitmap = base64ToBitmap(b64);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        bitmapDrawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH);
        return bitmapDrawable;
    }
}
