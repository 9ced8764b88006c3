package com.velvelio.android.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velvelio.math.MathUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 画像関連ユーティリティ
 */
public final class BitmapUtils {
	private BitmapUtils() {}

	/**
	 * @param sx 画像サイズ X
	 * @param sy 画像サイズ Y
	 * @param dx 描画サイズ X
	 * @param dy 描画サイズ Y
	 * @param crop トリミングを行う（描画領域を満たすように、無駄な部分はトリミング）
	 * @return 拡大・縮小の倍率
	 */
	public static double computeScale(double sx, double sy, double dx, double dy, boolean crop) {
		// With crop the larger destination/source ratio wins, so the image covers the area;
		// otherwise the smaller wins and the image fits inside. Example: 400x200 into 100x100
		// gives 0.5 with crop, 0.25 without.
		return (crop)? Math.max(dx / sx, dy / sy): Math.min(dx / sx, dy / sy);
	}

	/**
	 * @param sx 画像サイズ X
	 * @param sy 画像サイズ Y
	 * @return サンプリングレベル（常に2の乗数以上）
	 */
	public static int sampleLog2(int sx, int sy) {
		// Only the larger side is used, so the result depends on the long edge alone.
		return MathUtils.nextPowerOfTwo(Math.max(sx, sy));
	}

	/**
	 * @param srcWidth 元画像の幅
	 * @param srcHeight 元画像の高さ
	 * @param reqWidth リサイズしたい幅
	 * @param reqHeight リサイズしたい高さ
	 * @return リサイズするサンプリングレベル（必ず2の累乗）
	 */
	public static int calculateInSampleSize( int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// The sample size only grows when the source is smaller than the request; a source at
		// least as large on both sides always returns 1.
		if (srcWidth < reqWidth || srcHeight < reqHeight) {
			int w = srcWidth << 1;
			int h = srcHeight << 1;
			// Doubling stops at 16, so the result is one of 1, 2, 4, 8 or 16. Example: 100x100
			// with request 500x500 gives 4.
			while ((w < reqWidth || h < reqHeight) && inSampleSize < 16) {
				w = w << 1;
				h = h << 1;
				inSampleSize = inSampleSize << 1;
			}
		}
		return inSampleSize;
	}

	/**
	 * ContentResolverからビットマップ画像を読み込む
	 * @param resolver ContentResolver
	 * @param urlAndroidResource ConentResolverのIDURL
	 * @param options サンプリング等
	 * @return 読み込んだビットマップ。ファイルが見つからない場合はnull
	 */
	public static Bitmap decodeFromUri(ContentResolver resolver, Uri urlAndroidResource, BitmapFactory.Options options) {
		InputStream is = null;
		try {
			// The stream is assigned inside the call so the finally block can close it even when
			// decoding returns null.
			return BitmapFactory.decodeStream(is = resolver.openInputStream(urlAndroidResource), null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the stream could not be opened.
		return null;
	}

	/**
	 * 画像をファイルから読み込む
	 * @param context アプリケーションContext
	 * @param name ファイル名
	 * @param options サンプリングなどに使用
	 * @return 読み込んだビットマップ。ファイルが見つからない場合はnull
	 */
	public static Bitmap decodeFromFile(Context context, String name, BitmapFactory.Options options) {
		InputStream sis = null;
		try {
			// Same pattern as decodeFromUri: the stream is kept for closing in finally.
			return BitmapFactory.decodeStream(sis = context.openFileInput(name), null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (sis != null) {
				try {
					sis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
