/*
 * Tests CoraboBannerItemManager.update against an HttpStandIn server over a temporary folder, with
 * _urlString pointed at its root. Host.writeBanners puts the Shift_JIS banner list there, one
 * banner per line as start, end, jump URL, image URL and side. It also writes left.png, 4 pixels
 * wide, and right.png, 6 wide, so a banner's image width shows which file it loaded. update is
 * called directly, so its result is ready when it returns.
 */
package jp.co.calrotec.adhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.calrotec.evapuzzlebuster.a.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class CoraboBannerItemManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CoraboBannerItemManager manager = new CoraboBannerItemManager();
	private Path root;
	private HttpStandIn server;

	@Before
	public void setUp() throws Exception {
		root = folder.getRoot().toPath();
		server = new HttpStandIn(root);
		CoraboBannerItemManager._urlString = server.url("/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void keepsTheCurrentBanners() throws Exception {
		// The third line, whose URL names it expired, asks for the right side with left.png; the
		// right banner's width of 6 shows it didn't take that slot. The fourth line has only two
		// fields and must be skipped without stopping the rest.
		Host.writeBanners(root, "2000010100,2099123123,http://example.com/left," + server.url("/left.png") + ",left\n"
				+ "2000010100,2099123123,http://example.com/right," + server.url("/right.png") + ",right\n"
				+ "2000010100,2001010100,http://example.com/expired," + server.url("/left.png") + ",right\n"
				+ "2000010100,http://example.com/malformed\n");
		manager.update();
		assertFalse(manager.isInConnecting());

		CoraboBannerItem left = manager.getLeftBannerItem();
		assertEquals("http://example.com/left", left._jumpUrl);
		assertEquals(2000010100, left._startDate);
		assertEquals(2099123123, left._endDate);
		assertEquals(4, left._image.getWidth());
		CoraboBannerItem right = manager.getRightBannerItem();
		assertEquals("http://example.com/right", right._jumpUrl);
		assertEquals(6, right._image.getWidth());
	}

	@Test
	public void dropsTheBannersWhenTheServerHasNoList() throws Exception {
		Host.writeBanners(root, "2000010100,2099123123,http://example.com/left," + server.url("/left.png") + ",left\n");
		manager.update();
		assertEquals("http://example.com/left", manager.getLeftBannerItem()._jumpUrl);

		// A page that isn't a banner list, and then no list file at all, must each clear the
		// banners loaded before and leave no connection in progress.
		Host.writeBanners(root, "<html><body>maintenance</body></html>");
		manager.update();
		assertNull(manager.getLeftBannerItem());
		assertNull(manager.getRightBannerItem());
		assertFalse(manager.isInConnecting());

		Files.delete(root.resolve("corabo_banner_android.txt"));
		manager.update();
		assertNull(manager.getLeftBannerItem());
		assertNull(manager.getRightBannerItem());
		assertFalse(manager.isInConnecting());
	}
}
