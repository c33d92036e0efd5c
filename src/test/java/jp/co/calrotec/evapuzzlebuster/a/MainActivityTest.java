/*
 * Launches MainActivity in Robolectric with push registration, the banner list and images, and the
 * profile endpoint all on one HttpStandIn server. It also adds a Google account to the
 * AccountManager shadow and binds StandInStore for billing. It then runs the started push service,
 * waits for the profile fetch, billing and banners, prints what each helper got and checks it.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.android.vending.billing.StandInStore;
import com.dalritor.google_account.GetUserProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jp.co.calrotec.adhelper.CoraboBannerItemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

/**
 * The start: launches the app in Robolectric, its host here, with the stand-ins, and prints what
 * the helpers got back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsTheHelpers() throws Exception {
		Path folder = Files.createTempDirectory("ads");
		HttpStandIn server = new HttpStandIn(folder);
		try {
			Host.writeBanners(folder, "2000010100,2099123123,http://example.com/left," + server.url("/left.png") + ",left\n"
					+ "2000010100,2099123123,http://example.com/right," + server.url("/right.png") + ",right\n");
			// CGMDataMan's URLs can be set directly from this package; the banner and profile URLs
			// are set by reflection through Host.point.
			CGMDataMan.REGIST_URL = server.url("/push_regdev.php");
			CGMDataMan.UNREGIST_URL = server.url("/unregister.php");
			Host.point(CoraboBannerItemManager.class, "_urlString", server.url("/"));
			Host.point(GetUserProfile.class, "_userInfoUrl", server.url("/oauth2/v1/userinfo"));
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
					.addAccount(new Account("player@example.com", "com.google"));
			Host.bindStore(new StandInStore(RuntimeEnvironment.getApplication()));

			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the registration service that CGMDataMan.init started during onCreate.
			Host.runStartedServices();
			Host.await(activity._googleAccount::sync);
			// The banners load on their own thread, so the wait lasts until the right banner is
			// there and no connection is in progress, and the first inventory query is finished.
			Host.await(() -> activity._iabService.getInventoryFinished()
					&& activity._bannerManager.getRightBannerItem() != null && !activity._bannerManager.isInConnecting());

			String regId = CGMDataMan.getRegId();
			Map<String, String> registration = server.registrations.get(regId);
			System.out.println("push registration: regId=" + regId + " app_package=" + registration.get("app_package")
					+ " device_type=" + registration.get("device_type"));
			System.out.println("banners: left=" + activity._bannerManager.getLeftBannerItem()._jumpUrl
					+ " right=" + activity._bannerManager.getRightBannerItem()._jumpUrl);
			System.out.println("profile: given_name=" + activity._googleAccount.getName()
					+ " id=" + activity._googleAccount.getID());
			System.out.println("billing: setup=" + activity._iabService.getSetupResult()
					+ " inventory=" + activity._iabService.getInventoryFinished()
					+ " owns gas=" + activity._iabService.checkInventoryPurchase("gas"));

			assertEquals("jp.co.calrotec.evapuzzlebuster.a", registration.get("app_package"));
			assertEquals("http://example.com/left", activity._bannerManager.getLeftBannerItem()._jumpUrl);
			assertEquals("player", activity._googleAccount.getName());
			// The same ID rule as in GoogleAccountTest: the address's hashCode with its sign bit
			// cleared.
			assertEquals(String.valueOf("player@example.com".hashCode() & 0x7fffffff), activity._googleAccount.getID());
			assertTrue(activity._iabService.getSetupResult());
			// The store has sold nothing, so the inventory holds no gas.
			assertFalse(activity._iabService.checkInventoryPurchase("gas"));
		} finally {
			// The server is stopped even when a check fails.
			server.stop();
		}
	}
}
