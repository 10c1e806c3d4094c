package com.zalvora.mpay.gallery;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalvora.mpay.activity.CarteActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Arrays;
import java.util.List;

/**
 * Banner adapter for the looping gallery. Every position, however large, wraps onto bannerImages
 * by modulo.
 */
public class GalleryAdapter extends BaseAdapter {
	
	private Handler	handler	= new GalleryHandler(this);
	private Context	context;
	GalleryAdapter adapter;
	private List	items;
	ImageView currentView;
	
	public static Integer[] bannerImages = {R.drawable.home_banner_1, R.drawable.home_banner_2, R.drawable.home_banner_3, R.drawable.home_banner_4, R.drawable.home_banner_5, R.drawable.home_banner_6,};
	
	public GalleryAdapter(Context context) {
		this.context=context;
		adapter=this;
		items = Arrays.asList(bannerImages);
		
	}
	
	// Reports an endless count so the gallery can scroll around in a loop
	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position % bannerImages.length);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView=inflater.inflate(R.layout.item, null);
			convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			convertView.setTag(bannerImages);
		}
		currentView = (ImageView) convertView.findViewById(R.id.gallery_image);
		// Positions map to banners by modulo. With six banners, position 13 shows index 1. For the
		// selected position the same index also moves the indicator dot, so the context must be a
		// CarteActivity.
		currentView.setImageResource(bannerImages[position % bannerImages.length]);
		currentView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (position == ((Gallery) parent).getSelectedItemPosition()) {
			((CarteActivity) context).selectPoint(position % bannerImages.length);
		}
		return convertView;
	}	
}
