/*
 * The Robolectric runner of the tests and the launcher, set up as the phone that the app was
 * written for: old Android phones carry the whole Apache HTTP client, while Robolectric's
 * android-all holds only a few older org.apache.http classes, which would hide the rest and break
 * DefaultHttpClient over HTTPS. Here those classes come from httpclient on the class path.
 */
package phone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PhoneRunner extends RobolectricTestRunner {

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
