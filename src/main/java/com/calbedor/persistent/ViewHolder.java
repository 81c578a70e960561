/*
 * Pairs two eagerly created cell holders for one two-cell grid row.
 */
package com.calbedor.persistent;

/**
 * 图片网格一行中的两个格子
 */
public class ViewHolder {
	public ItemViewHolder itemHolder1 = new ItemViewHolder();
	public ItemViewHolder itemHolder2 = new ItemViewHolder();
}
