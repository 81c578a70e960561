/*
 * Serves server configuration values from a static cache keyed by upper-cased element name. The
 * first lookup with an empty cache runs loadConfigInfo. When the offline setting is off and a
 * network is available, it downloads cs.xml from the server address to the local root folder,
 * ignoring any failure. It then parses whichever local copy exists and stores each child element
 * that has a non-empty name and value.
 */
package com.calbedor.moe.manage;

import android.content.Context;

import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.util.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerConfigInfoHelper {
	
	public static String CONFIG_FILENAME = "cs.xml";
	
	public static final String SEARCH_URL_CONFIG_NAME = "searchurl";
	
	public static Map m_oConfigInfo = new HashMap();
	
	public static String getConfigInfo(Context _context, String _configName) throws Exception
	{
		// The cache is loaded only while it is empty; if the file is missing or has no usable
		// entries, every later call repeats the load and the download.
		if (m_oConfigInfo.size() == 0)
		{
			loadConfigInfo(_context);
		}
		// The key is upper-cased to match the load, so "searchurl" finds the entry stored as
		// SEARCHURL; an absent key returns null.
		String sConfigValue = (String)m_oConfigInfo.get(_configName.toUpperCase());
		return sConfigValue;
	}
	
	public static void loadConfigInfo(Context _context) throws Exception
	{
		String sLocalConfigPath = FilePathHelper.getRootFilePath() + File.separator + CONFIG_FILENAME;
		
		if (!SysSettingHelper.isOffline(_context) && Tool.checkNetWork(_context))
		{
			String sWCMAdd = SysSettingHelper.getWCMAddress(_context);
			String sServerConfigPath = StringHelper.setStrEndWith(sWCMAdd, "/")
					+ CONFIG_FILENAME;
			
			// a failed download falls back to the local copy
			try
			{
				HttpClient.post(sServerConfigPath, sLocalConfigPath);
			}
			catch (Exception _ex)
			{
			}
		}
		
		// With no local file, nothing is loaded and no exception is raised.
		if (FileHelper.fileExists(sLocalConfigPath))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(sLocalConfigPath));
			Element root = doc.getDocumentElement();
			NodeList xConfigNodeList = root.getChildNodes();
			Node xConfigNode;
			int nLength = xConfigNodeList.getLength();
			for (int i = 0; i < nLength; i++)
			{
				xConfigNode = xConfigNodeList.item(i);
				if (!XMLHelper.validate(xConfigNode))
				{
					continue;
				}
				
				String sConfigName = xConfigNode.getNodeName();
				String sConfigValue = XMLHelper.getElementValue((Element)xConfigNode);
				
				if (StringHelper.isEmpty(sConfigName) || StringHelper.isEmpty(sConfigValue))
				{
					continue;
				}
				
				// A later element with the same name, in any letter case, overwrites the earlier
				// value.
				m_oConfigInfo.put(sConfigName.toUpperCase(), sConfigValue);
			}
		}
		
	}
	
}
