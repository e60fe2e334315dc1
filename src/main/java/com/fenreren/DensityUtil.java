/*
 * Multiplies by the display density and adds 0.5 before truncating, which rounds half up; for
 * example, 3 dip at density 1.5 gives (int)(5.0) = 5 px.
 */
package com.fenreren;

import android.content.Context;

/**
 * 尺寸换算工具类
 */
final class DensityUtil {

	/**
	 * dip转为像素
	 */
	static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
