/*
 * Extends SimpleAdapter so image-bound views show a picture: a value that Global.isImageFile
 * accepts and that names an existing file is loaded through ImageDispose at 480 by 480; anything
 * else, or a failed load, shows the attachment icon.
 */
package com.velterix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.velterix.newsgroup.R;

public class xSimpleAdapter extends SimpleAdapter {

	public xSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		if (!Global.isImageFile(value)) {
			v.setImageResource(R.drawable.ic_menu_attachment);
			return;
		}

		// Stays null when the file is missing or loading throws, so the fallback below applies.
		Bitmap bt = null;
		try {
			File file = new File(value);
			if (file.exists()) {
				bt = ImageDispose.getBitmapFromFile(file, 480,
						480);
			}
		} catch (Exception e) {
		}

		// Fall back to the attachment icon when the image could not be loaded
		if (bt == null)
			v.setImageResource(R.drawable.ic_menu_attachment);
		else
			v.setImageBitmap(bt);
	}

}
