/*
 * Caches one grid cell's root, image and text views; each field stays null until assigned.
 */
package com.calbedor.persistent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 图片网格中一个格子的视图
 */
public class ItemViewHolder {
	public View item;
	public ImageView imageView;
	public TextView textView;
}
