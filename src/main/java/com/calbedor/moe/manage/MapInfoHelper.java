/*
 * Reads an XML map file into MapInfo objects. loadMapInfo parses the file and finds the first
 * child of the root that has an "n" attribute equal to "baidu". It turns each valid child of that
 * node into a MapInfo built from its n, p and t attributes, appended to the shared static list.
 * getMapInfo clears the list before loading, while calling loadMapInfo directly adds to whatever
 * the list already holds. Any failure, including a missing file, is rethrown as one Exception that
 * keeps the original as its cause.
 */
package com.calbedor.moe.manage;

import android.content.Context;

import com.calbedor.persistent.MapInfo;
import com.calbedor.util.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapInfoHelper
{
	/**
	 * Holds the results of loading; getMapInfo replaces it and analyzeMapNode appends to it.
	 */
	public static List m_oMapInfo = new ArrayList();
	
	public static List getMapInfo(Context _context, String _filePath) throws Exception
	{
		// A new list for each call stops entries from an earlier file from being returned again.
		m_oMapInfo = new ArrayList();
		loadMapInfo(_context, _filePath);
		return m_oMapInfo;
	}
	
	public static void loadMapInfo(Context _context, String _filePath) throws Exception{
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(_filePath));
			Element root = doc.getDocumentElement();
			
			Node xBaiDuMapNode = getBAIDUMapNode(root);
			
			// When no child is marked baidu, nothing is added and no error is raised, so
			// getMapInfo returns an empty list.
			if(xBaiDuMapNode != null){
				NodeList xMapNodeList = xBaiDuMapNode.getChildNodes();
				Node xMapNode;
				int nMapLength = xMapNodeList.getLength();
				for(int i = 0; i < nMapLength; i++){
					xMapNode = xMapNodeList.item(i);
					
					// Children that fail XMLHelper.validate add no entry.
					if(!XMLHelper.validate(xMapNode)){
						continue;
					}
					
					analyzeMapNode(xMapNode);
				}
			}
		}catch(Exception ex){
			throw new Exception("加载地图配置信息出现异常!", ex);
		}
	}
	
	private static Node getBAIDUMapNode(Element root){
		NodeList xMapTypeNodeList = root.getChildNodes();
		Node xMapTypeNode;
		int nMapTypeLength = xMapTypeNodeList.getLength();
		for(int i = 0; i < nMapTypeLength; i++){
			xMapTypeNode = xMapTypeNodeList.item(i);
			
			if(!XMLHelper.validate(xMapTypeNode)){
				continue;
			}
			
			NamedNodeMap xTypeAttrNodes = xMapTypeNode.getAttributes();
			Node xTypeAttrNode;
			int nLength = xTypeAttrNodes.getLength();
			// Every attribute is checked, so "n" may sit in any position; names and values match
			// regardless of case, and the first matching child wins.
			for(int k = 0; k < nLength; k++){
				xTypeAttrNode = xTypeAttrNodes.item(k);
				if(xTypeAttrNode == null){
					continue;
				}
				String sNodeName = xTypeAttrNode.getNodeName();
				String sNodeValue = xTypeAttrNode.getNodeValue();
				if("n".equalsIgnoreCase(sNodeName) && "baidu".equalsIgnoreCase(sNodeValue)){
					return xMapTypeNode;
				}
			}
		}
		return null;
	}
	
	/**
	 * Attributes other than n, p and t are ignored, and missing ones stay empty, so each node
	 * passed in yields exactly one MapInfo.
	 */
	private static void analyzeMapNode(Node _mapNode){
		//地图名称,如:beijing601325xx.jpg
		String sName = "";
		//坐标位置,如:116.383331， 39.916668
		String sPosition = "";
		//第三方在线地图
		String sTitle = "";
		
		NamedNodeMap xNodeAttris = _mapNode.getAttributes();
		Node attri;
		int nAttriLength = xNodeAttris.getLength();
		for(int j = 0; j < nAttriLength; j++){
			attri = xNodeAttris.item(j);
			if(attri == null){
				continue;
			}
			String sNodeName = attri.getNodeName();
			String sNodeValue = attri.getNodeValue();
			
			if("n".equalsIgnoreCase(sNodeName)){
				sName = sNodeValue;
			}
			
			if("p".equalsIgnoreCase(sNodeName)){
				sPosition = sNodeValue;
			}
			
			if("t".equalsIgnoreCase(sNodeName)){
				sTitle = sNodeValue;
			}
		}
		
		MapInfo mapInfo = new MapInfo();
		mapInfo.setMapName(sName);
		mapInfo.setMapPosition(sPosition);
		mapInfo.setTitle(sTitle);
		
		m_oMapInfo.add(mapInfo);
	}

}
