/*
 * Loads the channel tree from a cached XML file and answers lookups by id from two static maps
 * that every instance shares. When not in offline mode and the network is up, loadChannelInfo
 * downloads the file if it is missing or the update times call for it, then parses it and fetches
 * missing first-level icons. Parsing walks nested nodes recursively into fresh maps. Lookups call
 * ensureLoaded first, so they still work without network as long as the cached file exists.
 */
package com.calbedor.service;

import android.content.Context;

import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.moe.manage.UpdateTimeManage;
import com.calbedor.persistent.Channel;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.util.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 栏目服务：栏目树取自服务器的 channels.xml（栏目节点的属性为栏目参数，子栏目嵌套在父栏目节点下），
 * 缓存在 getCacheDir()/channels.xml，网站更新时间 lmt.txt 变化时重新下载。
 */
public class ChannelService {
	/**
	 * One name serves both the server file and the cache file.
	 */
	public static final String CHANNELS_FILE_NAME = "channels.xml";

	/**
	 * 栏目 id 到栏目、栏目 id 到子栏目列表；第一级栏目的父 id 为 0。所有实例共用。
	 */
	private static Map m_oChannelMap = new HashMap();
	private static Map m_oChildrenMap = new HashMap();

	private Context m_oContext = null;

	public ChannelService(Context _context) {
		this.m_oContext = _context;
	}

	/**
	 * 载入栏目树：在线时按网站更新时间刷新本地缓存，再解析缓存，并下载第一级栏目的图标
	 */
	public void loadChannelInfo() throws Exception {
		File localFile = new File(m_oContext.getCacheDir(), CHANNELS_FILE_NAME);
		// Offline mode or no network skips every download, so whatever cache exists is used as is.
		boolean bOnline = !SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext);
		if (bOnline) {
			String sLocalTimePath = FilePathHelper.getRootFilePath() + File.separator
					+ UpdateTimeManage.UPDATE_TIME_FILE;
			String sServerTime = UpdateTimeManage.getWebSiteServerUpdateTime(m_oContext);
			// A missing cache forces a download even when the update times agree.
			if (!localFile.exists() || UpdateTimeManage.isNeedUpdate(
					UpdateTimeManage.getLocalUpdateTime(sLocalTimePath), sServerTime)) {
				String sUrl = StringHelper.setStrEndWith(SysSettingHelper.getWCMAddress(m_oContext), "/")
						+ CHANNELS_FILE_NAME;
				// The local time is written only when the download reports success, so a failed
				// download is tried again on the next load.
				if (HttpClient.post(sUrl, localFile.getPath())) {
					FileHelper.writeFile(sLocalTimePath, sServerTime, "utf-8");
				}
			}
		}
		// Reached offline with no earlier cache, or online after a first download that failed.
		if (!localFile.exists()) {
			throw new Exception("加载栏目数据失败！");
		}
		parseChannels(localFile);
		if (bOnline) {
			List firstLevel = getFirstlevelChannels();
			for (int i = 0; i < firstLevel.size(); i++) {
				Channel channel = (Channel) firstLevel.get(i);
				String sIconPath = getChannelIconPath(channel);
				// Icons already on disk are kept; only missing ones are fetched.
				if (!StringHelper.isEmpty(sIconPath) && !FileHelper.fileExists(sIconPath)) {
					HttpClient.post(channel.getIcon(), sIconPath);
				}
			}
		}
	}

	/**
	 * Builds into local maps and assigns the statics only after the whole file has parsed, so a
	 * parse error leaves the previous tree in place.
	 */
	private static synchronized void parseChannels(File _file) throws Exception {
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_file);
		Map channelMap = new HashMap();
		Map childrenMap = new HashMap();
		// The root element's children are the first-level channels, filed under parent id 0.
		addChildren(doc.getDocumentElement(), 0, channelMap, childrenMap);
		m_oChannelMap = channelMap;
		m_oChildrenMap = childrenMap;
	}

	private static void addChildren(Node _parentNode, int _parentId, Map _channelMap, Map _childrenMap) {
		List children = new ArrayList();
		NodeList nodes = _parentNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// A node rejected here is skipped together with its whole subtree, since the recursion
			// below is not reached.
			if (!XMLHelper.validate(node)) {
				continue;
			}
			NamedNodeMap attributes = node.getAttributes();
			Map params = new HashMap();
			for (int j = 0; j < attributes.getLength(); j++) {
				Node attribute = attributes.item(j);
				// Attribute names are lowercased so the getters can use fixed keys whatever case
				// the XML uses; values keep their case.
				params.put(attribute.getNodeName().toLowerCase(), attribute.getNodeValue());
			}
			Channel channel = new Channel();
			channel.setParams(params);
			children.add(channel);
			// A duplicate id overwrites the earlier channel in the id map, though both stay in
			// their parents' child lists.
			_channelMap.put(channel.getId(), channel);
			addChildren(node, channel.getId(), _channelMap, _childrenMap);
		}
		// Every parsed channel, leaf or not, gets an entry here, so a leaf maps to an empty list
		// rather than null.
		_childrenMap.put(_parentId, children);
	}

	/**
	 * 本进程还未解析栏目树时，解析本地缓存
	 */
	private void ensureLoaded() throws Exception {
		// After any parse this map holds at least the entry for id 0, so empty means nothing has
		// been parsed in this process.
		if (m_oChildrenMap.isEmpty()) {
			File localFile = new File(m_oContext.getCacheDir(), CHANNELS_FILE_NAME);
			if (!localFile.exists()) {
				throw new Exception("栏目数据不存在！");
			}
			parseChannels(localFile);
		}
	}

	public List getFirstlevelChannels() throws Exception {
		return getChildren(0);
	}

	/**
	 * @return 子栏目列表的副本，没有子栏目时为空列表
	 */
	public List getChildren(int _channelId) throws Exception {
		ensureLoaded();
		List children = (List) m_oChildrenMap.get(_channelId);
		// Copying keeps callers' edits out of the shared tree.
		return children == null ? new ArrayList() : new ArrayList(children);
	}

	/**
	 * @return 未知 id 时为 null
	 */
	public Channel findById(int _channelId) throws Exception {
		ensureLoaded();
		return (Channel) m_oChannelMap.get(_channelId);
	}

	/**
	 * 栏目的本地数据目录，不存在时创建
	 */
	public String getLocalChannelPath(int _channelId) throws Exception {
		String sPath = FilePathHelper.getRootFilePath() + File.separator + _channelId;
		// The result of mkdirs is ignored; it is false when the folder already exists.
		new File(sPath).mkdirs();
		return sPath;
	}

	/**
	 * 栏目在服务器上的目录地址，以 "/" 结尾
	 */
	public String getServerChannelPath(int _channelId) throws Exception {
		return StringHelper.setStrEndWith(SysSettingHelper.getWCMAddress(m_oContext), "/")
				+ _channelId + "/";
	}

	/**
	 * 栏目图标的本地文件路径；栏目没有图标时为 ""
	 */
	public String getChannelIconPath(Channel _channel) throws Exception {
		if (StringHelper.isEmpty(_channel.getIcon())) {
			return "";
		}
		// The file name comes from the icon URL via FileHelper.extractFileName and sits in the
		// channel's folder, which the call above creates.
		return getLocalChannelPath(_channel.getId()) + File.separator
				+ FileHelper.extractFileName(_channel.getIcon());
	}
}
