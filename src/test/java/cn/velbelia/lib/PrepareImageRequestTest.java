package cn.velbelia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** decodeJId turns the /prepare reply into the upload id the searches use. */
@RunWith(RobolectricTestRunner.class)
public class PrepareImageRequestTest {

	@Test
	public void theIdOfAReplyIsReadWhereverItStandsAmongStringMembers() {
		assertEquals("0f3a9c11d2e4b870", PrepareImageRequest.decodeJId("{\"id\":\"0f3a9c11d2e4b870\"}"));
		assertEquals("0f3a9c11d2e4b870", PrepareImageRequest.decodeJId("{\"msg\":\"ok\",\"id\":\"0f3a9c11d2e4b870\",\"n\":2}"));
		// a number is read as its text
		assertEquals("42", PrepareImageRequest.decodeJId("{\"id\":42}"));
		// the id read before a member that is no string is kept
		assertEquals("a1", PrepareImageRequest.decodeJId("{\"id\":\"a1\",\"size\":[120,160]}"));
	}

	@Test
	public void aFailedUploadGivesNoId() {
		// the server's error reply, and a page that is no JSON
		assertNull(PrepareImageRequest.decodeJId("{\"err\":1,\"msg\":\"no image part\"}"));
		assertNull(PrepareImageRequest.decodeJId("<html><body>502 Bad Gateway</body></html>"));
	}
}
