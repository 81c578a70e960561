/*
 * Checks both of CommentService's sources. One is the local XML comment file of each document,
 * written by saveComment and read by getComments. The other is the server's comment service, read
 * page by page with getCommentList. Comments are Comment objects carrying a raw params map of
 * username, content and crtime.
 */
package com.calbedor.service;

import android.app.Application;

import com.calbedor.TestSite;
import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.persistent.Comment;
import com.calbedor.util.AppConstants;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentServiceTest {
	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = TestSite.start(app);
	}

	private static Comment comment(String user, String content) {
		// A raw Map, the type Comment.setParams takes; crtime is a fixed string.
		Map params = new HashMap();
		params.put("username", user);
		params.put("content", content);
		params.put("crtime", "2026-12-01 10:00");
		Comment c = new Comment();
		c.setParams(params);
		return c;
	}

	private static String content(List comments, int i) {
		return (String) ((Comment) comments.get(i)).getParams().get("content");
	}

	/** The first comment creates the local file, the next is appended; both are read back. */
	@Test
	public void saveCommentThenGetCommentsReturnsTheSavedComments() throws Exception {
		CommentService service = new CommentService();
		// A document with no saved comments gives an empty list.
		assertTrue(service.getComments(301).isEmpty());
		service.saveComment(301, comment("张三", "写得好"));
		service.saveComment(301, comment("李四", "支持"));
		List comments = service.getComments(301);
		assertEquals(2, comments.size());
		assertEquals("写得好", content(comments, 0));
		assertEquals("李四", ((Comment) comments.get(1)).getParams().get("username"));

		// an empty comment file reads as no comments, and the next comment starts it again
		String sPath = FilePathHelper.getCommentsPath() + File.separator + "302_comments.xml";
		FileHelper.writeFile(sPath, "", "UTF-8");
		assertTrue(service.getComments(302).isEmpty());
		service.saveComment(302, comment("王五", "有用"));
		assertEquals("有用", content(service.getComments(302), 0));
	}

	/** Comments posted as the detail screen posts them come back page by page, newest first, in GBK. */
	@Test
	public void getCommentListPagesThroughTheServersComments() throws Exception {
		// The configured cmturl plus "comment" is the address both the posts and the reads go to.
		String url = ServerConfigInfoHelper.getConfigInfo(app, "cmturl") + "comment";
		for (int n = 1; n <= 12; n++) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("newsid", "110");
			params.put("content", "评论" + n);
			params.put("username", "来自北京的用户");
			params.put("FromMobile", "1");
			// The server answers "1" for each stored comment.
			assertEquals("1", HttpClient.post(url, params));
		}
		CommentService service = new CommentService();
		int size = AppConstants.COMMENT_PAGE_SIZE;
		List page1 = service.getCommentList(110, 1, size, null, url);
		// With 12 comments, 10 on page 1 and 2 on page 2 pin COMMENT_PAGE_SIZE to 10.
		assertEquals(10, page1.size());
		assertEquals("评论12", content(page1, 0));
		assertEquals("来自北京的用户", ((Comment) page1.get(0)).getParams().get("username"));
		// Worked through: newest first, page 1 holds 评论12 down to 评论3 and page 2 holds 评论2 then
		// 评论1, so index 1 of page 2 is the oldest; page 3 starts past the end and is empty.
		List page2 = service.getCommentList(110, 2, size, null, url);
		assertEquals(2, page2.size());
		assertEquals("评论1", content(page2, 1));
		assertTrue(service.getCommentList(110, 3, size, null, url).isEmpty());
		// a failed request gives an empty list, not null
		assertTrue(service.getCommentList(110, 1, size, null, base + "/nocomment").isEmpty());
	}
}
