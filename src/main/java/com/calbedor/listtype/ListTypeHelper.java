/*
 * Maps list type numbers to the handler class and the activity class that display them.
 * loadListTypeInfo parses an XML file from the assets, and each element child of the root becomes
 * one entry in the static m_oListType. Entries are keyed by the element's "number" attribute and
 * hold its "class" and "activity" attributes. getListItemHandler and getActivityClass load the
 * file when the map is empty, then create a handler by reflection or pick an activity class. They
 * fall back to NormalList and SingleListActivity when a type or attribute is missing, and they
 * rethrow failures wrapped in a plain Exception.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.util.Log;

import com.calbedor.util.FilePathHelper;
import com.calbedor.util.StringHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 列表类型处理辅助类
 */
public class ListTypeHelper {

	/**
	 * 栏目（或站点）树结节属性_列表类型
	 */
	public static final String TYPE_NUMBER_NAME = "number";
	/**
	 * 栏目（或站点）树结节属性_列表处理类所在路径
	 */
	public static final String TYPE_CLASS_NAME = "class";
	/**
	 * 栏目（或站点）树结节属性_列表所在的窗口名称
	 */
	public static final String TYPE_ACTIVITY_NAME = "activity";
	/**
	 * Static cache shared across calls; an empty map triggers loading, so a file that yields no
	 * entries is parsed again on every lookup.
	 */
	public static Map m_oListType = new HashMap();

	/**
	 * 加载列表类型配置文件
	 */
	public static void loadListTypeInfo(Context _context) throws Exception {
		InputStream is = null;
		try {
			is = _context.getResources().getAssets()
					.open(FilePathHelper.LIST_TYPE_CONFIG);
			DocumentBuilderFactory builderFac;
			builderFac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = null;
			docBuilder = builderFac.newDocumentBuilder();
			Document doc = docBuilder.parse(is);

			Element rootEl = doc.getDocumentElement();
			NodeList typeNodes = rootEl.getChildNodes();
			Node typeNode;
			// Entries are added to whatever the map already holds, so loading again overwrites
			// entries with the same number and keeps all others.
			for (int i = 0; i < typeNodes.getLength(); i++) {
				typeNode = typeNodes.item(i);
				// Text, comments and other non-element children, such as whitespace between tags,
				// are skipped.
				if (typeNode == null
						|| typeNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				analyzeTypeNode(typeNode);
			}
		} catch (Exception ex) {
			// Every parse or I/O failure comes out as one wrapped Exception, with the cause
			// attached.
			throw new Exception("加载列表类型配置文件出现异常!", ex);
		} finally {
			// The stream is closed on both the success and the failure path; errors from close are
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 根据不同的类型获取不同的列表处理类
	 */
	public static BaseListTypeHandler getListItemHandler(Context _context,
			String _type) throws Exception {
		// Loads the configuration on first use, so callers need no separate setup step.
		if (m_oListType == null || m_oListType.size() == 0) {
			loadListTypeInfo(_context);
		}
		try {
			Map typeInfoMap = (Map) m_oListType.get(_type);
			BaseListTypeHandler listTypeHandler = null;
			// An unknown type number gives a plain NormalList instead of an error.
			if (typeInfoMap == null || typeInfoMap.size() == 0) {
				listTypeHandler = new NormalList();
				listTypeHandler.setContext(_context);
				return listTypeHandler;
			}
			String sClassName = (String) typeInfoMap.get(TYPE_CLASS_NAME);
			// An entry whose class attribute is empty also falls back to NormalList, and that
			// handler is returned just below.
			if (StringHelper.isEmpty(sClassName)) {
				listTypeHandler = new NormalList();
			}
			if (listTypeHandler != null) {
				listTypeHandler.setContext(_context);
				return listTypeHandler;
			}
			// The named class needs an accessible no-argument constructor and must extend
			// BaseListTypeHandler; otherwise the failure is wrapped and rethrown.
			Class c = Class.forName(sClassName);
			listTypeHandler = (BaseListTypeHandler) c.newInstance();
			listTypeHandler.setContext(_context);
			return listTypeHandler;
		} catch (Exception ex) {
			throw new Exception("根据列表类型创建处理类对象出现异常！", ex);
		}
	}

	public static Class getActivityClass(Context _context,
			String _type) throws Exception {
		if (m_oListType == null || m_oListType.size() == 0) {
			loadListTypeInfo(_context);
		}
		try {
			Class activityClass;
			Map typeInfoMap = (Map) m_oListType.get(_type);
			// An unknown type number uses the default SingleListActivity.
			if (typeInfoMap == null || typeInfoMap.size() == 0) {
				Log.e("2222222222222", "3333333333333");
				activityClass = Class.forName("com.calbedor.moe.SingleListActivity");
				return activityClass;
			}
			String sActivityClassName = (String) typeInfoMap
					.get(TYPE_ACTIVITY_NAME);
			if (StringHelper.isEmpty(sActivityClassName)) {
				Log.e("2222222222222", "4444444444444");
				activityClass = Class.forName("com.calbedor.moe.SingleListActivity");
				return activityClass;
			} 
			// A class name that cannot be found surfaces as the wrapped exception below, not as
			// the default activity.
			activityClass = Class.forName(sActivityClassName);
			Log.e("2222222222222", activityClass.getName());
			return activityClass;
		} catch (Exception ex) {
			throw new Exception("根据类型获取页面类出现异常！", ex);
		}
	}

	/**
	 * 分析类型文件
	 */
	private static void analyzeTypeNode(Node _typeNode) {
		NamedNodeMap attriNodes = _typeNode.getAttributes();
		// Attributes missing from the element stay as empty strings, so an element without a
		// number is stored under the empty-string key.
		String sNumber = "";
		String sClassName = "";
		String sActivityValue = "";
		for (int j = 0; j < attriNodes.getLength(); j++) {
			Node attriNode = attriNodes.item(j);
			if (attriNode == null)
				continue;
			String sNodeName = attriNode.getNodeName();
			String sNodeValue = attriNode.getNodeValue();
			// Attribute names are compared case-insensitively, so "Class" and "CLASS" both match.
			if (TYPE_NUMBER_NAME.equalsIgnoreCase(sNodeName)) {
				sNumber = sNodeValue;
			}
			if (TYPE_CLASS_NAME.equalsIgnoreCase(sNodeName)) {
				sClassName = sNodeValue;
			}
			if (TYPE_ACTIVITY_NAME.equalsIgnoreCase(sNodeName)) {
				sActivityValue = sNodeValue;
			}
		}
		Map listTypeAttribute = new HashMap();
		listTypeAttribute.put(TYPE_ACTIVITY_NAME, sActivityValue);
		listTypeAttribute.put(TYPE_CLASS_NAME, sClassName);
		// A later element with the same number replaces the earlier entry.
		m_oListType.put(sNumber, listTypeAttribute);
	}
}
