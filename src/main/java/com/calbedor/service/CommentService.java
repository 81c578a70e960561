/*
 * Stores and reads a document's comments as an XML file named by the document id, inside the
 * comments directory from FilePathHelper. saveComment creates that file through writeComment when
 * it is missing, with a cs root holding a single c element; otherwise addComment parses the file
 * and appends another c element. getComments parses the same file and turns each child element
 * accepted by XMLHelper.validate into a Comment whose params are its attributes. getCommentList
 * fetches comments from a server, overwrites that same local file with the response, and then
 * parses it the same way.
 */
package com.calbedor.service;

import android.util.Xml;

import com.calbedor.persistent.Comment;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class CommentService {
	/**
	 * Appended to the document id, so docId 42 gives "<commentsPath>/42_comments.xml".
	 */
	public final String COMMENT_FILE_NAME_SUFFIX = "_comments.xml";
	
	public CommentService(){
	}
	
	/**
	 * 保存评论
	 * @param _docId --文档id
	 * @param _comment --评论实体
	 */
	public void saveComment(int _docId, Comment _comment) {
		// getFilePath also creates the comments directory when it is missing, so writeComment
		// always has a directory to write into.
		String sFilePath = getFilePath(_docId);
		// A missing file starts a new XML document. An existing file is appended to, but if it
		// fails to parse, addComment falls back to writeComment, which replaces the whole file
		// with this one comment.
		if (!FileHelper.fileExists(sFilePath)) {
			// 如果文件不存在，则创建XML文件
			writeComment(_comment, sFilePath);
		} else {
			// 否则追加
			addComment(_comment,sFilePath);
		}
	}
	
	/**
	 * 获取指定文档的所有评论
	 * 如果没有任何评论，返回空List
	 * @param _docId --文档id
	 * @return --评论列表
	 */
	public List getComments(int _docId) {
		// An empty list, not null, is returned when the document has no comment file or the file
		// cannot be parsed.
		List commentsList = new ArrayList();
		String sFilePath = getFilePath(_docId);
		if (FileHelper.fileExists(sFilePath)) {
			// getRootElement returns null when parsing fails, and that case gives the empty list.
			Element root = this.getRootElement(sFilePath);
			if (root == null) {
				return commentsList;
			}
			NodeList docNodes = root.getChildNodes();
			for (int i = 0; i < docNodes.getLength(); i++) {
				Node docNode = docNodes.item(i);
				if (XMLHelper.validate(docNode)) {
					commentsList.add(transComment(docNode));
				}
			}
		}
		return commentsList;
	}
	/**
	 * The server response is saved over the local comment file for newsId, so it replaces comments
	 * stored by saveComment. The method returns an empty list when the response is empty, the
	 * saved file can't be parsed, or any exception is thrown.
	 */
	public List getCommentList(int newsId,int pageIndex,int pageSize,String data,String url) {
		List comments = new ArrayList();
		Map<String, String> params = new HashMap<String, String>();
		params.put("newsid", Integer.toString(newsId));
		params.put("data", data);
		params.put("page", Integer.toString(pageIndex));
		params.put("PageSize", Integer.toString(pageSize));
		params.put("FromMobile", "1");
		params.put("action", "view");
		params.put("referer","");
		try {
			String sResult = HttpClient.post(url, params, "GET");
			if(!StringHelper.isEmpty(sResult)){
				String filepath=this.getFilePath(newsId);
				// The response is written in GBK, while writeComment writes files in UTF-8.
				FileHelper.writeFile(filepath,sResult, "GBK");
				Element root = this.getRootElement(filepath);
				if(root!=null){
					NodeList docNodes = root.getChildNodes();
					for (int i = 0; i < docNodes.getLength(); i++) {
						Node docNode = docNodes.item(i);
						if (XMLHelper.validate(docNode)) {
							comments.add(transComment(docNode));
						}
					}
					return comments;
				}}
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		return comments;
	}
	
	/**
	 * The existing file is rebuilt as a DOM tree, a c element with one attribute per param entry
	 * is added at the end of the root, and the whole tree is written back through writeXML.
	 */
	private void addComment(Comment _comment, String _filePath) {
		Document doc = null;
		Element root = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			doc = builder.parse(new File(_filePath));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			// a file that cannot be read is started again with this comment
			e.printStackTrace();
			writeComment(_comment, _filePath);
			return;
		}
		// The tag "c" matches the child that writeComment creates, so getComments reads both kinds
		// of entry alike.
		Element commentEl = doc.createElement("c");
		Map params = _comment.getParams();
		Iterator iterator = params.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) params.get(key);
			commentEl.setAttribute(key, value);
		}
		root.appendChild(commentEl);
		this.writeXML(doc, _filePath);
	}
	
	/**
	 * The document is built in memory with XmlSerializer and written in one step, so a serializer
	 * exception prints a stack trace and leaves the file untouched.
	 */
	private void writeComment(Comment _comment, String _filePath) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);  
			
			serializer.startTag("", "cs");
			serializer.startTag("", "c");
			Map params = _comment.getParams();
			Iterator iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) params.get(key);
				serializer.attribute("", key, value);
			}
			serializer.endTag("", "c");
			serializer.endTag("", "cs");
			
			serializer.endDocument();
			// The text is written as UTF-8, the encoding declared in startDocument.
			FileHelper.writeFile(_filePath, writer.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Element getRootElement(String sFilePath) {
		Document doc = null;
		Element root = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			doc = builder.parse(new File(sFilePath));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * Attribute names are lowercased, so "Name" and "name" on one element end up under the same
	 * key, and the one read later wins.
	 */
	private Comment transComment(Node _docNode) {
		NamedNodeMap attributeNodes = _docNode
				.getAttributes();

		Map oParamMap = new HashMap();
		for (int j = 0; j < attributeNodes.getLength(); j++) {
			Node attrNode = attributeNodes.item(j);

			String sNodeName = attrNode.getNodeName();
			String sNodeValue = attrNode.getNodeValue();

			oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
		}
		Comment comment = new Comment();
		comment.setParams(oParamMap);
		return comment;
	}
	
	private String getFilePath(int _docId) {
		String rootPath = FilePathHelper.getCommentsPath();
		if (!FileHelper.fileExists(rootPath)) {
			// 创建目录
			FileHelper.makeDir(rootPath, true);
		}
		String sFilePath = new StringBuilder(rootPath).append(File.separator)
				.append(_docId).append(COMMENT_FILE_NAME_SUFFIX).toString();
		return sFilePath;
	}
	
	/**
	 * FileOutputStream truncates the file before transform runs, and the finally block closes the
	 * stream even when transform throws.
	 */
	private static void writeXML(Document doc, String file)
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
			FileOutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
