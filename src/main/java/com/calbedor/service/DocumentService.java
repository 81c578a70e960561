/*
 * Loads channel document lists and single document details, caching each as an XML file under the
 * channel's local directory from ChannelService. Parsed lists are also kept in memory, per channel
 * and page. queryDocuments decides whether to fetch a page from the server, either by comparing
 * stored and server update times (first page in refresh mode) or because the file is missing, then
 * parses the local file. getPreDoc and getNextDoc walk pages in cache-first mode through
 * queryDocuments, while getDetailDocument uses file age and update times for one document.
 * clearCacheData deletes cached files under the root path, either all of them or only those older
 * than a week.
 */
package com.calbedor.service;

import android.content.Context;

import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.moe.manage.UpdateTimeManage;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentService {

    /**
     * Server list file names: page 0 is "documents.xml" and page 2 is "documents_2.xml".
     */
    public static final String SERVER_DOCUMENTS_FILE_PRE = "documents";

    /**
     * Local list file names are prefixed with the channel id: channel 5, page 2 gives
     * "5.documents_2.xml".
     */
    public static final String LOCAL_DOCUMENTS_FILE_PRE = ".documents";

    /**
     * Maps a boxed channel id to a HashMap from boxed page index to the List of Document parsed
     * for that page. queryDocuments fills it, getDocsFromCache reads it, and clearDocumentDatas
     * removes pages from it.
     */
    private Map m_oDocumentsInfoMap = new HashMap();

    private Context m_oContext = null;

    /**
     * 5 * 1000 * 60 = 300000 ms, so detail files changed within the last five minutes are used
     * without asking the server.
     */
    private final int OUTDATE_TIME = 5 * 1000 * 60;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604800000 ms, one week, which still fits in an int.
     */
    private final int CLEARCACHE_TIME = 7 * 24 * 60 * 60 * 1000;

    public DocumentService(Context _context) {
        super();
        this.m_oContext = _context;
    }

    /**
     * @param _dataRequestMode
     *            1: 优先使用内存缓存; 2: 首页按服务器更新时间刷新
     */
    public List queryDocuments(int _chnlId, int _pageIndex, int _dataRequestMode)
            throws Exception {
        // In cache-first mode any list already in memory is returned as is, without looking at
        // disk or the server, even when it is empty.
        if (_dataRequestMode == AppConstants.INIT_LIST_DATA) {
            List docList = this.getDocsFromCache(_chnlId, _pageIndex);
            if (docList != null) {
                return docList;
            }
        }
        String sLocalFileName = new StringBuilder().append(_chnlId).append(
                LOCAL_DOCUMENTS_FILE_PRE).append(
                _pageIndex > 0 ? "_" + _pageIndex : "").append(".xml")
                .toString();

        ChannelService channelService = new ChannelService(this.m_oContext);
        String sChannelPath = channelService.getLocalChannelPath(_chnlId);

        String sDocumentPath = new StringBuilder(sChannelPath).append(
                File.separator).append(sLocalFileName).toString();

        boolean bLoadFromServer = false;
        String sServerUpdateTime = "";

        // With no network, or in offline mode, bLoadFromServer stays false and only an existing
        // local file can satisfy the call.
        if (!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)) {
            // 只有首页数据需要进行远程的数据更新时间获取， 并同本地文件中的时间进行比较处理
            // 数据分页的处理由于本地不进行时间管理，所以没办法做服务器时间比较， 分页的处理过程进行默认的更新策略代码处理
            if (_dataRequestMode == AppConstants.REFRESH_LIST_DATA && _pageIndex == 0) {
                String sLocalUpdateTime = UpdateTimeManage
                        .getLocalUpdateTime(new StringBuilder(sChannelPath)
                                .append(File.separator).append(
                                        UpdateTimeManage.UPDATE_TIME_FILE)
                                .toString());// 获取本地的更新时间

                sServerUpdateTime = UpdateTimeManage
                        .getChannelServerUpdateTime(m_oContext, _chnlId);

                bLoadFromServer = UpdateTimeManage.isNeedUpdate(
                        sLocalUpdateTime, sServerUpdateTime);
            }
            if (!bLoadFromServer) {
                if (!FileHelper.fileExists(sDocumentPath)) {
                    bLoadFromServer = true;
                }
            }
        }

        if (bLoadFromServer) {
            String sServerFileName = new StringBuilder().append(
                    SERVER_DOCUMENTS_FILE_PRE).append(
                    _pageIndex > 0 ? "_" + _pageIndex : "").append(
                    ".xml").toString();
            // setStrEndWith makes sure the server channel path ends in a separator before the file
            // name is added.
            String sServerDocFilePath = new StringBuilder(StringHelper
                    .setStrEndWith(channelService
                            .getServerChannelPath(_chnlId), File.separator))
                    .append(sServerFileName).toString();
            boolean bResult = false;
            try {
                bResult = HttpClient.post(sServerDocFilePath, sDocumentPath);
                if (bResult) {
                    // When the download was started only because the file was missing, the server
                    // time was never fetched, so it is read now, before page 0 records it.
                    if (StringHelper.isEmpty(sServerUpdateTime)) {
                        // 下载数据后再去获取更新时间
                        sServerUpdateTime = UpdateTimeManage
                                .getChannelServerUpdateTime(m_oContext, _chnlId);
                    }
                    // Only page 0 records the time and clears the stored later pages. Those pages
                    // are then loaded again instead of being paired with a new first page.
                    if (_pageIndex == 0) {
                        // 分页的其他页数获取不进行记录
                        // 将远程获取到的服务器更新时间存入更新时间文件的数据中
                        FileHelper.writeFile(new StringBuilder(sChannelPath)
                                .append(File.separator).append(
                                        UpdateTimeManage.UPDATE_TIME_FILE)
                                .toString(), sServerUpdateTime, "utf-8");

                        // 清除掉当前频道首页以外的分页文档数据以及内存中的数据
                        clearDocumentDatas(sChannelPath, _chnlId);
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Thrown when neither an earlier file nor a download left a file at the local path.
        if (!FileHelper.fileExists(sDocumentPath)) {
            throw new Exception("加载数据失败！");
        }

        Map currChannelMap = (Map) m_oDocumentsInfoMap.get(_chnlId);
        if (currChannelMap == null) {
            currChannelMap = new HashMap();
            m_oDocumentsInfoMap.put(_chnlId, currChannelMap);
        }

        List docList = new ArrayList();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        org.w3c.dom.Document document = builder.parse(new File(sDocumentPath));

        Element root = document.getDocumentElement();

        NodeList docNodes = root.getChildNodes();
        for (int i = 0; i < docNodes.getLength(); i++) {
            Node docNode = docNodes.item(i);
            if (XMLHelper.validate(docNode)) {
                Document document2 = transDocument(docNode);

                docList.add(document2);
            }
        }
        // Stored in refresh mode too, replacing any earlier entry, so the next cache-first call
        // for this page returns this list.
        currChannelMap.put(_pageIndex, docList);
        return docList;
    }

    /**
     * Deletes page files 1, 2, 3 and so on until the first index whose file is missing, so a gap
     * stops the deletion there. It also drops those pages from the memory cache, and the page 0
     * entry is later replaced by queryDocuments.
     */
    private void clearDocumentDatas(String _channelPath, int _chnlId) {
        int nPageIndex = 1;
        String sFilePath = new StringBuilder(_channelPath).append(
                File.separator).append(_chnlId).append(LOCAL_DOCUMENTS_FILE_PRE)
                .append("_").append(nPageIndex).append(".xml").toString();

        // The cast holds because queryDocuments creates each channel entry as a HashMap.
        HashMap currChannelDocMap = (HashMap) m_oDocumentsInfoMap.get(_chnlId);
        while (FileHelper.fileExists(sFilePath)) {
            FileHelper.deleteFile(sFilePath);
            if (currChannelDocMap != null) {
                currChannelDocMap.remove(nPageIndex);
            }
            nPageIndex++;

            sFilePath = new StringBuilder(_channelPath).append(File.separator)
                    .append(_chnlId).append(LOCAL_DOCUMENTS_FILE_PRE).append(
                            "_").append(nPageIndex).append(".xml").toString();
        }
    }

    /**
     * 
     * @param _channelId
     *            所属栏目Id
     * @param _docId
     *            文档Id
     * @param _docUrl
     *            获取文档内容的url
     * @param _bRefresh
     *            是否强制刷新
     * @return
     */
    public DetailDocument getDetailDocument(int _channelId, int _docId,
            String _docUrl, boolean _bRefresh) throws Exception {
        ChannelService channelService = new ChannelService(m_oContext);
        String sChannelPath = channelService.getLocalChannelPath(_channelId);

        // 存储文档内容的文件路径
        String sDocumentPath = new StringBuilder(sChannelPath).append(
                File.separator).append(_docId).append(
                ".xml").toString();

        if (!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)) {
            // For docId 9 the update time is kept in "9_lmt.txt" next to "9.xml".
            String sLocalTimePath = new StringBuilder(sChannelPath).append(
                    File.separator).append(_docId).append("_").append(
                    "lmt.txt").toString(); // 存储文档更新时间的路径

            boolean bRefresh = false; // 是否去服务器获取新的文档内容

            String sServerUpdateTime = "";

            // A missing file is downloaded without fetching the server time, so the empty
            // sServerUpdateTime is what gets written to the time file. The same happens when only
            // _bRefresh forces the download.
            if (!FileHelper.fileExists(sDocumentPath)) {
                bRefresh = true;
            } else {
                // 文档本地存储文件是否超时
                // 则进行本地文档更新时间与新闻服务器上最后一次更新时间对比比较

                File currFile = new File(sDocumentPath);
                // 返回此文件最后一次被修改的时间。该时间表示自 1970 年 1 月 1 日 00:00:00 GMT
                // 以来的毫秒数。
                long lastTime = currFile.lastModified();
                // 返回当前时间(以毫秒为单位)
                long currTime = System.currentTimeMillis();
                // A file changed 6 minutes ago (360000 > 300000) goes on to the update time
                // comparison. One changed 4 minutes ago is reused without any server call.
                if (currTime - lastTime > OUTDATE_TIME)
                    bRefresh = true;
                if (bRefresh) {
                    String sLocalUpdateTime = UpdateTimeManage
                            .getLocalUpdateTime(sLocalTimePath);// 获取本地的更新时间
                    sServerUpdateTime = UpdateTimeManage
                            .getDocumentServerUpdateTime(_docUrl);
                    bRefresh = UpdateTimeManage.isNeedUpdate(sLocalUpdateTime,
                            sServerUpdateTime);
                }
            }
            // The caller's force flag overrides both the age check and the time comparison.
            if (_bRefresh) {
                bRefresh = true;
            }
            if (bRefresh) {
                try {
                    boolean bResult = HttpClient.post(_docUrl, sDocumentPath);

                    if (bResult) {
                        FileHelper.writeFile(sLocalTimePath, sServerUpdateTime,
                                "utf-8");
                    }
                } catch (Exception ex) {
                }
            }
        }

        DetailDocument document = null;
        // Offline with no cached file, the caller gets null rather than an exception.
        if (!FileHelper.fileExists(sDocumentPath)) { // 本地不存在缓存
            document = null;
        } else {

            document = new DetailDocument();

            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document documentXml = builder.parse(new File(
                    sDocumentPath));

            Element root = documentXml.getDocumentElement();

            // 文档基本信息， 包括正文内容
            makeDocBasicInfo(document, root);

            // ----附件信息的读取解析---------
            makeDocAppendix(document, root);

        }
        return document;
    }

    /**
     * 获取文档基本信息， 包括正文内容
     * 
     * @param _doc
     * @param _rootEl
     */
    private void makeDocBasicInfo(DetailDocument _doc, Element _rootEl) {
        // Uses the first property element anywhere under the root. If there is none, item(0)
        // returns null and the next line throws a NullPointerException.
        Node propertyNode = _rootEl.getElementsByTagName("property").item(0);
        NodeList docInfoNodes = propertyNode.getChildNodes();
        Map docParamsInfo = new HashMap();
        for (int i = 0; i < docInfoNodes.getLength(); i++) {
            Node docInfoNode = docInfoNodes.item(i);
            if (XMLHelper.validate(docInfoNode)) {
                String sNodeName = docInfoNode.getNodeName();
                String sNodeValue = XMLHelper.getElementValue((Element) docInfoNode);
                // Each element child becomes a param keyed by its lowercased tag name, with its
                // value read by XMLHelper.getElementValue.
                docParamsInfo.put(sNodeName.toLowerCase(), sNodeValue);
            }
        }
        _doc.setParams(docParamsInfo);
    }

    // 附件信息的读取解析
    private void makeDocAppendix(DetailDocument _doc, Element _rootEl) {

        // Only the first "as" element is read. When it is absent, the document's appendix list is
        // never set.
        NodeList appendixParentNode = _rootEl.getElementsByTagName("as");
        if (appendixParentNode == null
                || appendixParentNode.getLength() == 0)
            return;
        Node appendixNodesParent = appendixParentNode.item(0);
        NodeList appendixNodes = appendixNodesParent.getChildNodes();
        List appendixList = new ArrayList();
        for (int i = 0; i < appendixNodes.getLength(); i++) {
            Node appendixNode = appendixNodes.item(i);
            if (XMLHelper.validate(appendixNode)) {
                // Each appendix's params come from its attributes, keyed by lowercased name,
                // keeping only those accepted by XMLHelper.validate.
                NamedNodeMap apdInfoNodes = appendixNode.getAttributes();
                Appendix appendix = new Appendix();
                Map appendixParam = new HashMap();
                for (int j = 0; j < apdInfoNodes.getLength(); j++) {
                    Node node = apdInfoNodes.item(j);
                    if (XMLHelper.validate(node)) {
                        String sNodeName = node.getNodeName();
                        String sNodeValue = node.getNodeValue();
                        appendixParam.put(sNodeName.toLowerCase(), sNodeValue);
                    }
                }
                appendix.setParams(appendixParam);
                appendixList.add(appendix);
            }
        }
        _doc.setAppendix(appendixList);
    }

    /**
     * Attribute names are lowercased into the param map, the same conversion used for comments and
     * appendices.
     */
    private Document transDocument(Node _docNode) {
        NamedNodeMap attributeNodes = _docNode.getAttributes();
        Map oParamMap = new HashMap();
        for (int j = 0; j < attributeNodes.getLength(); j++) {
            Node attrNode = attributeNodes.item(j);

            String sNodeName = attrNode.getNodeName();
            String sNodeValue = attrNode.getNodeValue();

            oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
        }
        Document document = new Document();
        document.setParams(oParamMap);
        return document;
    }

    /**
     * 根据频道ID和页数获取文档列表 内存缓存数据
     * 
     * @param _channelId
     *            --栏目ID
     * @param _pageIndex
     *            --页索引
     * @return
     */
    private List getDocsFromCache(int _channelId, int _pageIndex) {
        // Returns null both when the channel has no entry and when that channel's page has not
        // been loaded, and queryDocuments then falls back to disk or the server.
        List list = null;
        if (!m_oDocumentsInfoMap.containsKey(_channelId)) {
            list = null;
        } else {
            Map currChannelData = (Map) m_oDocumentsInfoMap.get(_channelId);
            list = (List) currChannelData.get(_pageIndex);
        }
        return list;
    }

    /**
     * 获取文档的图标
     * 
     * @param doc
     *            --文档
     * @param _channelId
     *            --栏目ID
     * @return --本地路径
     */
    public String getDocIconPath(Document doc, int _channelId)
            throws Exception {
        // An empty icon gives "". Otherwise the path in the channel directory is returned even if
        // the download failed or the app is offline, so callers must check that the file exists.
        String sLocalIconPath = null;
        String sIcon = doc.getIcon(); // 文档图标远程地址
        if (StringHelper.isEmpty(sIcon)) {
            sLocalIconPath = "";
        } else {
            String sFileName = FileHelper.extractFileName(sIcon);
            ChannelService channelService = new ChannelService(m_oContext);
            String sChannelPath = channelService.getLocalChannelPath(_channelId);
            sLocalIconPath = new StringBuilder(sChannelPath).append(
                    File.separator).append(sFileName).toString();
            if (!FileHelper.fileExists(sLocalIconPath)) {
                if (!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)) {
                    try {
                        HttpClient.post(sIcon, sLocalIconPath);

                    } catch (Exception e) {

                    }
                }
            }
        }
        return sLocalIconPath;
    }

    /**
     * 获取上一篇文章
     * 
     * @param _docId
     *            --文档ID
     * @param _channelId
     *            --栏目ID
     * @return
     */
    public Document getPreDoc(int _docId, int _channelId) throws Exception {
        // Pages are scanned from 0 upward. A target at index 0 of page 2 yields the last document
        // of page 1, and one at index 0 of page 0 yields null. If the id is never found, the loop
        // moves on until a page's file can't be obtained, and queryDocuments then throws.
        Document oPreDoc = null;
        int pageIndex = 0;
        boolean bFindTargetDoc = false;
        while (true) {
            List docList = queryDocuments(_channelId, pageIndex,
                    AppConstants.INIT_LIST_DATA);
            if (docList.size() == 0) {
                break;
            }
            for (int i = 0; i < docList.size(); i++) {
                Document doc = (Document) docList.get(i);
                int nDocId = doc.getId();
                if (_docId == nDocId) {
                    if (i == 0) {
                        // 在当前页中把自己找到已经是第0个
                        if (pageIndex == 0) {
                            // 如果当前就是第一页，没有上一篇
                            bFindTargetDoc = true;
                            break;
                        }
                        // 取上一页的最后一篇
                        List prePageList = queryDocuments(_channelId,
                                pageIndex - 1, AppConstants.INIT_LIST_DATA);
                        // If the previous page is empty, bFindTargetDoc stays false and the search
                        // goes on to later pages.
                        if (prePageList.size() > 0) {
                            oPreDoc = (Document) prePageList
                                    .get(prePageList.size() - 1);
                            bFindTargetDoc = true;
                        }
                    } else {
                        oPreDoc = (Document) docList.get(i - 1);
                        bFindTargetDoc = true;
                        break;
                    }
                }
            }
            if (bFindTargetDoc) {
                // 找到了上一篇文档
                break;
            } else {
                pageIndex++;// 到下一页去找
            }

        }

        return oPreDoc;
    }

    /**
     * 获取下一篇文章
     * 
     * @param _docId
     *            --文档ID
     * @param _channelId
     *            --栏目ID
     * @return
     */
    public Document getNextDoc(int _docId, int _channelId) throws Exception {
        // bFoundCurrDoc carries over between pages. When the target is the last item of page 1,
        // the next pass returns the first item of page 2 instead of searching it.
        Document oNextDoc = null;
        int pageIndex = 0;
        boolean bFindTargetDoc = false;
        boolean bFoundCurrDoc = false;// 是否已经找到当前文档
        while (true) {
            List docList = queryDocuments(_channelId, pageIndex,
                    AppConstants.INIT_LIST_DATA);
            if (docList.size() == 0) {
                break;
            }
            if (bFoundCurrDoc == true) {
                // 取当前文章list队首第一个元素
                oNextDoc = (Document) docList.get(0);
                // 找到了下一篇文档
                break;
            } else {
                for (int i = 0; i < docList.size(); i++) {
                    Document doc = (Document) docList.get(i);
                    int nDocId = doc.getId();
                    if (_docId == nDocId) {
                        bFoundCurrDoc = true;
                        // 在当前页中找到当前文档，且不在最后一个位置
                        if (i < docList.size() - 1) {
                            oNextDoc = (Document) docList.get(i + 1);
                            bFindTargetDoc = true;
                        }
                    }
                }
                if (bFindTargetDoc) {
                    // 找到了下一篇文档
                    break;
                } else {
                    pageIndex++;// 到下一页去找
                }
            }
        }

        return oNextDoc;

    }

    /**
     * 按模式清理缓存数据文件
     * 
     * @param _nMode
     */
    public void clearCacheData(int _nMode) {
        String sFilePath = FilePathHelper.getRootFilePath();
        File fileDir = new File(sFilePath);
        deleteCacheData(fileDir, _nMode);
    }

    /**
     * 递归删除文件
     * 
     * @param _parentFile --父路径
     * @param _nMode  --数据删除模式 ：
     * 						val 1. 清理一周以上的文件
     * 						其他值. 清理全部文件
     */
    private void deleteCacheData(File _parentFile, int _nMode) {
        // listFiles returns null for a path that is not a readable directory, which also ends the
        // recursion.
        File[] files = _parentFile.listFiles();
        if (files == null)// 判断目录下是不是空的
            return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (file.isDirectory()) {// 判断是否文件夹
            	// In full mode each directory is removed by FileHelper.deleteDir before the
            	// recursive call. If that removed it, listFiles returns null and the call returns
            	// at once.
            	if (_nMode != AppConstants.CLEAR_CACHE_LAST_WEEK_MODE) {
                    FileHelper.deleteDir(file); // 删除文件夹
                }
                deleteCacheData(file, _nMode);// 继续删除当前文件夹里面的文件
            } else {
            	// In the last-week mode only files are deleted and directories remain: a file
            	// changed 8 days ago (691200000 > 604800000 ms) goes, one changed 6 days ago
            	// stays.
            	if ( _nMode == AppConstants.CLEAR_CACHE_LAST_WEEK_MODE) {
	                long lastTime = file.lastModified();
	                long currTime = System.currentTimeMillis();
	                if (currTime - lastTime > CLEARCACHE_TIME) {
	                    file.delete();// 删除文件
	                }
            	} else {
                    file.delete();// 删除文件
                }
            }
        }
    }

    /**
     * 解析用于检索的documents xml文档
     * 
     * @param _sSearchResultFilePath
     *            --检索出来的文档路径
     * @return
     */
    public List transSearchDocuments(String _sSearchResultFilePath)
            throws Exception {
        // Parses the given file the same way as a list page, but nothing is cached, and parse
        // errors propagate to the caller.
        List docList = new ArrayList();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        org.w3c.dom.Document document = builder.parse(new File(
                _sSearchResultFilePath));

        Element root = document.getDocumentElement();

        NodeList docNodes = root.getChildNodes();
        for (int i = 0; i < docNodes.getLength(); i++) {
            Node docNode = docNodes.item(i);
            if (XMLHelper.validate(docNode)) {
                Document document2 = transDocument(docNode);
                docList.add(document2);
            }
        }

        return docList;
    }
}
