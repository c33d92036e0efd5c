package jp.co.calrotec.evapuzzlebuster.a;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part in the tests: runs the services that the app starts, binds the store, waits. */
public class Host {

	/** Runs the main looper until the condition holds, for 10 seconds at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Runs each GCMIntentService intent that the app has started. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null) { // a bind to the store is recorded here too
				Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	public static void bindStore(StandInStore store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "StandInStore"), store);
	}

	/** Sets a static address field that the code keeps package-private. */
	public static void point(Class<?> owner, String field, String url) throws ReflectiveOperationException {
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, url);
	}

	/** Writes the banner list (Shift_JIS) and two images: left.png 4 wide, right.png 6 wide. */
	public static void writeBanners(Path folder, String list) throws IOException {
		Files.write(folder.resolve("left.png"), png(4));
		Files.write(folder.resolve("right.png"), png(6));
		Files.write(folder.resolve("corabo_banner_android.txt"), list.getBytes(Charset.forName("Shift_JIS")));
	}

	private static byte[] png(int width) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
