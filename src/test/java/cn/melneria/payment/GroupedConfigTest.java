/*
 * Checks, with the two-group configuration, that a callback whose path ends in /group_mall is
 * answered and forwarded using the mall group's settings.
 */
package cn.melneria.payment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class GroupedConfigTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start(TestSupport.GROUPS);
	}

	@Test
	public void callbackUnderGroupUsesThatGroupsConfiguration() throws Exception {
		MockHttpServletResponse resp = TestSupport.call(TestSupport.callback("ap/pc/return/group_mall", "10.2.0.1"));

		// A return with no parameters still redirects, to mall's return page with result=false.
		// The notify post goes to mall's business path and carries groupName=mall.
		assertTrue(resp.getRedirectedUrl(), resp.getRedirectedUrl().startsWith("http://127.0.0.1:6810/mall/ap/pc/return?"));
		assertTrue(resp.getRedirectedUrl().contains("groupName=mall&result=false"));
		String post = TestSupport.awaitBusiness("/mall/ap/pc/notify");
		assertNotNull(post);
		assertTrue(post, post.contains("groupName=mall"));
	}
}
