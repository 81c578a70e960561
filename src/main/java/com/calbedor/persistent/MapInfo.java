/*
 * A plain holder for a map entry's name, title and position, with the position kept as one
 * unparsed string, so nothing here checks its latitude,longitude form.
 */
package com.calbedor.persistent;

/**
 * 地图信息：取自栏目 map.xml 中的地图节点，位置为 "纬度,经度"
 */
public class MapInfo {
	private String m_sMapName;
	private String m_sMapPosition;
	private String m_sTitle;

	public String getMapName() {
		return m_sMapName;
	}

	public void setMapName(String _mapName) {
		this.m_sMapName = _mapName;
	}

	public String getMapPosition() {
		return m_sMapPosition;
	}

	public void setMapPosition(String _mapPosition) {
		this.m_sMapPosition = _mapPosition;
	}

	public String getTitle() {
		return m_sTitle;
	}

	public void setTitle(String _title) {
		this.m_sTitle = _title;
	}
}
