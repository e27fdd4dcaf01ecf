package com.velterix.ui.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.velterix.lib.Global;
import com.velterix.lib.ImageDispose;
import com.velterix.ui.FActivity_Base;

import java.io.File;

import net.velterix.newsgroup.R;

/**
 * Shows the image in extra "mfile". Each "1/2" halves its width and height in the preview; OK
 * writes the smaller image back to the same file and returns RESULT_OK. Back leaves the file as
 * it was.
 */
public class Activity_ImageZoom extends FActivity_Base {
	private ImageView IV_Image;
	private File mFile;
	private int mWidth, mHeight;
	// Each side is divided by mScale, so the pixel area by mScale * mScale
	private int mScale = 1;

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		super.SetLayoutResID(R.layout.activity_imagezoom);
		super.onMyCreate(savedInstanceState);

		IV_Image = (ImageView) findViewById(R.id.IV_Image);
		mFile = new File(getIntent().getStringExtra("mfile"));

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mFile.getPath(), opts);
		mWidth = opts.outWidth;
		mHeight = opts.outHeight;
		ShowImage();
	}

	private void ShowImage() {
		int w = mWidth / mScale;
		int h = mHeight / mScale;
		IV_Image.setImageBitmap(ImageDispose.getBitmapFromFile(mFile, w, h));
		mActionBar.setTitle(mFile.getName() + " [" + w + "x" + h + "]");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Global.MENU_ID_View:
			if (mWidth / mScale >= 2 && mHeight / mScale >= 2) {
				mScale *= 2;
				ShowImage();
			}
			break;
		case Global.MENU_ID_OK:
			if (mScale > 1)
				ImageDispose.ZoomBitmapFromFile(mFile, mFile, mScale * mScale);
			setResult(RESULT_OK);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem menuItem = AddMenuItem(menu, Global.MENU_ID_View, 0, "1/2",
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(android.R.drawable.ic_menu_zoom);

		menuItem = AddMenuItem(menu, Global.MENU_ID_OK, 1, R.string.str_OK,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.ok);

		return true;
	}
}
